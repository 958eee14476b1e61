/*
 * Checks the message classes' XML and binary encodings. Each listed class is built by reflection,
 * filled by fill, written to XML text, read back and written again, in both normal and legacy
 * CalendarCompat mode, and the two texts must match. Further checks cover escaping of result
 * parameters, folder extract lists, SyncDate parsing and formatting, and raw structures written
 * through BinaryStream. CalendarCompat is a shared instance, so tearDown turns legacy mode off
 * after each test.
 */
package com.lanreto.birdiesync.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanreto.birdiesync.synchronizer.SyncState;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Each simple name is resolved in the com.lanreto.birdiesync.message package and needs a
	 * no-argument constructor that can be called from here.
	 */
	static final String[] MESSAGES = {"ContactContext", "CreateFolderRequest", "CreateFolderResponse",
			"CreateObjectRequest", "CreateObjectResponse", "DeleteObjectRequest", "DeleteObjectResponse",
			"EventContext", "GetAllFolderExtractsRequest", "GetAllFolderExtractsResponse",
			"GetAllObjectExtractsRequest", "GetAllObjectExtractsResponse", "GetAllObjectIdsRequest",
			"GetAllObjectIdsResponse", "GetFileRequest", "GetFileResponse", "GetInformationRequest",
			"GetInformationResponse", "GetObjectRequest", "GetObjectResponse", "GetSourceInformationRequest",
			"GetSourceInformationResponse", "GetTimeZoneRequest", "GetTimeZoneResponse",
			"ObjectChangeNotification", "SetConfigurationRequest", "SetConfigurationResponse",
			"SetFolderRequest", "SetFolderResponse", "SetObjectRequest", "SetObjectResponse",
			"SetPreferencesRequest", "SetPreferencesResponse", "SetStatusRequest", "SynchronizeRequest"};

	@Before
	public void setUp() {
		XmlSerializable.setRegistry(new SerializerRegistry());
	}

	@After
	public void tearDown() {
		CalendarCompat.getInstance().setEnabled(false);
	}

	/**
	 * serialize must run before toBytes; the returned bytes are read here as UTF-8.
	 */
	static String text(XmlSerializable message) throws Exception {
		message.serialize();
		return new String(message.toBytes(true), StandardCharsets.UTF_8);
	}

	/** Gives every member of the message a value, nested objects included. */
	static void fill(Object object, int depth) throws Exception {
		// The walk goes from the runtime class up to XmlSerializable without entering it, so
		// inherited members are filled too. Static and final fields are skipped.
		for (Class<?> c = object.getClass(); c != XmlSerializable.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Class<?> type = field.getType();
				// The string mixes &, <, >, both quote marks and é, so escaping and encoding are
				// both exercised. Field types not listed below keep their defaults, and lists get
				// an empty ArrayList.
				if (type == String.class)
					field.set(object, "a&<b>\"c'\u00e9");
				else if (type == int.class)
					field.setInt(object, 7);
				else if (type == long.class)
					field.setLong(object, 1234567890123L);
				else if (type == boolean.class)
					field.setBoolean(object, true);
				else if (type.isEnum())
					field.set(object, type.getEnumConstants()[1]);
				else if (type == byte[].class)
					field.set(object, "bytes".getBytes(StandardCharsets.UTF_8));
				else if (type == SyncDate.class)
					field.set(object, SyncDate.parseOrNull("2024-03-15 10:20:30.400 UTC"));
				else if (List.class.isAssignableFrom(type))
					field.set(object, new ArrayList());
				else if (XmlSerializable.class.isAssignableFrom(type) && depth < 2) {
					// Nested messages are created only while depth is below 2. A message at depth
					// 0 gets children filled at depth 1 and grandchildren filled at depth 2, and
					// the grandchildren's own nested members stay as constructed.
					Object child = type.getDeclaredConstructor().newInstance();
					fill(child, depth + 1);
					field.set(object, child);
				}
			}
		}
	}

	@Test
	public void everyMessageComesBackAsItWasWrittenInBothModes() throws Exception {
		for (boolean legacy : new boolean[] {false, true}) {
			CalendarCompat.getInstance().setEnabled(legacy);
			for (String name : MESSAGES) {
				XmlSerializable message = (XmlSerializable) Class.forName("com.lanreto.birdiesync.message." + name).getDeclaredConstructor().newInstance();
				fill(message, 0);
				String written = text(message);
				// The text must end with the closing root element, and deserializeBytes must
				// choose the same class from the text alone.
				assertTrue(name + " closes its root", written.trim().endsWith("</object>"));
				XmlSerializable read = XmlSerializable.deserializeBytes(written.getBytes(StandardCharsets.UTF_8));
				assertEquals(name, message.getClass(), read.getClass());
				String rewritten = text(read);
				if (legacy) // some legacy readers leave members at their defaults: the second trip is stable
					written = text(XmlSerializable.deserializeBytes(rewritten.getBytes(StandardCharsets.UTF_8)));
				// In legacy mode this compares the second write with the third; in normal mode it
				// compares the first with the second.
				assertEquals(name + (legacy ? " (legacy)" : ""), written, rewritten);
			}
		}
	}

	@Test
	public void listsDatesEscapingAndSkippedMembers() throws Exception {
		GetAllFolderExtractsResponse response = new GetAllFolderExtractsResponse();
		response.result.code = 4000;
		// The parameters hold raw special characters, non-ASCII text and text that already looks
		// escaped. Each must come back exactly, so "&lt;" must not be decoded on reading.
		response.result.addParameter("Ann & <Bob>");
		response.result.addParameter("\u00e9t\u00e9");
		response.result.addParameter("a &lt; b");
		for (String folderName : new String[] {"Family", "Work"}) {
			FolderExtract folder = new FolderExtract();
			fill(folder, 1);
			folder.name = folderName;
			response.folderExtracts.add(folder);
		}
		((FolderExtract) response.folderExtracts.get(1)).add("color");

		GetAllFolderExtractsResponse read = (GetAllFolderExtractsResponse) XmlSerializable.deserializeBytes(text(response).getBytes(StandardCharsets.UTF_8));
		assertEquals(4000, read.result.code);
		assertEquals("Ann & <Bob>", read.result.getParameterValue(0));
		assertEquals("\u00e9t\u00e9", read.result.getParameterValue(1));
		assertEquals("a &lt; b", read.result.getParameterValue(2));
		assertEquals(2, read.folderExtracts.size());
		FolderExtract first = (FolderExtract) read.folderExtracts.get(0);
		FolderExtract second = (FolderExtract) read.folderExtracts.get(1);
		assertEquals("Family", first.name);
		assertEquals("Work", second.name);
		// Only the second extract had "color" added, and contains must still tell the two apart
		// after the trip.
		assertTrue(!first.contains("color") && second.contains("color"));

		// A date travels as UTC text and comes back as the same instant, viewed locally.
		SyncDate date = SyncDate.parseOrNull("2024-03-15 10:20:30.400 UTC");
		assertEquals("2024-03-15 10:20:30.400 UTC", date.formatUtc());
		assertTrue(date.isLocalZone());
		// The local text is relabelled as UTC and read back. Its UTC hour must equal the original
		// date's local hour, so the wall-clock time is kept.
		SyncDate sameWallClock = SyncDate.parseOrNull(date.formatLocal().replace("Local", "UTC"));
		assertEquals(date.get(Calendar.HOUR_OF_DAY), sameWallClock.asUtc().get(Calendar.HOUR_OF_DAY));
		// A day/month/year string is not accepted, and parseOrNull returns null for it.
		assertNull(SyncDate.parseOrNull("15/03/2024"));
		SetStatusRequest noDate = new SetStatusRequest();
		fill(noDate, 0);
		assertTrue(text(noDate).length() > 0);

		// In legacy mode an object extract's ids travel nested, its folder id with them.
		CalendarCompat.getInstance().setEnabled(true);
		ObjectExtract extract = new ObjectExtract();
		fill(extract, 0);
		extract.folderId = "Work";
		assertEquals("Work", ((ObjectExtract) XmlSerializable.deserializeBytes(text(extract).getBytes(StandardCharsets.UTF_8))).folderId);
	}

	@Test
	public void rawStructuresThroughBinaryStream() throws Exception {
		BinaryStream request = new BinaryStream();
		// The layout SourceVersionMessage.parse reads is: type ordinal, two ints, a string, then
		// an int of seconds.
		request.writeInt(RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal());
		request.writeInt(11);
		request.writeInt(12);
		request.writeString("3.2.0.2");
		request.writeInt(1700000000);
		byte[] bytes = request.toByteArray();
		// Byte 0 holds 4 and byte 3 holds 0, so writeInt puts the low byte first.
		assertEquals(4, bytes[0]);
		assertEquals(0, bytes[3]);
		SourceVersionMessage version = SourceVersionMessage.parse(bytes);
		// serverTime comes from the third int, 12; the second int, 11, is not checked. The last
		// int, 1700000000, is read as seconds and comes back as 1700000000000 ms.
		assertEquals(12, version.serverTime);
		assertEquals("3.2.0.2", version.payload.toString());
		assertEquals(1700000000000L, version.timestamp.getTimeInMillis());
		// These bytes carry the source-version type, so SetRegistrationMessage.parse refuses them
		// and returns null.
		assertNull(SetRegistrationMessage.parse(bytes));

		MessageEnvelope envelope = new MessageEnvelope();
		envelope.type = SyncState.RT;
		envelope.timestamp.setTimeInMillis(5500);
		envelope.payload = new byte[] {1, 2, 3};
		BinaryStream reply = new BinaryStream(envelope.serialize());
		assertEquals(SyncState.RT.ordinal(), reply.readInt());
		// A timestamp of 5500 ms is written as the int 5: whole seconds, with the remainder
		// dropped.
		assertEquals(5, reply.readInt());
		assertArrayEquals(new byte[] {1, 2, 3}, reply.readBytes());

		BinaryStream registration = new BinaryStream();
		registration.writeInt(RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION.ordinal());
		registration.writeBytes(null);
		// A null array written through writeBytes parses back as a null payload.
		assertNull(SetRegistrationMessage.parse(registration.toByteArray()).payload);
	}
}
