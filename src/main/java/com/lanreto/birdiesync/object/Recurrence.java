/*
 * Describes a repeating schedule: its pattern type, day, week mask, month, interval, and an end
 * rule given by a date or a count. It also holds exception occurrences and deleted occurrence
 * dates. The scalar fields and both lists round-trip through XML by tag name, with type stored as
 * its ordinal. getVersion and writeTo fold the same field sequence, plus each list element, into a
 * hash and a digest; localStartDay is in neither. copy produces a separate Recurrence whose
 * exceptions shrink to OccurrenceDate entries, and toString gives a readable dump with the week
 * mask spelled out as day names.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Recurrence extends XmlSerializable implements Digestible {
	/**
	 * type is stored by ordinal (for example, 2 reads back as MONTHLY), so the constants must keep
	 * their positions.
	 */
	public enum RecurrenceType {DAILY, WEEKLY, MONTHLY, YEARLY, NONE};
	public RecurrenceType type = RecurrenceType.DAILY;
	public long day = 0;
	/**
	 * Holds one bit per weekday, from 1 for Sunday up to 64 for Saturday, as decoded by
	 * weekMaskNames.
	 */
	public long weekMask = 0;
	public long month = 0;
	public long interval = 0;
	public boolean endDateSet = false;
	public SyncDate end;
	public boolean countUsed = false;
	public long count = 0;
	public boolean dayNameUsed = false;
	public long instance = 0;
	public long localStartDay = 0;
	/**
	 * Elements are cast to Occurrence in writeTo and to XmlSerializable in getVersion and
	 * toString.
	 */
	public List exceptionList = new ArrayList();
	/**
	 * Elements are SerializedDateTime objects; copy, writeTo and toString all cast them to that
	 * type.
	 */
	public List deletedExceptionList = new ArrayList();
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		type = RecurrenceType.values()[readInt("type")];
		day = readLong("day");
		weekMask = readLong("weekMask");
		month = readLong("month");
		interval = readLong("interval");
		endDateSet = readBoolean("isEndDate");
		end = readObject("end");
		countUsed = readBoolean("isCountUsed");
		count = readLong("count");
		dayNameUsed = readBoolean("isDayNameUsed");
		instance = readLong("instance");
		exceptionList = readList("exceptionList");
		deletedExceptionList = readList("deletedExceptionList");
		localStartDay = readLong("localStartDay");
	}
	
	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeInt("type", type.ordinal());
		writeLong("day", day);
		writeLong("weekMask", weekMask);
		writeLong("month", month);
		writeLong("interval", interval);
		writeBoolean("isEndDate", endDateSet);
		writeDate("end", end);
		writeBoolean("isCountUsed", countUsed);
		writeLong("count", count);
		writeBoolean("isDayNameUsed", dayNameUsed);
		writeLong("instance", instance);
		writeList("exceptionList", exceptionList);
		writeList("deletedExceptionList", deletedExceptionList);
		writeLong("localStartDay", localStartDay);
		closeTag();
	}
	
	/**
	 * instance is written twice, once before interval and again after dayNameUsed, matching
	 * getVersion; the exceptions and then the deleted dates follow in list order.
	 */
	public void writeTo(DigestBuilder db) {
		db.writeInt(type.ordinal());
		db.writeLong(day);
		db.writeLong(weekMask);
		db.writeLong(month);
		db.writeLong(instance);
		db.writeLong(interval);
		db.writeBoolean(endDateSet);
		db.writeDate(end);
		db.writeBoolean(countUsed);
		db.writeLong(count);
		db.writeBoolean(dayNameUsed);
		db.writeLong(instance);
		for(Iterator i = exceptionList.iterator(); i.hasNext();) {
			((Occurrence)i.next()).writeTo(db);
		}
		for(Iterator i = deletedExceptionList.iterator(); i.hasNext();) {
			((SerializedDateTime)i.next()).writeTo(db);
		}
	}
	
	String typeName(RecurrenceType recurrenceType) {
		switch (recurrenceType) {
			case DAILY : return "Daily";
			case WEEKLY: return "Weekly";
			case MONTHLY: return "Monthly";
			case YEARLY: return "Yearly";
			case NONE: return "None";
			default: return "Unknown recurrence type = " + recurrenceType;
		}
	}

	/**
	 * Builds the names in Sunday-to-Saturday order, with a space before each name after Sunday.
	 * For example, 34 (2 + 32) gives " Monday Friday", with a leading space because the Sunday bit
	 * is clear; 0 gives an empty string.
	 */
	String weekMaskNames(long weekMask) {
		String s = "";
		if ((weekMask & 1) != 0 ) s += "Sunday";
		if ((weekMask & 2) != 0 ) s += " Monday";
		if ((weekMask & 4) != 0 ) s += " Tuesday";
		if ((weekMask & 8) != 0 ) s += " Wednesday";
		if ((weekMask & 16) != 0 ) s += " Thursday";
		if ((weekMask & 32) != 0 ) s += " Friday";
		if ((weekMask & 64) != 0 ) s += " Saturday";
		return s;
	}

	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		hb.addInt(type.ordinal());
		hb.addLong(day);
		hb.addLong(weekMask);
		hb.addLong(month);
		hb.addLong(instance);
		hb.addLong(interval);
		hb.addBoolean(endDateSet);
		hb.addDate(end);
		hb.addBoolean(countUsed);
		hb.addLong(count);
		hb.addBoolean(dayNameUsed);
		hb.addLong(instance);
		for(Iterator i = exceptionList.iterator(); i.hasNext();) {
			hb.addLong(((XmlSerializable)i.next()).getVersion());
		}
		for(Iterator i = deletedExceptionList.iterator(); i.hasNext();) {
			hb.addLong(((XmlSerializable)i.next()).getVersion());
		}
		return hb.getHash();
	}	

	/**
	 * Scalars are assigned directly, and end is rebuilt through the SyncDate constructor when it
	 * is non-null.
	 */
	Recurrence copy() {
		Recurrence r = new Recurrence();
		r.type = type;
		r.day = day;
		r.weekMask = weekMask;
		r.month = month;
		r.interval = interval;
		r.endDateSet = endDateSet;
		r.end = end == null ? null : new SyncDate(end);
		r.countUsed = countUsed;
		r.count = count;
		r.dayNameUsed = dayNameUsed;
		r.instance = instance;
		r.localStartDay = localStartDay;
		r.exceptionList.clear();
		// Exceptions are copied as their dates only
		for (int i = 0; i < exceptionList.size(); i++) {
			Occurrence e = (Occurrence)exceptionList.get(i);
			OccurrenceDate s = new OccurrenceDate();
			// The OccurrenceDate takes the same SyncDate references as the source exception, so
			// the copy and the original share those date objects.
			s.originalDate = e.originalDate;
			s.allDay = e.allDay;
			s.start = e.start;
			s.end = e.end;
			r.exceptionList.add(s);
		}
		r.deletedExceptionList.clear();
		for (int i = 0; i < deletedExceptionList.size(); i++) {
			SerializedDateTime sdt = (SerializedDateTime)deletedExceptionList.get(i);
			SerializedDateTime ncpsdt = new SerializedDateTime();
			// Each deleted date gets a new SyncDate built from the source, unlike the exception
			// dates above.
			ncpsdt.dateTime = new SyncDate(sdt.dateTime);
			r.deletedExceptionList.add(ncpsdt);
		}
		return r;
	}
	
	public String toString() {
		String s = "Type = " + typeName(type);
		s += "\nDay = " + day;
		s += "\nWeek mask = " + weekMaskNames(weekMask);
		s += "\nMonth = " + month;
		s += "\nInterval = " + interval;
		s += "\nIs end date = " + endDateSet;
		// end must be non-null here even when endDateSet is false.
		s += "\nEnd date = " + end.formatUtc() + " " + end.formatLocal();
		s += "\nIs count used = " + countUsed;
		s += "\nCount = " + count;
		s += "\nIs day name used = " + dayNameUsed;
		s += "\nInstance = " + instance;
		s += "\nLocal start day = " + localStartDay;
		for (Iterator i = exceptionList.iterator(); i.hasNext();) {
			s += "\n---------------------------------- Occurrence ----------------------------------\n";
			s += ((XmlSerializable)i.next()).toString();
		}
		// This header is printed even when no dates were deleted.
		s += "\n------------------------------ Deleted occurrences ------------------------------\n";
		for (Iterator i = deletedExceptionList.iterator(); i.hasNext();) {
			SerializedDateTime sdt = (SerializedDateTime)i.next();
			s += "\nDate = " + sdt.dateTime.formatUtc() + " " + sdt.dateTime.formatLocal();
		}
		return s;
	}
}
