package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;
import app.sync.core.SecondarySyncSettings;
import app.sync.core.SyncSettings;

public class AppointmentSyncSettings extends ObjectSyncHandler {
	
	CalendarProviderSynchronizer dataSource = new CalendarProviderSynchronizer();
	
	SecondarySyncSettings syncFilter = new SecondarySyncSettings();

	@Override
	FolderHandler getAdapter() { return dataSource; }
	
	@Override
	ObjectType getAccount() { return ObjectType.APPOINTMENT_OBJECT_TYPE; }

	@Override
	SyncSettings getSettings() { return syncFilter; }

	@Override
	boolean usesChecksums() { return false; }
	
	@Override
	boolean isDryRun() { return false; }
	
	/**
	 * The store tracks calendar changes; no cache is kept for appointments.
	 */
	AppointmentSyncSettings() {
		this.store = new AppointmentSynchronizer();
		this.cache = null;
	}

}
