/*
 * Sets up change syncing for appointment objects by watching the calendar events URI.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;

public class AppointmentSynchronizer extends ContentChangeSync {
	
	AppointmentSynchronizer() {
		super(ObjectType.APPOINTMENT_OBJECT_TYPE);
		addUri(CalendarProviderContract.Events.eventsUri);
	}
	
}
