/*
 * Wraps a calendar event as a main Occurrence plus an optional Recurrence, and sends both to XML,
 * a digest and a version. The recurring flag controls whether the recurrence is written, digested
 * and hashed. calendarName is read and written only while the compat flag is on. Matching with
 * other events uses only the occurrence, through getSerializedObject.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * A calendar event as the desktop and the app exchange it: its main occurrence, and its
 * recurrence when recurring. The calendar name travels only in compat mode.
 */
public class Event extends XmlSerializable implements Digestible {
	public Occurrence occurrence = new Occurrence();
	public boolean recurring = false;
	public Recurrence recurrence = new Recurrence();
	public String calendarName;
	public String category;

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		// The current occurrence is passed as the template the reader fills or replaces.
		occurrence = (Occurrence) readObjectLike("occurrence", occurrence);
		recurring = readBoolean("isRecurring");
		recurrence = (Recurrence) readObjectLike("recurrence", recurrence);
		// Recurrence is never left null after reading, so writeTo and toString can use it without
		// a check.
		if (recurrence == null)
			recurrence = new Recurrence();
		// The write side checks the same flag, so both ends must agree on compat mode for
		// calendarName to travel.
		if (CalendarCompat.getInstance().enabled)
			calendarName = readString("calendarName");
		category = readString("category");
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeObject("occurrence", "Occurrence", occurrence);
		writeBoolean("isRecurring", recurring);
		// A non-recurring event sends null in place of the recurrence object it keeps.
		writeObject("recurrence", "Recurrence", recurring ? recurrence : null);
		if (CalendarCompat.getInstance().enabled)
			writeString("calendarName", calendarName);
		writeString("category", category);
		closeTag();
	}

	/**
	 * The main occurrence is what matches an event with another.
	 */
	@Override
	public XmlSerializable getSerializedObject() {
		return occurrence;
	}

	public void writeTo(DigestBuilder db) {
		occurrence.writeTo(db);
		db.writeBoolean(recurring);
		// Changes to a kept but inactive recurrence do not alter the digest. Example: recurring
		// false with any recurrence writes only the occurrence and false.
		if (recurring)
			recurrence.writeTo(db);
	}

	@Override
	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		// Nests the occurrence's own hash instead of its fields, so any occurrence change alters
		// this version.
		hb.addLong(occurrence.getVersion());
		hb.addBoolean(recurring);
		if (recurring)
			hb.addLong(recurrence.getVersion());
		return hb.getHash();
	}

	@Override
	public String getShortDescription() {
		return occurrence.subject;
	}

	public String toString() {
		return "Event = " + occurrence + (recurring ? "\n" + recurrence : "");
	}
}
