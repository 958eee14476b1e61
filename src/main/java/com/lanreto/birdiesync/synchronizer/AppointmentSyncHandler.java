/*
 * Wires appointment synchronization from three parts: a calendar provider adapter, a secondary
 * settings object and an appointment store, with no cache. Checksums and dry run are both switched
 * off for this object type.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;
import app.sync.core.SecondarySyncSettings;
import app.sync.core.SyncSettings;

public class AppointmentSyncHandler extends ObjectSyncHandler {
	
	CalendarProviderSynchronizer adapter = new CalendarProviderSynchronizer();
	
	SecondarySyncSettings settings = new SecondarySyncSettings();

	@Override
	FolderHandler getAdapter() { return adapter; }
	
	@Override
	ObjectType getObjectType() { return ObjectType.APPOINTMENT_OBJECT_TYPE; }

	@Override
	SyncSettings getSettings() { return settings; }

	@Override
	boolean usesChecksums() { return false; }
	
	@Override
	boolean isDryRun() { return false; }
	
	/**
	 * The store tracks calendar changes; no cache is kept for appointments.
	 */
	AppointmentSyncHandler() {
		this.store = new AppointmentSynchronizer();
		this.cache = null;
	}

}
