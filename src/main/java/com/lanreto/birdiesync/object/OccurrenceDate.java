/*
 * Carries only the date part of an occurrence (original date, all-day flag, start and end) and
 * reads and writes it as XML under the same tag names Occurrence uses for those fields.
 * Recurrence.copy builds these as lightweight exception entries.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class OccurrenceDate extends XmlSerializable {
	public SyncDate originalDate;
	public boolean allDay = false;
	public SyncDate start;
	public SyncDate end;

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		originalDate = readObject("originalDate");
		allDay = readBoolean("isAllDay");
		start = readObject("start");
		end = readObject("end");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		writeDate("originalDate", originalDate);
		writeBoolean("isAllDay", allDay);
		writeDate("start", start);
		writeDate("end", end);
		closeTag();
	}
	
}
