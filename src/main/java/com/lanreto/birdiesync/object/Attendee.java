/*
 * Carries one attendee's name, email, role, status and relationship. The same five values go, in
 * the same order, to XML, to a digest and to a version hash. onDeserialized reads the tags that
 * serializeWithName writes, so the tag names in the two methods must match. Role and status are
 * stored by enum position, so reordering either enum changes the meaning of stored data, digests
 * and versions.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * One attendee of an occurrence. Role and status are stored by ordinal. relationship is -1 when
 * unknown, 1 for the organizer and 0 for the others.
 */
public class Attendee extends XmlSerializable implements Digestible {
	public enum AttendeeRole {ATTENDEE_ROLE_UNDEFINED, ATTENDEE_ROLE_REQUIRED_PARTICIPANT, ATTENDEE_ROLE_OPTIONAL_PARTICIPANT, ATTENDEE_ROLE_CHAIR, ATTENDEE_ROLE_NON_PARTICIPANT};
	public enum ParticipationStatus {PARTICIPATION_STATUS_UNDEFINED, PARTICIPATION_STATUS_ACCEPTED, PARTICIPATION_STATUS_DECLINED, PARTICIPATION_STATUS_NEEDS_ACTION, PARTICIPATION_STATUS_TENTATIVE};
	public String name;
	public String email;
	public AttendeeRole role = AttendeeRole.ATTENDEE_ROLE_UNDEFINED;
	public ParticipationStatus status = ParticipationStatus.PARTICIPATION_STATUS_UNDEFINED;
	public long relationship = -1;

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		name = readString("name");
		email = readString("email");
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException and aborts
		// deserialization.
		role = AttendeeRole.values()[readInt("role")];
		status = ParticipationStatus.values()[readInt("status")];
		relationship = readLong("relationship");
	}

	@Override
	public void serializeWithName(String tagName) throws Exception {
		openTag(tagName);
		writeString("name", name);
		writeString("email", email);
		writeInt("role", role.ordinal());
		writeInt("status", status.ordinal());
		writeLong("relationship", relationship);
		closeTag();
	}

	/**
	 * Feeds the same fields as getVersion, in the same order. A field left out of both is ignored
	 * when deciding whether an attendee changed.
	 */
	public void writeTo(DigestBuilder db) {
		db.writeString(name);
		db.writeString(email);
		db.writeInt(role.ordinal());
		db.writeInt(status.ordinal());
		db.writeLong(relationship);
	}

	@Override
	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		hb.addString(name);
		hb.addString(email);
		hb.addInt(role.ordinal());
		hb.addInt(status.ordinal());
		hb.addLong(relationship);
		return hb.getHash();
	}

	public String toString() {
		return "Attendee = " + name + " <" + email + ">, role = " + role + ", status = " + status + ", relationship = " + relationship;
	}
}
