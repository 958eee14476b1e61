package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanreto.birdiesync.message.*;
import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.CipherUtil;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.HierarchyLevel;
import app.sync.core.NameDisplayOrder;
import app.sync.core.ObjectType;
import app.tlsserver.ConnectionFacade;
import app.tlsserver.ConnectionKind;
import app.tlsserver.TlsConnectionFactory;
import stubs.Device;

/**
 * The registration exchange: the trial's state, by the stored checkpoint and the desktop's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends DesktopSession {
	@Test
	public void registrationFollowsTheTrialAndRefusesPayloads() throws Exception {
		connect();
		assertEquals(SyncState.RT.ordinal(), raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_INFORMATION.ordinal()), true).readInt());
		BinaryStream registration = rawRequest(RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION.ordinal());
		registration.writeBytes("ABCD-EFGH-1234".getBytes(StandardCharsets.UTF_8));
		assertEquals(SyncState.RT.ordinal(), raw(registration, false).readInt());
		BinaryStream additional = raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION.ordinal()), false);
		assertEquals(SyncState.RT.ordinal(), additional.readInt());
		additional.readInt();
		assertEquals(21, new BinaryStream(additional.readBytes()).readInt());

		// The desktop's clock says the trial ended.
		BinaryStream version = rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal());
		version.writeInt(0);
		version.writeInt(0);
		version.writeString("3.2.2.0");
		version.writeInt((int) (System.currentTimeMillis() / 1000 + 30 * 86400));
		raw(version, false);
		assertEquals(SyncState.TE.ordinal(), raw(rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION.ordinal()), false).readInt());
	}

}
