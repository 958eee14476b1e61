/*
 * Wraps a single SyncDate so it can be stored in XML under the tag dateTime, hashed for a version,
 * fed to a digest and printed. Recurrence keeps its deleted occurrence dates as these objects.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SerializedDateTime extends XmlSerializable implements Digestible {
	public SyncDate dateTime;

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		dateTime = readObject("dateTime");
	}

	public void writeTo(DigestBuilder db) {
		db.writeDate(dateTime);
	}

	public long getVersion() {
		HashBuilder hb = new HashBuilder();
		hb.addDate(dateTime);
		return hb.getHash();
	}
	
	@Override
	public void serializeWithName(String name) {
		openTag(name);
		writeDate("dateTime", dateTime);
		closeTag();
	}

	public String toString() {
		// Throws NullPointerException when dateTime is null.
		return dateTime.toString();
	}
}
