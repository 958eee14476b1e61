package com.lanreto.birdiesync.synchronizer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.ObjectType;
import stubs.Device;

/**
 * Test helper: the app's handler of one object type on the provider stand-ins, with the app's own
 * account ticked as the default account of that type.
 */
class HandlerSetup {
	static final AccountIdentity ACCOUNT = new AccountIdentity("BirdieSync", "com.lanreto.birdiesync");

	static ObjectSyncHandler open(ObjectType type) {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHelper.setContext(app);
		XmlSerializable.setRegistry(new SerializerRegistry());
		Device.grantPermissions(app);
		Device.installProviders(app);
		SyncAccountBase.ensureAccount();
		// Any type other than contacts goes to the event lists.
		if (type == ObjectType.CONTACT_OBJECT_TYPE) {
			Preference.getInstance().contactAccounts.add(ACCOUNT.toSynchronizedAccount());
			Preference.getInstance().defaultContactAccount = ACCOUNT.toSynchronizedAccount();
		} else {
			Preference.getInstance().eventAccounts.add(ACCOUNT.toSynchronizedAccount());
			Preference.getInstance().defaultEventAccount = ACCOUNT.toSynchronizedAccount();
		}
		ObjectSyncHandler handler = HandlerRegistry.getInstance().getHandler(type);
		// finish runs on the fetched handler before its store is given a Handler on the main
		// looper.
		handler.finish();
		handler.getStore().setHandler(new Handler(Looper.getMainLooper()));
		return handler;
	}
}
