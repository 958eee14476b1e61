/*
 * Drives the calendar adapter through ObjectSyncHandler for the appointment type. One test writes
 * a weekly recurring event with attendees, an alarm and a moved occurrence, then compares
 * DigestBuilder digests of what was written and what was read. It then updates the event with a
 * skipped date, deletes it, and checks that deleting an unknown id fails. The other test creates a
 * calendar, renames it, writes an event without a subject, deletes the calendar, and checks that
 * the "sdk" build product reports no appointment support.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import com.lanreto.birdiesync.object.Attendee;
import com.lanreto.birdiesync.object.Event;
import com.lanreto.birdiesync.object.Occurrence;
import com.lanreto.birdiesync.object.Recurrence;
import com.lanreto.birdiesync.object.SerializedDateTime;
import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.SyncDate;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {
	ObjectSyncHandler handler;
	CalendarProviderSynchronizer events;
	AccountIdentity account = HandlerSetup.ACCOUNT;

	@Before
	public void setUp() {
		// The handler's adapter is used as the calendar synchronizer, and its controller's
		// accounts are refreshed before any folder is made.
		handler = HandlerSetup.open(ObjectType.APPOINTMENT_OBJECT_TYPE);
		events = (CalendarProviderSynchronizer) handler.getAdapter();
		events.getController().refreshAccounts();
	}

	static Occurrence occurrence(String start, String end, String subject) {
		Occurrence occurrence = new Occurrence();
		// The " Local" suffix makes each time parse in the local zone.
		occurrence.start = SyncDate.parseOrNull(start + " Local");
		occurrence.end = SyncDate.parseOrNull(end + " Local");
		occurrence.subject = subject;
		return occurrence;
	}

	@Test
	public void recurringEventWrittenReadUpdatedAndDeleted() throws Exception {
		// createFolder returns the new calendar's id as text, which serves as the folder for every
		// later call.
		String calendarId = events.createFolder(HierarchyLevel.Folder, account.describe(), "Work", 0xff3366ccL, null).folderId;
		Event event = new Event();
		event.occurrence = occurrence("2024-05-06 09:00:00", "2024-05-06 09:30:00", "Standup");
		event.occurrence.location = "Room 1";
		event.occurrence.alarmSet = true;
		event.occurrence.alarmOffset = 15;
		for (String name : new String[] {"Ann", "Bob"}) {
			Attendee attendee = new Attendee();
			attendee.name = name;
			attendee.email = name.toLowerCase() + "@example.org";
			attendee.role = Attendee.AttendeeRole.ATTENDEE_ROLE_REQUIRED_PARTICIPANT;
			attendee.status = Attendee.ParticipationStatus.PARTICIPATION_STATUS_ACCEPTED;
			attendee.relationship = 0;
			event.occurrence.attendees.add(attendee);
		}
		event.recurring = true;
		event.recurrence.type = Recurrence.RecurrenceType.WEEKLY;
		event.recurrence.weekMask = 2;
		event.recurrence.interval = 1;
		event.recurrence.countUsed = true;
		event.recurrence.count = 5;
		Occurrence moved = occurrence("2024-05-13 10:00:00", "2024-05-13 10:30:00", "Standup moved");
		moved.originalDate = SyncDate.parseOrNull("2024-05-13 00:00:00 Local");
		event.recurrence.exceptionList.add(moved);

		// An id of -1 with true marks a new object. The update below passes the existing id with
		// false instead.
		ObjectSyncHandler.CreateResult created = handler.createObject(HierarchyLevel.Folder, calendarId, null, -1, event, true);
		assertTrue(created.valid);
		Event read = read(calendarId, created.id);
		// The digests must match, so no member that DigestBuilder covers is lost on the way
		// through the provider.
		assertArrayEquals(DigestBuilder.computeDigest(event), DigestBuilder.computeDigest(read));
		assertEquals("Standup moved", ((Occurrence) read.recurrence.exceptionList.get(0)).subject);

		read.occurrence.subject = "Daily standup";
		// A skipped date goes into deletedExceptionList and must read back as exactly one entry.
		SerializedDateTime skipped = new SerializedDateTime();
		skipped.dateTime = SyncDate.parseOrNull("2024-05-20 00:00:00 Local");
		read.recurrence.deletedExceptionList.add(skipped);
		handler.createObject(HierarchyLevel.Folder, calendarId, null, created.id, read, false);
		Event updated = read(calendarId, created.id);
		assertEquals("Daily standup", updated.occurrence.subject);
		assertEquals(1, updated.recurrence.deletedExceptionList.size());
		assertArrayEquals(DigestBuilder.computeDigest(read), DigestBuilder.computeDigest(updated));

		handler.deleteObject(created.id);
		// After the delete, a sync of the calendar must count no items.
		assertEquals(0, handler.syncFolder(HierarchyLevel.Folder, calendarId, null, false, true));
		try {
			// created.id + 100 names no event, and deleteObject must throw for it.
			handler.deleteObject(created.id + 100);
			fail("unknown event deleted");
		} catch (Exception expected) {
		}
	}

	Event read(String calendarId, long id) throws Exception {
		return (Event) handler.createFromObject(HierarchyLevel.Folder, calendarId, null, id).object;
	}

	@Test
	public void calendarCreatedRenamedAndDeleted() throws Exception {
		long calendarId = Long.parseLong(events.createFolder(HierarchyLevel.Folder, account.describe(), "Home", null, null).folderId);
		// A null name leaves "Home" as it is, while "Family" with a value renames the calendar;
		// the returned name shows each result.
		assertEquals("Home", events.createAccount(HierarchyLevel.Folder, String.valueOf(calendarId), null, null, null).name);
		assertEquals("Family", events.createAccount(HierarchyLevel.Folder, String.valueOf(calendarId), "Family", 0xff00ff00L, null).name);
		// An event without a subject is written too.
		Event untitled = new Event();
		untitled.occurrence = occurrence("2024-05-06 09:00:00", "2024-05-06 09:30:00", null);
		assertTrue(handler.createObject(HierarchyLevel.Folder, String.valueOf(calendarId), null, -1, untitled, true).valid);
		// After the calendar is deleted through CalendarManager, the adapter must list no folders.
		CalendarManager.deleteCalendar(calendarId);
		assertTrue(events.getFolders().isEmpty());

		// The sdk emulator product has no calendar to sync.
		ShadowBuild.setProduct("sdk");
		assertFalse(HandlerRegistry.getInstance().supportsType(ObjectType.APPOINTMENT_OBJECT_TYPE));
	}
}
