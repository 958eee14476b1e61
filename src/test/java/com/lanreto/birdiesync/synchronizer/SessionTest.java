/*
 * Sends the app each kind of desktop request in turn over one connected session and checks each
 * answer. The order matters. The contact configuration comes before the folder and object
 * requests, and the group made by CreateFolder is renamed and then used as the contact's category.
 * The object id from CreateObject feeds Get, Set, the id listing and Delete. The test ends with
 * file reads, a status-driven foreground notification, an unhandled request in the middle of a
 * sync, and a service stopped before Android creates it.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import com.lanreto.birdiesync.message.*;
import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.DevicePlatform;
import app.sync.core.HierarchyLevel;
import app.sync.core.NameDisplayOrder;
import app.sync.core.ObjectType;
import app.tlsserver.ConnectionKind;
import stubs.Device;

/**
 * Every kind of request the desktop sends, through the app's own dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends DesktopSession {
	@Test
	public void everyRequestKindIsAnswered() throws Exception {
		connect();

		// The version request carries two ints, a version string and the desktop clock in seconds.
		// The fourth field of the reply is the app's version string.
		BinaryStream version = rawRequest(RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal());
		version.writeInt(0);
		version.writeInt(0);
		version.writeString("3.2.2.0");
		version.writeInt((int) (System.currentTimeMillis() / 1000));
		BinaryStream protocol = raw(version, false);
		protocol.readInt();
		protocol.readInt();
		protocol.readInt();
		assertEquals("3.0.0.23", protocol.readString());

		GetInformationRequest informationRequest = new GetInformationRequest();
		// The rc1 suffix must show as RC 1 in VersionChecker's remote version.
		informationRequest.version = "3.2.2.0rc1";
		GetInformationResponse information = (GetInformationResponse) request(informationRequest);
		assertEquals("3.0.0.23", information.version);
		assertEquals(DevicePlatform.DEVICE_ANDROID, information.deviceType);
		assertEquals("3.2.2.0 RC 1", VersionChecker.getInstance().remoteVersion.getDisplayName());
		GetSourceInformationResponse source = (GetSourceInformationResponse) request(new GetSourceInformationRequest());
		assertEquals("ann", source.userName);
		// The source information echoes the user name and the password text set in connect.
		assertEquals("secret", new String(source.userInformation, StandardCharsets.UTF_8));
		assertEquals(0, ((GetTimeZoneResponse) request(new GetTimeZoneRequest())).result.code);

		ContactContext context = new ContactContext();
		context.displayNameMode = NameDisplayOrder.FirstNameLastName;
		// serialize runs before toBytes, the same order used below for each Contact.
		context.serialize();
		SetConfigurationRequest configuration = new SetConfigurationRequest();
		configuration.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		configuration.serializedConfiguration = context.toBytes(true);
		assertEquals(0, ((SetConfigurationResponse) request(configuration)).result.code);

		// An account's folder id has the form name/type.
		String account = "BirdieSync/com.lanreto.birdiesync";
		GetAllFolderExtractsRequest folders = new GetAllFolderExtractsRequest();
		folders.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		folders.folderType = HierarchyLevel.Account;
		folders.countItems = true;
		GetAllFolderExtractsResponse accounts = (GetAllFolderExtractsResponse) request(folders);
		// anyMatch is used because the listing may include other accounts.
		assertTrue(accounts.folderExtracts.stream().anyMatch(f -> account.equals(((FolderExtract) f).folderId)));

		CreateFolderRequest createFolder = new CreateFolderRequest();
		createFolder.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		createFolder.folderType = HierarchyLevel.Group;
		createFolder.parentId = account;
		createFolder.name = "Friends";
		// The create and rename requests each add the same two entries.
		createFolder.add("color");
		createFolder.add("mail");
		CreateFolderResponse group = (CreateFolderResponse) request(createFolder);
		assertEquals(0, group.result.code);
		SetFolderRequest renameFolder = new SetFolderRequest();
		renameFolder.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		renameFolder.folderType = HierarchyLevel.Group;
		// The rename targets the folder id returned in the create reply.
		renameFolder.folderId = group.folderExtract.folderId;
		renameFolder.parentId = account;
		renameFolder.name = "Best friends";
		renameFolder.add("color");
		renameFolder.add("mail");
		assertEquals("Best friends", ((SetFolderResponse) request(renameFolder)).folderExtract.name);

		Contact contact = new Contact();
		contact.firstName = "Ada";
		contact.lastName = "Lovelace";
		contact.mobileTelephoneNumber = "+44 20 1234";
		// The category is the renamed group's name, which is read back unchanged below.
		contact.category = "Best friends";
		contact.serialize();
		CreateObjectRequest create = new CreateObjectRequest();
		create.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		create.folderType = HierarchyLevel.Account;
		create.folderId = account;
		// Account-level objects are sent with an empty parentId.
		create.parentId = "";
		create.serializedObject = contact.toBytes(true);
		CreateObjectResponse created = (CreateObjectResponse) request(create);
		assertEquals(0, created.result.code);
		String id = created.objectExtract.objectId;

		GetObjectRequest get = new GetObjectRequest();
		get.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		get.folderType = HierarchyLevel.Account;
		get.folderId = account;
		get.parentId = "";
		get.objectId = id;
		GetObjectResponse got = (GetObjectResponse) request(get);
		Contact read = (Contact) XmlSerializable.deserializeBytes(got.serializedObject);
		assertEquals("+44 20 1234", read.mobileTelephoneNumber);
		assertEquals("Best friends", read.category);

		// The contact read back is changed and sent whole again as a SetObject.
		read.mobileTelephoneNumber = "+44 20 9999";
		read.serialize();
		SetObjectRequest set = new SetObjectRequest();
		set.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		set.folderType = HierarchyLevel.Account;
		set.folderId = account;
		set.parentId = "";
		set.objectId = id;
		set.serializedObject = read.toBytes(true);
		assertEquals(0, ((SetObjectResponse) request(set)).result.code);

		GetAllObjectExtractsRequest extracts = new GetAllObjectExtractsRequest();
		extracts.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		extracts.folderType = HierarchyLevel.Account;
		extracts.folderId = account;
		extracts.parentId = "";
		GetAllObjectExtractsResponse listed = (GetAllObjectExtractsResponse) request(extracts);
		// Exactly one extract comes back, so the account holds only this contact.
		assertEquals(1, listed.objectExtractList.size());
		assertEquals(id, ((ObjectExtract) listed.objectExtractList.get(0)).objectId);

		GetAllObjectIdsRequest ids = new GetAllObjectIdsRequest();
		ids.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		ids.mode = GetAllObjectIdsRequest.ObjectIdsMode.MODE_NORMAL;
		// GetAllObjectIds answers in two frames, a serialized count and then a raw block. Both are
		// read in one task on the desktop thread so they stay paired.
		byte[] block = onDesktop(() -> {
			desktop.sendSerialized(ConnectionKind.Operation, ids);
			GetAllObjectIdsResponse response = (GetAllObjectIdsResponse) desktop.receive(ConnectionKind.Operation).deserialized;
			assertEquals(1, response.count);
			return desktop.receiveRaw(ConnectionKind.Operation);
		});
		// The block for one id is 12 bytes long, and its first int equals the numeric object id.
		assertEquals(12, block.length);
		assertEquals(Long.parseLong(id), new BinaryStream(block).readInt());

		DeleteObjectRequest delete = new DeleteObjectRequest();
		delete.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		delete.folderType = HierarchyLevel.Account;
		delete.folderId = account;
		delete.parentId = "";
		delete.objectId = id;
		assertEquals(0, ((DeleteObjectResponse) request(delete)).result.code);
		// After the delete, the same extracts request lists nothing.
		assertEquals(0, ((GetAllObjectExtractsResponse) request(extracts)).objectExtractList.size());

		GetFileRequest log = new GetFileRequest();
		log.filePath = "BirdieSync.log";
		GetFileResponse file = (GetFileResponse) request(log);
		assertEquals(0, file.result.code);
		// The log is read by its relative name and must contain the line logged when the
		// connection was made.
		assertTrue(new String(file.content, StandardCharsets.UTF_8).contains("Connection established"));
		// A path that climbs out with .. must get a non-zero result code.
		log.filePath = "../shared_prefs/BirdieSync.xml";
		assertTrue(((GetFileResponse) request(log)).result.code != 0);

		// Progress while the desktop syncs; a request the app does not handle gets an error in the
		// middle of it, and the loop goes on with the same locks.
		SetStatusRequest status = new SetStatusRequest();
		status.objectType = ObjectType.CONTACT_OBJECT_TYPE;
		status.state = SetStatusRequest.OperationState.NONE;
		status.isSynchronizing = true;
		status.isSynchronizationEnabled = true;
		status.text = "Synchronizing contacts";
		status.minimumRange = 0;
		status.maximumRange = 10;
		status.value = 4;
		// SetStatus is sent without reading any reply.
		onDesktop(() -> { desktop.sendSerialized(ConnectionKind.Operation, status); return null; });
		TextView statusText = activity.findViewById(R.id.status_text);
		assertTrue(Device.waitUntil(() -> statusText.getText().toString().equals("Synchronizing contacts"), 10000));
		// The foreground service, run as Android runs it, shows its notification while syncing.
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// While syncing, the foreground service's notification is the only one, with id 1.
		assertTrue(Device.waitUntil(() -> notifications.size() == 1, 10000));
		assertEquals("BirdieSync is synchronizing", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
		// SetTime gets a bare Result with code 1, sent in the middle of the sync.
		assertEquals(1, ((Result) request(new SetTimeRequest())).code);
		status.isSynchronizing = false;
		status.text = "Synchronized";
		onDesktop(() -> { desktop.sendSerialized(ConnectionKind.Operation, status); return null; });
		// Sending the status again with isSynchronizing cleared removes the notification.
		assertTrue(Device.waitUntil(() -> notifications.size() == 0, 10000));
		// A request after the error still gets code 0, so the dispatch loop carried on.
		assertEquals(0, ((GetTimeZoneResponse) request(new GetTimeZoneRequest())).result.code);

		// A stop that comes before Android creates the service again stops it all the same.
		SynchronizationForegroundService.startService();
		SynchronizationForegroundService.stopService();
		Device.runStartedServices(activity.getApplication());
		assertEquals(0, notifications.size());
	}

}
