/*
 * Holds one calendar occurrence (its dates, text fields, three status enums, alarm settings and a
 * list of attendee objects) and moves it to and from XML under fixed tag names. onDeserialized
 * reads each field back by the same tag name that serializeWithName writes, and the enums travel
 * as their ordinal numbers. getVersion folds most fields, plus each attendee's own version, into
 * one long hash. toString renders a readable multi-line dump using the three name helpers. It
 * carries the same fields as Occurrence but has no digest support and no MEETING_STATUS_NULL
 * constant.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Occurence extends XmlSerializable {
	/**
	 * Enum values are stored by ordinal position, so the constants must keep their order; for
	 * example, a stored 2 reads back as SENSITIVITY_PRIVATE.
	 */
	public enum Sensitivity {SENSITIVITY_UNDEFINED, SENSITIVITY_NORMAL, SENSITIVITY_PRIVATE, SENSITIVITY_CONFIDENTIAL};
	public static enum MeetingStatus {MEETING_STATUS_UNDEFINED, MEETING_STATUS_TENTATIVE, MEETING_STATUS_CONFIRMED, MEETING_STATUS_CANCELED};
	public static enum BusyStatus {BUSY_STATUS_UNDEFINED, BUSY_STATUS_FREE, BUSY_STATUS_TENTATIVE, BUSY_STATUS_BUSY};
	public SyncDate originalDate;
	public boolean allDay = false;
	public SyncDate start;
	public SyncDate end;
	public String subject;
	public String location;
	public String note;
	public Sensitivity sensitivity = Sensitivity.SENSITIVITY_NORMAL;
	public MeetingStatus meetingStatus = MeetingStatus.MEETING_STATUS_UNDEFINED;
	public BusyStatus busyStatus = BusyStatus.BUSY_STATUS_FREE;
	public boolean alarmSet = false;
	public long alarmOffset = 0;
	/**
	 * This is a raw list; getVersion and toString cast each element to XmlSerializable, so any
	 * other element type there throws ClassCastException.
	 */
	public List attendees = new ArrayList();
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		originalDate = readObject("originalDate");
		allDay = readBoolean("isAllDay");
		start = readObject("start");
		end = readObject("end");
		subject = readString("subject");
		location = readString("location");
		note = readString("note");
		// values()[n] maps the stored ordinal back to a constant; a number outside the enum's
		// range throws ArrayIndexOutOfBoundsException rather than falling back to a default.
		sensitivity = Sensitivity.values()[readInt("sensitivity")];
		meetingStatus = MeetingStatus.values()[readInt("meetingStatus")];
		busyStatus = BusyStatus.values()[readInt("busyStatus")];
		alarmSet = readBoolean("isAlarmSet");
		alarmOffset = readLong("alarmOffset");
		attendees = readList("attendeeList");
	}
	
	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeDate("originalDate", originalDate);
		writeBoolean("isAllDay", allDay);
		writeDate("start", start);
		writeDate("end", end);
		writeString("subject", subject);
		writeString("location", location);
		writeString("note", note);
		writeInt("sensitivity", sensitivity.ordinal());
		writeInt("meetingStatus", meetingStatus.ordinal());
		writeInt("busyStatus", busyStatus.ordinal());
		writeBoolean("isAlarmSet", alarmSet);
		writeLong("alarmOffset", alarmOffset);
		writeList("attendeeList", attendees);
		closeTag();
	}
	
	/**
	 * Constants without a case, here only BUSY_STATUS_UNDEFINED, fall through to "Unknown busy
	 * status = BUSY_STATUS_UNDEFINED"; a null argument throws NullPointerException at the switch.
	 */
	String busyStatusName(BusyStatus busyStatus) {
		switch (busyStatus) {
		case BUSY_STATUS_FREE: return "Free";
		case BUSY_STATUS_TENTATIVE: return "Tentative";
		case BUSY_STATUS_BUSY: return "Busy";
		}
		return "Unknown busy status = " + busyStatus; 
	}

	String meetingStatusName(MeetingStatus meetingStatus) {
		switch (meetingStatus) {
		case MEETING_STATUS_UNDEFINED: return "Undefined";
		case MEETING_STATUS_TENTATIVE: return "Tentative";
		case MEETING_STATUS_CONFIRMED: return "Confirmed";
		case MEETING_STATUS_CANCELED : return "Canceled";
		}
		return "Unknown meeting status = " + meetingStatus; 
	}

	/**
	 * SENSITIVITY_UNDEFINED has no case and yields "Unknown sensitivity = SENSITIVITY_UNDEFINED".
	 */
	String sensitivityName(Sensitivity sensivity) {
		switch(sensivity) {
		case SENSITIVITY_NORMAL : return "Normal";
		case SENSITIVITY_PRIVATE: return "Private";
		case SENSITIVITY_CONFIDENTIAL: return "Confidential";
		}
		return "Unknown sensitivity = " + sensivity;
	}

	/**
	 * meetingStatus is not among the hashed values, so two occurrences that differ only there get
	 * the same version; attendees contribute their own getVersion results in list order.
	 */
	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		hb.addDate(originalDate);
		hb.addBoolean(allDay);
		hb.addDate(start);
		hb.addDate(end);
		hb.addString(subject);
		hb.addString(location);
		hb.addString(note);
		hb.addInt(sensitivity.ordinal());
		hb.addInt(busyStatus.ordinal());
		hb.addBoolean(alarmSet);
		hb.addLong(alarmOffset);
		for (Iterator i = attendees.iterator(); i.hasNext() ;) {
			hb.addLong(((XmlSerializable)i.next()).getVersion());
		}
		return hb.getHash();
	}	

	/**
	 * originalDate, start and end must be non-null because each is formatted directly; subject,
	 * location and note may be null and print as 'null'.
	 */
	public String toString() {
		String s = "Original date = " + originalDate.formatUtc() + " " + originalDate.formatLocal();
		s += "\nSubject = '" + subject + "'";
		s += "\nLocation = '" + location + "'";
		s += "\nStart date = " + start.formatUtc() + " " + start.formatLocal();
		s += "\nEnd date = " + end.formatUtc() + " " + end.formatLocal();
		s += "\nIs all day = " + allDay;
		s += "\nSensitivity = " + sensitivityName(sensitivity);
		s += "\nMeeting status = " + meetingStatusName(meetingStatus);
		s += "\nBusy status = " + busyStatusName(busyStatus);
		s += "\nIs alarm set = " + alarmSet;
		s += "\nAlarm offset = " + alarmOffset;
		for (Iterator i = attendees.iterator(); i.hasNext();) {
			s += "\n---------------------------------- Attendee -----------------------------------\n";
			s += ((XmlSerializable)i.next()).toString();
		}
		s += "\nNote = '" + note + "'";
		
		return s;
	}
}
