/*
 * Checks the trial state the app reports over raw requests. GET_INFORMATION, SET_REGISTRATION and
 * GET_ADDITIONAL_INFORMATION each answer SyncState.RT at first. After a GET_SOURCE_VERSION whose
 * clock lies 30 days ahead, the next GET_ADDITIONAL_INFORMATION must answer TE.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanreto.birdiesync.message.*;
import com.lanreto.birdiesync.tool.BinaryStream;

/**
 * The registration exchange: the trial's state, by the stored checkpoint and the desktop's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends DesktopSession {
	@Test
	public void registrationFollowsTheTrialAndRefusesPayloads() throws Exception {
		connect();
		// GET_INFORMATION is sent with the trailing second frame, and the first int of the reply
		// is the state.
		assertEquals(SyncState.RT.ordinal(), raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_INFORMATION.ordinal()), true).readInt());
		BinaryStream registration = rawRequest(RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION.ordinal());
		registration.writeBytes("ABCD-EFGH-1234".getBytes(StandardCharsets.UTF_8));
		assertEquals(SyncState.RT.ordinal(), raw(registration, false).readInt());
		BinaryStream additional = raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION.ordinal()), false);
		assertEquals(SyncState.RT.ordinal(), additional.readInt());
		// The second int is skipped, and the first int of the byte block that follows must be 21.
		additional.readInt();
		assertEquals(21, new BinaryStream(additional.readBytes()).readInt());

		// The desktop's clock says the trial ended.
		BinaryStream version = rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal());
		version.writeInt(0);
		version.writeInt(0);
		version.writeString("3.2.2.0");
		// Desktop time in seconds since the epoch, moved forward by 30 * 86400 = 2592000 seconds.
		version.writeInt((int) (System.currentTimeMillis() / 1000 + 30 * 86400));
		raw(version, false);
		assertEquals(SyncState.TE.ordinal(), raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION.ordinal()), false).readInt());
	}

}
