/*
 * Runs a dedicated thread that waits until sync is allowed, accepts an authorized connection from
 * the desktop server through a ConnectionController, and then loops on the Operation channel,
 * handling one incoming message at a time. Serialized requests are routed by class simple name to
 * handler methods that build a response and store it in pendingResponse, which dispatchMessage
 * sends once the handler returns; setStatus and the two listing methods that send their own
 * replies leave it null. Raw frames for version, registration and information exchanges go through
 * the SyncSession. Local data changes reported through onSyncResult go out as notifications on the
 * Notification channel from AsyncTasks. setSynchronizing takes and releases the wake lock, Wi-Fi
 * lock and foreground service on sync state changes, and initialize must run before runLoop.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.lanreto.birdiesync.message.CreateFolderRequest;
import com.lanreto.birdiesync.message.CreateFolderResponse;
import com.lanreto.birdiesync.message.CreateObjectRequest;
import com.lanreto.birdiesync.message.CreateObjectResponse;
import com.lanreto.birdiesync.message.DeleteObjectRequest;
import com.lanreto.birdiesync.message.DeleteObjectResponse;
import com.lanreto.birdiesync.message.FolderExtract;
import com.lanreto.birdiesync.message.GetAllFolderExtractsRequest;
import com.lanreto.birdiesync.message.GetAllFolderExtractsResponse;
import com.lanreto.birdiesync.message.GetAllObjectExtractsRequest;
import com.lanreto.birdiesync.message.GetAllObjectExtractsResponse;
import com.lanreto.birdiesync.message.GetAllObjectIdsRequest;
import com.lanreto.birdiesync.message.GetAllObjectIdsResponse;
import com.lanreto.birdiesync.message.GetFileRequest;
import com.lanreto.birdiesync.message.GetFileResponse;
import com.lanreto.birdiesync.message.GetInformationRequest;
import com.lanreto.birdiesync.message.GetInformationResponse;
import com.lanreto.birdiesync.message.GetObjectRequest;
import com.lanreto.birdiesync.message.GetObjectResponse;
import com.lanreto.birdiesync.message.GetSourceInformationRequest;
import com.lanreto.birdiesync.message.GetSourceInformationResponse;
import com.lanreto.birdiesync.message.GetTimeZoneRequest;
import com.lanreto.birdiesync.message.GetTimeZoneResponse;
import com.lanreto.birdiesync.message.InformationResponse;
import com.lanreto.birdiesync.message.MessageEnvelope;
import com.lanreto.birdiesync.message.ObjectChangeNotification;
import com.lanreto.birdiesync.message.ObjectExtract;
import com.lanreto.birdiesync.message.ProtocolMessage;
import com.lanreto.birdiesync.message.RawMessageHeader;
import com.lanreto.birdiesync.message.RawMessageType;
import com.lanreto.birdiesync.message.Result;
import com.lanreto.birdiesync.message.SetConfigurationRequest;
import com.lanreto.birdiesync.message.SetConfigurationResponse;
import com.lanreto.birdiesync.message.SetFolderRequest;
import com.lanreto.birdiesync.message.SetFolderResponse;
import com.lanreto.birdiesync.message.SetObjectRequest;
import com.lanreto.birdiesync.message.SetObjectResponse;
import com.lanreto.birdiesync.message.SetPreferencesRequest;
import com.lanreto.birdiesync.message.SetPreferencesResponse;
import com.lanreto.birdiesync.message.SetRegistrationMessage;
import com.lanreto.birdiesync.message.SetStatusRequest;
import com.lanreto.birdiesync.message.SourceVersionMessage;
import com.lanreto.birdiesync.message.SynchronizeRequest;
import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.CipherUtil;
import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.ClientApplication;
import app.sync.core.DevicePlatform;
import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;
import app.sync.core.ResultHolder;
import app.sync.core.VersionNumber;
import app.tlsserver.ConnectionFacade;
import app.tlsserver.ConnectionKind;
import app.tlsserver.Message;
import app.tlsserver.MessageType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * As SyncCallback it receives local change reports in onSyncResult, which the contact and
 * appointment stores reach after subscribeNotifications registers this object as their listener.
 */
public class SynchronizerThread extends Thread implements SyncCallback, SyncStateListener {

	/**
	 * Built with the object and linked back to this thread in the constructor, then handed to the
	 * ConnectionController in initialize; handlers use it for status text, progress and one-off
	 * notifications.
	 */
	private StatusNotifier statusNotifier = new StatusNotifier();
	/**
	 * Null until initialize runs; supplies the connect loop, the device preference, the
	 * reachability type and the session used for the sync-requested flag.
	 */
	ConnectionController connectionManager = null;
	/**
	 * Created in initialize and bound to the controller's session; the Operation channel carries
	 * requests and their replies, the Notification channel carries unsolicited messages.
	 */
	private ConnectionFacade messageChannel = null;
	/**
	 * Started in initialize; its Handler receives callbacks from the session and from the contact
	 * and appointment stores.
	 */
	private NotifierThread notifierThread = null;
	/**
	 * Handles the raw information exchanges; its state after each call decides what
	 * dispatchMessage writes back.
	 */
	private SyncSession requestProcessor = null;
	/**
	 * One flag per object type, indexed by ordinal and filled with TRUE in initialize.
	 * onSyncResult clears a type's flag on its first change, and setStatus sets them all back when
	 * synchronization stops.
	 */
	private ArrayList<Boolean> changedFlags = new ArrayList<>();
	/**
	 * Tracks whether a sync session is active, so setSynchronizing acquires and releases the locks
	 * only on a real change of state.
	 */
	private boolean connected = false;
	/**
	 * Holds BooleanListener objects without duplicates; setSynchronizing tells each of them about
	 * every start and stop.
	 */
	private ArrayList syncStateListeners = new ArrayList();
	/**
	 * This lock and the two below are created once, by the first dispatchMessage call, and then
	 * reused.
	 */
	private PowerManager.WakeLock usbWakeLock;
	private PowerManager.WakeLock synchronizationWakeLock;
	private WifiManager.WifiLock wifiLock;
	private SerializerRegistry serializerRegistry = new SerializerRegistry();
	/**
	 * Response for the message being handled; dispatchMessage clears it before each receive and
	 * sends it after the handler returns if it is still set.
	 */
	private XmlSerializable pendingResponse = null;
	private Context context;
	/**
	 * Refreshed from the connection controller at each dispatchMessage start and read by
	 * getInformation and getSourceInformation, so it is null until the first dispatch.
	 */
	private Preference devicePreference;
	/**
	 * Invoked once at the start of runLoop, before the thread waits for permission to sync.
	 */
	private Stoppable stopper;
	/**
	 * Created open, so runLoop passes its single block() unless disallowSync closed the condition
	 * first.
	 */
	private ConditionVariable connectedCondition = new ConditionVariable(true);
	private PreferenceUpgrader preferenceUpgrader;
	
	/**
	 * Only sets up fields; connection, session and subscriptions are created in initialize, which
	 * run() calls on this thread.
	 */
	SynchronizerThread(Context context) {
		super();
		this.context = context;
		this.preferenceUpgrader = new PreferenceUpgrader(context);
		setName("Synchronizer");
		statusNotifier.setConnection(this);
	}

	/**
	 * Updates an existing account or folder through the type's FolderHandler and reports the
	 * resulting name, display name, color and mail back to the desktop.
	 */
	void setFolder(SetFolderRequest setFolderRequest) {
		SetFolderResponse setFolderResponse = new SetFolderResponse();
		pendingResponse = setFolderResponse;
		try {
			setFolderResponse.result = new Result();
			// Account-level items are rejected here; the exception lands in the generic catch and
			// the response carries code 1.
			if(setFolderRequest.folderType == HierarchyLevel.Account) {
				throw new Exception("Attempting to set a folder of type account");
			}
			
			FolderHandler folderHandler = HandlerRegistry.getInstance().getHandler(setFolderRequest.objectType).getAdapter();
			
			// Each optional field is passed as null when the request's contains() reports that
			// name, and as the request's value otherwise; createFolder follows the same rule.
			String name = setFolderRequest.contains("name") ? null : setFolderRequest.name;
			Long color = setFolderRequest.contains("color") ? null : Long.valueOf(setFolderRequest.color);
			String mail = setFolderRequest.contains("mail") ? null : setFolderRequest.mail;
			
			FolderHandler.ItemResult itemResult = folderHandler.createAccount(setFolderRequest.folderType, setFolderRequest.folderId, name, color, mail);
			
			setFolderResponse.folderExtract.name = itemResult.name;
			setFolderResponse.folderExtract.displayName = itemResult.displayName;
			setFolderResponse.folderExtract.color = itemResult.color;
			// The presence flags in the extract mirror those of the handler's result, so the
			// desktop sees which fields were set.
			setFolderResponse.folderExtract.add("color", itemResult.contains("color"));
			setFolderResponse.folderExtract.mail = itemResult.mail;
			setFolderResponse.folderExtract.add("mail", itemResult.contains("mail"));
		}
		catch(ResultException e) {
			TraceLogger.logSyncException(e);
			setFolderResponse.result = e.result;
		}
		catch(Exception e) {
			TraceLogger.errorWithStack(e);
			setFolderResponse.result.code = 1;
		}
	}
	
	/**
	 * Overwrites an existing object whose id comes from the request; unlike createObject it passes
	 * the real id and false as the last argument to createObject.
	 */
	void setObject(SetObjectRequest setObjectRequest) {
		SetObjectResponse setObjectResponse = new SetObjectResponse();
		pendingResponse = setObjectResponse;
		try {
			setObjectResponse.result = new Result();
			ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(setObjectRequest.objectType);
			// Decoding the payload or parsing the id can throw outside the inner try; such
			// failures reach the outer catch and give code 1 without the ResultHolder details.
			XmlSerializable serializedObject = XmlSerializable.deserializeBytes(setObjectRequest.serializedObject);
			long objectId = Long.valueOf(setObjectRequest.objectId);
			
			boolean isSuccess = true;
			ObjectSyncHandler.CreateResult createResult = null;
			// Failures of the handler itself are kept apart so the response can carry the error
			// the handler recorded in ResultHolder, which dispatchMessage resets before each
			// message.
			try {
				createResult = objectSyncHandler.createObject(setObjectRequest.folderType, setObjectRequest.folderId, setObjectRequest.parentId, objectId, serializedObject, false);
			} catch (Exception e) {
				TraceLogger.errorWithException("Impossible to set synchronized object", e);
				isSuccess = false;
			}
			
			if (isSuccess) {
				setObjectResponse.objectExtract.objectId = String.valueOf(createResult.id);
				setObjectResponse.objectExtract.objectName = serializedObject.getShortDescription();
				// In CalendarCompat mode the extract carries a folder name and a checksum taken
				// from startTime; otherwise it carries a digest and criteria.
				if(CalendarCompat.getInstance().enabled) {
					setObjectResponse.objectExtract.folderName = createResult.folderPath;
					setObjectResponse.objectExtract.checksum = createResult.result.startTime;
				}
				else {
					setObjectResponse.objectExtract.digest = createResult.result.data;
					setObjectResponse.objectExtract.criteria = createResult.criteria;
				}
				setObjectResponse.isSaved = createResult.valid;
				
				setObjectResponse.result.code = 0;
			}
			else {
				// buildResult turns a code of 0 into 1 and fills the title and description when
				// the code is not a known one.
				Result result = ResultHolder.getInstance().getResult();
				Result buildResult = buildResult(isSuccess, result);
				
				setObjectResponse.result = buildResult;
			}
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while setting object, type = " + setObjectRequest.objectType + " , id = " + setObjectRequest.objectId, e);
			setObjectResponse.result.code = 1;
		}
	}
	
	/**
	 * Loads and applies the server preferences, then checks each supported object type's account
	 * selection and returns one Result per type.
	 */
	void setPreferences(SetPreferencesRequest setPreferencesRequest) {
		SetPreferencesResponse setPreferencesResponse = new SetPreferencesResponse();
		pendingResponse = setPreferencesResponse;
		try {
			setPreferencesResponse.result = new Result();
			ServerPreference.getInstance().loadSerialized(setPreferencesRequest.serializedPreferences);
			ServerPreference.getInstance().apply();
			
			setPreferencesResponse.resultList = new ArrayList<Result>();
			
			List<ObjectType> objectTypes = ObjectTypeInfo.getObjectTypes();
			for(int i = 0; i < objectTypes.size(); i++) {
				ObjectType objectType = objectTypes.get(i);
				// Unsupported types are skipped, so resultList can hold fewer entries than there
				// are object types.
				if(!HandlerRegistry.getInstance().supportsType(objectType)) {
					continue;
				}
				ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(objectType);

				Result result = new Result();
				result.code = 0;

				// A handler whose cache is disabled reports code 1 without any account check.
				if(!objectSyncHandler.isCacheEnabled()) {
					result.code = 1;
				}
				else {
					try {
						// Passes every synchronized account together with the current one, or null
						// if none is set, so the folder handler can validate the selection.
						ArrayList synchronizedAccountList = AccountIdentity.fromSynchronizedAccounts(objectSyncHandler.getSettings().getAccounts());

						SynchronizedAccount synchronizedAccount = objectSyncHandler.getSettings().getAccount();
						AccountIdentity currentSynchronizedAccount = synchronizedAccount != null ? AccountIdentity.fromSynchronizedAccount(synchronizedAccount) : null;

						FolderHandler folderHandler = objectSyncHandler.getAdapter();
						folderHandler.validateSelection(synchronizedAccountList, currentSynchronizedAccount);
					} catch(Exception e) {
						TraceLogger.errorWithException("Error while treating new preferences", e);
						ResultHolder resultHolder = ResultHolder.getInstance();
						// The holder's result is cloned so that its reset before the next message
						// does not change this entry; a code of 0 is raised to 1 so the failure
						// shows.
						result = (Result)resultHolder.getResult().clone();
						if(result.code == 0) {
							result.code = 1;
						}
					}
				}
				// The type tag lets the desktop match each entry to its object type.
				result.objectType = objectType;

				setPreferencesResponse.resultList.add(result);
			}

			// The overall code is 0 even when entries in resultList report failures; only an error
			// outside the loop sets 1.
			setPreferencesResponse.result.code = 0;
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while treating new preferences", e);
			setPreferencesResponse.result.code = 1;
		}
	}

	/**
	 * Applies a status update from the desktop; it sends no reply because pendingResponse is left
	 * null at the end.
	 */
	void setStatus(SetStatusRequest setStatusRequest) {

		// Runs first, so the locks and listener updates follow the reported sync state before
		// status text or progress change.
		setSynchronizing(setStatusRequest.isSynchronizing);
		
		// Empty or null text leaves the current status message in place.
		if(!StringUtils.isNullOrEmpty(setStatusRequest.text)) {
			statusNotifier.setStatusMessage(setStatusRequest.isSynchronizationEnabled, setStatusRequest.isSynchronizing, setStatusRequest.text);
		}
		
		// A value of -1 in both bounds means no progress update; any other bound sets the
		// progress, with every value truncated to int.
		if(setStatusRequest.minimumRange != -1 || setStatusRequest.maximumRange != -1) {
			statusNotifier.setProgress((int)setStatusRequest.minimumRange, (int)setStatusRequest.maximumRange, (int)setStatusRequest.value);
		}
		
		// When the desktop starts building operations, each Android object handler is flushed.
		if(setStatusRequest.state == SetStatusRequest.OperationState.BUILDING_OPERATIONS) {
			List<ObjectType> objectTypes = ObjectTypeInfo.getObjectTypesFor(DevicePlatform.DEVICE_ANDROID);
			for(int i = 0; i < objectTypes.size(); i++) {
				ObjectType objectType = objectTypes.get(i);
				ObjectSyncHandler objectHandler = HandlerRegistry.getInstance().getHandler(objectType);
				objectHandler.flush();
			}
		}
		
		// Once sync stops, every type's change flag is armed again so its next local change
		// notifies the desktop, and each Android handler is reset.
		if(!setStatusRequest.isSynchronizing) {
			for(int i = 0; i < ObjectTypeInfo.getObjectTypes().size(); i++) {
				// Needs the list filled by initialize; before that, set() would be out of range.
				changedFlags.set(i, Boolean.TRUE);
			}
			List<ObjectType> objectTypes = ObjectTypeInfo.getObjectTypesFor(DevicePlatform.DEVICE_ANDROID);
			for(int i = 0; i < objectTypes.size(); i++) {
				ObjectType objectType = objectTypes.get(i);
				ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(objectType);
				objectSyncHandler.reset();
			}
		}
		
		pendingResponse = null;
	}
	
	/**
	 * Runs for the life of the thread: each outer pass waits for one authorized connection,
	 * dispatches messages until the link fails, and then tears the session down.
	 */
	void runLoop() throws Exception {
		// Reads the field once, so the null check and the call use the same object.
		Stoppable stopper = this.stopper;
		if(stopper != null) {
			stopper.stop();
		}

		// Waits only once, before the first connection; later reconnections do not check the
		// condition again.
		connectedCondition.block();
		
		while(true)
		{
			// Returns once a connection is accepted; the log line below records it as authorized.
			connectionManager.connectLoop();

			TraceLogger.info("First connection authorized");
			
			try
			{
				// Outside CalendarCompat mode, account and calendar details are logged at each
				// connection, and a failure there is logged without stopping the loop.
				if (!CalendarCompat.getInstance().enabled)
				{
					SyncAccountBase.logAccountsInfo();
					HandlerRegistry.getInstance().getHandler(ObjectType.CONTACT_OBJECT_TYPE).getAdapter().getController().logAuthorityAccounts();
					HandlerRegistry.getInstance().getHandler(ObjectType.APPOINTMENT_OBJECT_TYPE).getAdapter().getController().logAuthorityAccounts();
					CalendarManager.dumpAllCalendars();
				}
			}
			catch(Exception e)
			{
				TraceLogger.errorWithException("An exception occurred while dumping synchronizedAccounts and calendars", e);
			}
			
			// dispatchMessage loops internally and returns only by throwing; after an error that
			// is not a link failure, this loop calls it again, which also refreshes the preference
			// and creates a new request lock.
			while(true) {
				
				try {
			
					dispatchMessage();
					
				}
				catch(Exception e) {

					// A failed channel or a lost connection ends this session; any other exception
					// is only logged.
					if(messageChannel.hasFailed() || !messageChannel.getManager().isConnected()) {
						TraceLogger.error("Communication failed = " + messageChannel.hasFailed() + ", is connected = " + messageChannel.getManager().isConnected());
						TraceLogger.errorWithException("Communication error while dispatching message", e);
						
						break;
					}
					
					TraceLogger.errorWithException("An error occurred while dispatching message", e);
				}
				// Checked again after a logged error, because the channel can be marked failed
				// without the exception being a communication error.
				if(messageChannel.hasFailed()) {
					break;
				}
				
			}
			
			// Clears the sync request and the sync state before disconnecting, so the locks are
			// released even when disconnectClient throws.
			messageChannel.getManager().setSyncRequested(false);
			setSynchronizing(false);
			
			try {
				// A disconnect failure is logged and the outer loop still goes back to wait for
				// the next connection.
				connectionManager.disconnectClient();
			}
			catch(Exception e) {
				TraceLogger.errorWithException("Error while disconnecting before waiting for connection", e);
			}
			
			TraceLogger.info("Connection with the server ended");
		}
	}

	/**
	 * Acts only on a change of state: false to true starts the session and true to false ends it,
	 * while repeating the current value just refreshes the flags in the finally block.
	 */
	void setSynchronizing(boolean isSync) {
		
		try
		{
			if(isSync && !connected) {
				// Time zone data is set up before any handler work of the new session.
				SyncDate.initZones();
				
				try {
					// The foreground service is used only from API 26; if it fails to start, the
					// locks are still taken.
					if(Build.VERSION.SDK_INT >= 26) {
						SynchronizationForegroundService.startService();
					}
				}
				catch(Exception e) {
					TraceLogger.errorWithException("Cannot start synchronization foreground service", e);
				}
				synchronizationWakeLock.acquire();
				wifiLock.acquire();

				// Listeners hear about the start before each handler's session is closed.
				Iterator it = syncStateListeners.iterator();
				while(it.hasNext()) {
					BooleanListener listener = (BooleanListener)it.next();
					listener.onChanged(true);
				}
				
				List<ObjectType> objectTypes = ObjectTypeInfo.getObjectTypesFor(DevicePlatform.DEVICE_ANDROID);
				for(int i = 0; i < objectTypes.size(); i++) {
					ObjectType objectType = objectTypes.get(i);
					ObjectSyncHandler account = HandlerRegistry.getInstance().getHandler(objectType);
					// A failure in one handler only logs a warning, so the remaining handlers are
					// still called.
					try {
						account.closeSession();
					}
					catch(Exception e) {
						TraceLogger.warning("An error occurred while notifying synchronization start to object handler");
					}
				}
			}
			else if(!isSync && connected) {
				// The release sits in finally, so a listener that throws cannot leave the Wi-Fi
				// and wake locks held; its exception propagates afterwards.
				try {
					Iterator it = syncStateListeners.iterator();
					while(it.hasNext()) {
						BooleanListener listener = (BooleanListener)it.next();
						listener.onChanged(false);
					}
					
				}
				finally
				{
					try {
						if(Build.VERSION.SDK_INT >= 26) {
							SynchronizationForegroundService.stopService();
						}
					}
					catch(Exception e) {
						TraceLogger.errorWithException("Cannot stop synchronization foreground service", e);
					}
					wifiLock.release();
					synchronizationWakeLock.release();
				}

			}
		} finally {
			// Set in finally, so connected takes the requested value even when a step above
			// throws.
			connected = isSync;

			List<ObjectType> objectTypes = ObjectTypeInfo.getObjectTypesFor(DevicePlatform.DEVICE_ANDROID);
			for(int i = 0; i < objectTypes.size(); i++) {
				ObjectType objectType = objectTypes.get(i);
				ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(objectType);
				// Each Android handler's adapter receives the new sync value through setCancelled.
				objectSyncHandler.getAdapter().setCancelled(isSync);
			}
		}
	}

	/**
	 * Asks the desktop to synchronize by sending a SynchronizeRequest on the Notification channel
	 * from an AsyncTask, so the caller's thread does no network work.
	 */
	void synchronize(boolean mustStart) {
		class SynchronizeTask extends AsyncTask<Boolean, Void, Void>	{
			
			@Override
			protected Void doInBackground(Boolean... arg) {
				// arg[0] is the mustStart value passed to execute below.
				boolean mustStartValue = arg[0];
				
				try {
						
					// Nothing is sent while disconnected and the request is not queued; send
					// errors are only logged.
					if(SynchronizerThread.this.messageChannel.getManager().isConnected()) {
						SynchronizeRequest synchronizeRequest = new SynchronizeRequest();
						synchronizeRequest.mustStart = mustStartValue;
						
						try {
							SynchronizerThread.this.messageChannel.sendSerialized(ConnectionKind.Notification, synchronizeRequest);
						}
						catch(Exception e) {
							TraceLogger.errorWithException("An error occurred while sending synchronize request message", e);
						}
					}

				}
				catch(Exception e) {
					TraceLogger.errorWithException("An error occurred while executing SynchronizeTask", e);
				}
				
				return null;
			}
		}
		new SynchronizeTask().execute(mustStart);
	}

	/**
	 * Opens the condition that runLoop blocks on before its first connection.
	 */
	void allowSync() {
		connectedCondition.open();
	}

	/**
	 * Closes the condition, which delays runLoop only if it has not yet passed its block() call.
	 */
	void disallowSync() {
		connectedCondition.close();
	}

	/**
	 * Matches by equals, as addSyncStateListener uses contains() to avoid duplicates.
	 */
	void removeSyncStateListener(BooleanListener listener) {
		syncStateListeners.remove(listener);
	}

	/**
	 * Only the first change of each type since its flag was last armed goes on; for example two
	 * contact edits in a row send one notification, and the second returns here until setStatus
	 * re-arms the flags.
	 */
	@Override
	public void onSyncResult(NotificationType notificationKind, SentinelLong changedItem, ObjectType objectType) {
		if(!changedFlags.get(objectType.ordinal())) {
			return;
		}
		// The flag is cleared before anything can fail, so if the handler throws or the link is
		// down, nothing more is sent for this type until the flags are re-armed.
		changedFlags.set(objectType.ordinal(), Boolean.FALSE);

		ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(objectType);
		FolderHandler folderHandler = objectSyncHandler.getAdapter();
		// This is the synchronizer package's ResultHolder, not the app.sync.core one imported
		// above; its default fields are what NONE and GLOBAL notifications send.
		com.lanreto.birdiesync.synchronizer.ResultHolder changeStamp = new com.lanreto.birdiesync.synchronizer.ResultHolder();

		// NONE and GLOBAL are sent with an empty change summary. Only the other kinds are described
		// by the handler, and a failure there drops the notification.
		if(notificationKind != NotificationType.NOTIFICATION_NONE && notificationKind != NotificationType.NOTIFICATION_GLOBAL) {
			try {
				changeStamp = objectSyncHandler.handleNotification(notificationKind, changedItem, objectType);
			}
			catch(Exception e) {
				TraceLogger.error("Could not find object handler associated to object type = " + objectType.ordinal());
				return;
			}
		}

		// The notification is built on the calling thread and sent from an AsyncTask; while
		// disconnected the change is only logged.
		if(messageChannel.getManager().isConnected()) {
			ObjectChangeNotification notification = new ObjectChangeNotification();
			notification.notificationType = notificationKind;
			notification.objectId = String.valueOf(changedItem.value);
			notification.folderType = folderHandler.getCurrentType();
			// The folder id is always sent empty; only the folder type from the adapter's current
			// selection is filled.
			notification.folderId = "";
			notification.objectType = objectType;
			notification.checksum = changeStamp.startTime;
			notification.digest = changeStamp.data;

			// Local task class so the send runs off the calling thread; its log line runs even
			// when the send itself failed.
			class ObjectChangeTask extends AsyncTask<ObjectChangeNotification, Void, Void> {

				@Override
				protected Void doInBackground(ObjectChangeNotification... notifications) {
					try {
						ObjectChangeNotification changeNotification = notifications[0];
						try {
							SynchronizerThread.this.messageChannel.sendSerialized(ConnectionKind.Notification, changeNotification);
						}
						catch(Exception e) {
							TraceLogger.errorWithException("An error occurred while sending object change notification message", e);
						}
						TraceLogger.info("Notification sent object type = " + changeNotification.objectType.ordinal() + ", folder type = " + changeNotification.folderType.ordinal());
					}
					catch(Exception e) {
						TraceLogger.errorWithException("An error occurred while executing SynchronizeTask", e);
					}
					return null;
				}
			}
			new ObjectChangeTask().execute(notification);
		}
		else {
			TraceLogger.info("Notification while disconnected");
		}
	}
	
	@Override
	public void onStateChanged()
	{
	}

	/**
	 * Receives Operation-channel messages in an endless loop and hands each to its handler; it
	 * leaves only through an exception, which runLoop inspects.
	 */
	void dispatchMessage() throws Exception {
		
		Message rawMessage;
		SyncState state = null;
		
		// The session's sync flag is cleared each time dispatching starts or restarts after an
		// error.
		requestProcessor.clearSyncFlag();
		
		// Wake and wifi locks are created by the first call and kept, so a lock taken before a
		// dispatch error is the one released later. setSynchronizing(true) must not run before the
		// first dispatchMessage.
		devicePreference = connectionManager.getPreference();
		
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		if (wifiLock == null) {
			// SCREEN_DIM_WAKE_LOCK keeps the CPU running with a dim screen; the USB lock covers
			// the whole dispatch when the desktop is connected by cable.
			usbWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "USB");

			synchronizationWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Synchronization");
		
			WifiManager wm = (WifiManager)AndroidHelper.getContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Synchronization");
		}
		
		PowerManager.WakeLock requestLock;
		
		// A fresh lock per dispatchMessage call, acquired and released around each message so the
		// device stays awake only while a message is handled.
		requestLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Request treatment");
		
		// On other connection types the USB lock is created but never held, so the check in the
		// final finally block skips it.
		if(connectionManager.getReachabilityType() == SynchronizerBase.ConnectionType.USB) {
			usbWakeLock.acquire();
		}

		try
		{
			while(true)	{
				
				ResultHolder resultHolder = ResultHolder.getInstance();
				// Resetting per message keeps an error from one message out of the buildResult
				// call of the next.
				resultHolder.reset();
				
				byte[] response = null;
	
				// Cleared before receiving, so handlers that send their own reply, and setStatus,
				// cause no second send at the end.
				pendingResponse = null;
				MessageType frameType;
				// Blocks outside the request lock, so idle waiting does not keep the device awake.
				rawMessage = messageChannel.receive(ConnectionKind.Operation);
				
				try {
					requestLock.acquire();
					
					frameType = rawMessage.header.type;
		
					if(frameType == MessageType.MESSAGE_TYPE_SERIALIZED) {
		
						XmlSerializable serializedMessage = rawMessage.deserialized;
		
						// Routing uses the simple class name; an unmatched name falls to the error
						// branch below.
						if(serializedMessage.getClass().getSimpleName().equals("GetInformationRequest")) {
							getInformation((GetInformationRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetSourceInformationRequest")) {
							getSourceInformation((GetSourceInformationRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetTimeZoneRequest")) {
							getTimeZone((GetTimeZoneRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("SetPreferencesRequest")) {
							setPreferences((SetPreferencesRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("SetStatusRequest")) {
							setStatus((SetStatusRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("SetConfigurationRequest")) {
							setConfiguration((SetConfigurationRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetAllFolderExtractsRequest")) {
							getAllFolderExtracts((GetAllFolderExtractsRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("CreateFolderRequest")) {
							createFolder((CreateFolderRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("SetFolderRequest")) {
							setFolder((SetFolderRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetAllObjectExtractsRequest")) {
							getAllObjectExtracts((GetAllObjectExtractsRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetAllObjectIdsRequest")) {
							getAllObjectIds((GetAllObjectIdsRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetObjectRequest")) {
							getObject((GetObjectRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("CreateObjectRequest")) {
							createObject((CreateObjectRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("SetObjectRequest")) {
							setObject((SetObjectRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("DeleteObjectRequest")) {
							deleteObject((DeleteObjectRequest)serializedMessage);
						}
						else if(serializedMessage.getClass().getSimpleName().equals("GetFileRequest")) {
							getFile((GetFileRequest)serializedMessage);
						}
						else {
							// The desktop waits for an answer: it gets an error result.
							Result error = new Result();
							error.code = 1;
							messageChannel.sendSerialized(ConnectionKind.Operation, error);
							// The exception reaches runLoop, which logs it and calls
							// dispatchMessage again unless the channel has failed.
							throw new Exception("Unrecognized message = " + serializedMessage.getClass().getSimpleName());
						}
					}
					else if(frameType == MessageType.MESSAGE_TYPE_RAW) {
	
						// The header's type is an index into RawMessageType.values(); an
						// out-of-range value throws, and that exception reaches runLoop.
						RawMessageHeader header = RawMessageHeader.parseHeader(rawMessage.payload);
		
						RawMessageType messageType = RawMessageType.values()[header.type];
	
						MessageEnvelope messageEnvelope;
						
						// Assigned inside the condition so the GET_INFORMATION branch can pass the
						// same constant to the session.
						RawMessageType messageType3 = null;
						InformationResponse informationResponse;
		
						// Source version exchange: it may warn the user, sets the session clock
						// from the message timestamp and replies with buildVersionInfo.
						if(messageType == RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION) {
			
							SourceVersionMessage sourceVersionMessage = SourceVersionMessage.parse(rawMessage.payload);

							if(statusNotifier.isReady()) {

								if(Build.VERSION.SDK_INT >= 26 && connectionManager.getReachabilityType() == SynchronizerBase.ConnectionType.USB && sourceVersionMessage.payload.compareToString("3.2.2.0") < 0) {
									statusNotifier.showNotification(DialogChannel.Default, AndroidHelper.getContext().getString(R.string.serverDoesNotSupportAndroid8Title), String.format(AndroidHelper.getContext().getString(R.string.serverDoesNotSupportAndroid8Message), sourceVersionMessage.payload), "doNotDisplayAgainServerDoesNotSupportAndroid8", false);
								}
							}
							
							requestProcessor.setClock(sourceVersionMessage.timestamp);
			
							ProtocolMessage protocolMessage = buildVersionInfo();
							messageChannel.sendRaw(ConnectionKind.Operation, protocolMessage.serialize());
						}
						else if(messageType == (messageType3 = RawMessageType.RAW_MESSAGE_TYPE_GET_INFORMATION)) {
			
							// The information payload arrives as a second raw read after the
							// header frame.
							byte[] bytes = messageChannel.receiveRaw(ConnectionKind.Operation);
							
							try {
								response = requestProcessor.handleMessage(messageType3, bytes, null);
								state = requestProcessor.getState();
							}
							catch(Exception e) {
								// On failure the state is still read from the session and sent,
								// and response stays null.
								TraceLogger.error("Impossible to manage 2");
								state = requestProcessor.getState();
							}
							
							// The state ordinal is always sent; the response bytes follow only
							// when the state is RA.
							messageChannel.sendInt(ConnectionKind.Operation, state.ordinal());

							if(state == SyncState.RA) {
								messageChannel.sendRaw(ConnectionKind.Operation, response);
							}
							
						}
						else if(messageType == RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION) {
							
							// A registration payload goes to the session as a GET_INFORMATION
							// message, its returned bytes are dropped, and only the resulting
							// state is sent back inside an InformationResponse.
							SetRegistrationMessage setRegistrationMessage = SetRegistrationMessage.parse(rawMessage.payload);
							
							try {
								requestProcessor.handleMessage(RawMessageType.RAW_MESSAGE_TYPE_GET_INFORMATION, setRegistrationMessage.payload, null);
								state = requestProcessor.getState();
							}
							catch(Exception e) {
								TraceLogger.error("Impossible to manage 5");
								state = requestProcessor.getState();
							}
							
							informationResponse = new InformationResponse();
							informationResponse.state = state;
							
							messageChannel.sendRaw(ConnectionKind.Operation, informationResponse.serialize());
						}
						else {
							// Any raw type other than GET_ADDITIONAL_INFORMATION is rejected here
							// without a reply.
							if(messageType != RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION) {
								TraceLogger.error("Unexpected raw message, type = " + header.type);
								throw new Exception("Unexpected raw message, type = " + header.type);
							}
			
							// Filled by the session during handleMessage and sent back as the
							// envelope timestamp outside CalendarCompat mode.
							SyncDate dateResp = new SyncDate();
							
							try
							{
								response = requestProcessor.handleMessage(RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION, null, dateResp);
								state = requestProcessor.getState();
							}
							catch(Exception e) {
								TraceLogger.error("Impossible to manage 4");
								state = requestProcessor.getState();
							}
							
							// CalendarCompat mode sends the state ordinal and then the response
							// only for state RT; the other mode packs state, timestamp and
							// response into a single envelope.
							if(CalendarCompat.getInstance().enabled) {
								messageChannel.sendInt(ConnectionKind.Operation, state.ordinal());

								if(state == SyncState.RT) {
									messageChannel.sendRaw(ConnectionKind.Operation, response);
								}
							}
							else {
								messageEnvelope = new MessageEnvelope();
								messageEnvelope.type = state;
								messageEnvelope.timestamp = dateResp;
								messageEnvelope.payload = response;
								
								messageChannel.sendRaw(ConnectionKind.Operation, messageEnvelope.serialize());
							}
						}
					}
					else {
						throw new Exception("Unrecognized message type " + rawMessage.header.type);
					}
		
					// Sends the reply stored by a serialized handler; raw branches reply directly
					// and leave this null.
					if(pendingResponse != null) {
							
						messageChannel.sendSerialized(ConnectionKind.Operation, pendingResponse);
					}
				}
				finally {
					// Released per message even when handling throws, so one bad message cannot
					// leave the request lock held.
					requestLock.release();
				}
			}
		}
		finally {
			
			// Runs when dispatchMessage exits through an exception, so the USB lock is taken again
			// at the next call only while the link is still USB.
			if(usbWakeLock.isHeld()) {
				usbWakeLock.release();
			}
		}
	}

	ConnectionController getConnectionManager()
	{
		return connectionManager;
	}

	StatusNotifier getStatusNotifier() {
		return statusNotifier;
	}

	PreferenceUpgrader getPreferenceUpgrader() {
		return preferenceUpgrader;
	}

	/**
	 * The order matters: the serializer registry and preference upgrade come before any decoding
	 * or account work, the notifier thread is started before its Handler is used, and the session
	 * handler is set only after connectionManager.initialize supplies the session.
	 */
	void initialize(SyncStateBase startContext) throws Exception {
		// Registers the serializers that every XmlSerializable decoding in the handlers depends
		// on.
		XmlSerializable.setRegistry(serializerRegistry);
		
		preferenceUpgrader.upgrade();
		
		SyncAccountBase.logAccountsInfo();
		
		if(SyncAccountBase.hasApplicationAccount())
		{
			TraceLogger.info("BirdieSync account present");	
		}
		else
		{
			TraceLogger.info("BirdieSync account not present");
		}
		
		SyncAccountBase.ensureAccount();
		
		connectionManager = new ConnectionController(statusNotifier);
		
		messageChannel = new ConnectionFacade();

		notifierThread = new NotifierThread();
		// Must be running before getHandler is called below.
		notifierThread.start();

		requestProcessor = new SyncSession();

		requestProcessor.initialize();
		
		ObjectTypeInfo.initialize();
		
		// One TRUE per known type, sized after ObjectTypeInfo.initialize; onSyncResult and
		// setStatus index this list by ordinal.
		for(int i = 0; i < ObjectTypeInfo.getObjectTypes().size(); i++) {
			changedFlags.add(Boolean.TRUE);
		}
		
		connectionManager.initialize();
		
		// The controller's session becomes the channel's manager, which runLoop and the handlers
		// query for connection state.
		messageChannel.setManager(connectionManager.getSession());
		
		messageChannel.getManager().setHandler(notifierThread.getHandler());
		
		// Callbacks from the stores are posted to the notifier thread and reported to this object
		// through onSyncResult.
		subscribeNotifications(notifierThread.getHandler());
		subscribeToAll();

		SyncSettingsTabs.registerListener(this);
	}

	/**
	 * Marks the contact handler authorized and registers its store observers; getAllFolderExtracts
	 * does the same on demand for a handler not yet initialized.
	 */
	void subscribeContacts() {
		ObjectSyncHandler contactHandler = HandlerRegistry.getInstance().getHandler(ObjectType.CONTACT_OBJECT_TYPE);
		contactHandler.onAuthorized();
		contactHandler.getStore().registerObservers(null);
	}
	
	void subscribeAppointments() {
		ObjectSyncHandler eventHandler = HandlerRegistry.getInstance().getHandler(ObjectType.APPOINTMENT_OBJECT_TYPE);
		eventHandler.onAuthorized();
		eventHandler.getStore().registerObservers(null);
	}
	
	/**
	 * Finishes the contact handler and wires its store to the notifier thread and this listener;
	 * appointments are wired the same way only when isSdkProductLegacy is true.
	 */
	void subscribeNotifications(Handler handler) {
		ObjectSyncHandler contactHandler = HandlerRegistry.getInstance().getHandler(ObjectType.CONTACT_OBJECT_TYPE);
		contactHandler.finish();
		contactHandler.getStore().setHandler(notifierThread.getHandler());
		contactHandler.getStore().setListener(this);

		if(AndroidHelper.isSdkProductLegacy()) {
			ObjectSyncHandler eventHandler = HandlerRegistry.getInstance().getHandler(ObjectType.APPOINTMENT_OBJECT_TYPE);
			eventHandler.finish();
			eventHandler.getStore().setHandler(notifierThread.getHandler());
			eventHandler.getStore().setListener(this);
		}
		else {
			TraceLogger.info("Emulator mode");
		}
	}

	/**
	 * Each subscription happens only when its permission check passes; calendar events are also
	 * skipped when isSdkProductLegacy is false, with a warning logged in each case.
	 */
	void subscribeToAll() {
		
		if(ContactProviderSynchronizer.hasContactPermissions()) {
			subscribeContacts();
		}
		else {
			TraceLogger.warning("Cannot find stock account and subscribe to contact notification: contact access is not authorized");
		}
	
		if(AndroidHelper.isSdkProductLegacy()) {
			
			if(CalendarProviderSynchronizer.checkPermissions()) {
				subscribeAppointments();
			}
			else {
				TraceLogger.warning("Cannot subscribe to event notification: calendar access is not authorized");
			}
		}
		else {
			TraceLogger.warning("Calendar is not available");
		}
	}

	/**
	 * On success it returns a new Result with code 0 and ignores the argument. On failure a code
	 * of 0 is replaced by a new Result with code 1, for example a handler that threw without
	 * recording an error; a nonzero result is returned as the same object, with title and
	 * description filled when its code is not known.
	 */
	Result buildResult(boolean isSuccess, Result result) {
		
		Result buildResult = new Result();
		if(!isSuccess) {
			if(result.code == 0) {
				buildResult.code = 1;
				result = buildResult;
			}
			if(!result.isKnownCode()) {
				result.title = ResultMessages.describeShortResult(result);
				result.description = ResultMessages.describeResult(result);
			}
			buildResult = result;
		}
		else {
			buildResult.code = 0;
		}
		return buildResult;
	}

	/**
	 * Called at the start of runLoop, before the thread waits for sync to be allowed.
	 */
	interface Stoppable {
		void stop();
	}
	
	/**
	 * Takes effect only if set before run() reaches runLoop.
	 */
	void setStopper(Stoppable stopper) {
		this.stopper = stopper;
	}

	/**
	 * Duplicates are ignored, so a listener is told about each start or stop once.
	 */
	void addSyncStateListener(BooleanListener listener) {
		if(!syncStateListeners.contains(listener)) {
			syncStateListeners.add(listener);
		}
	}

	/**
	 * Creates a folder under the requested parent and returns the new folder's id, display name,
	 * type and optional color and mail.
	 */
	void createFolder(CreateFolderRequest createFolderMessage) {
		CreateFolderResponse createFolderResponse = new CreateFolderResponse();
		pendingResponse = createFolderResponse;
		try {
			createFolderResponse.result = new Result();
			
			FolderHandler folderHandler = HandlerRegistry.getInstance().getHandler(createFolderMessage.objectType).getAdapter();
			
			Long color = createFolderMessage.contains("color") ? null : Long.valueOf(createFolderMessage.color);
			String mail = createFolderMessage.contains("mail") ? null : createFolderMessage.mail;
			
			FolderHandler.ItemDetail folder = folderHandler.createFolder(createFolderMessage.folderType, createFolderMessage.parentId, createFolderMessage.name, color, mail);
			createFolderResponse.folderExtract.folderId = folder.folderId;
			// The name comes from the request, while the display name comes from the handler's
			// result.
			createFolderResponse.folderExtract.name = createFolderMessage.name;
			createFolderResponse.folderExtract.displayName = folder.displayName;
			createFolderResponse.folderExtract.color = folder.color;
			createFolderResponse.folderExtract.add("color", folder.contains("color"));
			createFolderResponse.folderExtract.mail = folder.mail;
			createFolderResponse.folderExtract.add("mail", folder.contains("mail"));
			createFolderResponse.folderExtract.type = folder.type;
		}
		catch(ResultException e) {
			TraceLogger.logSyncException(e);
			createFolderResponse.result = e.result;
		}
		catch(Exception e) {
			TraceLogger.errorWithStack(e);
			createFolderResponse.result.code = 1;
		}
	}

	/**
	 * Creates a new object: -1 as the id and true as the last argument mark it as new, unlike
	 * setObject; the rest follows setObject.
	 */
	void createObject(CreateObjectRequest createObjectMessage) {
		CreateObjectResponse createObjectResponse = new CreateObjectResponse();
		pendingResponse = createObjectResponse;

		try {
			createObjectResponse.result = new Result();

			ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(createObjectMessage.objectType);

			// A decoding failure reaches the outer catch and gives code 1 without the ResultHolder
			// details.
			XmlSerializable serializedObject = XmlSerializable.deserializeBytes(createObjectMessage.serializedObject);

			boolean isSuccess = true;
			ObjectSyncHandler.CreateResult createResult = null;

			try {
				createResult = objectSyncHandler.createObject(createObjectMessage.folderType, createObjectMessage.folderId, createObjectMessage.parentId, -1L, serializedObject, true);
			} catch(Exception e) {
				TraceLogger.errorWithException("Impossible to create synchronized object", e);
				
				isSuccess = false;
			}

			if (isSuccess)
			{
				createObjectResponse.objectExtract.objectId = String.valueOf(createResult.id);
				createObjectResponse.objectExtract.objectName = serializedObject.getShortDescription();
				if(CalendarCompat.getInstance().enabled) {
					createObjectResponse.objectExtract.folderName = createResult.folderPath;
					createObjectResponse.objectExtract.checksum = createResult.result.startTime;
				}
				else {
					createObjectResponse.objectExtract.digest = createResult.result.data;
					createObjectResponse.objectExtract.criteria = createResult.criteria;
				}

				createObjectResponse.isSaved = createResult.valid;

				createObjectResponse.result.code = 0;
			}
			else {
				TraceLogger.error("Impossible to create synchronized object");
				
				// The handler's recorded error, reset by dispatchMessage before this message,
				// becomes the response result.
				Result result = ResultHolder.getInstance().getResult();
				Result buildResult = buildResult(isSuccess, result);

				createObjectResponse.result = buildResult;
			}
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while creating object, type = " + createObjectMessage.objectType, e);
			createObjectResponse.result.code = 1;
		}
	}

	/**
	 * Deletes one object by id; the result always comes from buildResult, code 0 on success and
	 * the handler's recorded error on failure.
	 */
	void deleteObject(DeleteObjectRequest deleteObjectMessage) {
		DeleteObjectResponse deleteObjectResponse = new DeleteObjectResponse();
		pendingResponse = deleteObjectResponse;
		try {
			deleteObjectResponse.result = new Result();

			boolean isSuccess = true;
			ObjectSyncHandler objectSyncHandler = HandlerRegistry.getInstance().getHandler(deleteObjectMessage.objectType);
			// A non-numeric id throws here and the outer catch sets code 1.
			long objectId = Long.valueOf(deleteObjectMessage.objectId);

			try {
				objectSyncHandler.deleteObject(objectId);
			}
			catch(Exception e) {
				TraceLogger.errorWithException("Impossible to delete synchronized object", e);
				
				isSuccess = false;
			}

			Result result = ResultHolder.getInstance().getResult();
			Result buildResult = buildResult(isSuccess, result);

			deleteObjectResponse.result = buildResult;
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while deleting object, type = " + deleteObjectMessage.objectType + " , id = " + deleteObjectMessage.objectId, e);
			deleteObjectResponse.result.code = 1;
		}
	}

	/**
	 * Lists folders at the requested level for one object type, optionally with item counts; a
	 * disabled handler gets code 4002 with readable messages and no extracts.
	 */
	void getAllFolderExtracts(GetAllFolderExtractsRequest getAllFolderExtractsMessage) {
		GetAllFolderExtractsResponse getAllFolderExtractsResponse = new GetAllFolderExtractsResponse();
		pendingResponse = getAllFolderExtractsResponse;
		try {
			getAllFolderExtractsResponse.result = new Result();
			ObjectSyncHandler ObjectSyncHandler = HandlerRegistry.getInstance().getHandler(getAllFolderExtractsMessage.objectType);
			FolderHandler folderHandler = ObjectSyncHandler.getAdapter();
			if (!folderHandler.isEnabled()) {
				getAllFolderExtractsResponse.result.objectType = getAllFolderExtractsMessage.objectType;
				getAllFolderExtractsResponse.result.code = 4002;

				getAllFolderExtractsResponse.result.title = ResultMessages.describeShortResult(getAllFolderExtractsResponse.result);
				getAllFolderExtractsResponse.result.description = ResultMessages.describeResult(getAllFolderExtractsResponse.result);
			} else {

				// A handler not yet initialized is authorized and its store observers registered,
				// as subscribeContacts does, before any account refresh.
				if(!ObjectSyncHandler.isInitialized()) {
					
					ObjectSyncHandler.onAuthorized();
					ObjectSyncHandler.getStore().registerObservers(null);
				}
				
				// Accounts are refreshed on every listing so the extracts reflect the device's
				// current accounts.
				folderHandler.getController().refreshAccounts();

				// The folder cache is cleared only for a Source listing that asks for counts.
				if(getAllFolderExtractsMessage.folderType == HierarchyLevel.Source && getAllFolderExtractsMessage.countItems) {
					
					folderHandler.clearCache();
				}

				// Source level yields one blank extract standing for the whole source.
				if(getAllFolderExtractsMessage.folderType == HierarchyLevel.Source) {
					TraceLogger.info("Listing whole source");
					FolderExtract folderExtract = new FolderExtract();
					getAllFolderExtractsResponse.folderExtracts.add(folderExtract);
				}
				else if(getAllFolderExtractsMessage.folderType == HierarchyLevel.Account) {
					TraceLogger.info("Listing " + ObjectTypeInfo.getFolderNameOf(getAllFolderExtractsMessage.objectType) + " synchronizedAccounts");
	
					Collection<AccountIdentity> selectableAccounts = folderHandler.getAccounts();
	
					Iterator<AccountIdentity> it = selectableAccounts.iterator();
					while(it.hasNext()) {
						AccountIdentity accountIdentity = it.next();

						FolderExtract folderExtract = new FolderExtract();

						fillAccountExtract(folderHandler, accountIdentity, folderExtract);
	
						getAllFolderExtractsResponse.folderExtracts.add(folderExtract);
					}
					
				}
				else if(getAllFolderExtractsMessage.folderType == HierarchyLevel.Folder) {
					TraceLogger.info("Listing " + ObjectTypeInfo.getShortNameOf(getAllFolderExtractsMessage.objectType));

					Collection<SyncRecord> folders = folderHandler.getFolders();
	
					Iterator<SyncRecord> it = folders.iterator();
					while(it.hasNext()) {
						SyncRecord folderRecord = it.next();
	
						FolderExtract folderExtract = new FolderExtract();

						fillFolderExtract(folderHandler, folderRecord, folderExtract);

						getAllFolderExtractsResponse.folderExtracts.add(folderExtract);
					}
				}
				else if(getAllFolderExtractsMessage.folderType == HierarchyLevel.Group)	{

					// Group level lists one placeholder per selectable account first, then the
					// real groups; for example 2 accounts and 3 groups give 5 extracts, the first
					// two with a null folderId.
					TraceLogger.info("Listing " + ObjectTypeInfo.getFolderNameOf(getAllFolderExtractsMessage.objectType) + " groups");
					Collection<AccountRecord> groups = folderHandler.getAccountList();
	
					// Groups are copied into a list before the accounts are read.
					List<AccountRecord> list = new ArrayList<AccountRecord>(groups);
					
					Collection<AccountIdentity> selectableAccounts = folderHandler.getAccounts();
					Iterator<AccountIdentity> it = selectableAccounts.iterator();
					while(it.hasNext()) {
						AccountIdentity accountIdentity = it.next();

						FolderExtract folderExtract = new FolderExtract();
						
						AccountRecord accountRecord = new AccountRecord();
						// The id -1 makes fillGroupExtract send a null folderId for these
						// account-level placeholders.
						accountRecord.id = -1L;
						accountRecord.account = accountIdentity;
						
						fillGroupExtract(folderHandler, accountRecord, folderExtract);
	
						getAllFolderExtractsResponse.folderExtracts.add(folderExtract);
					}

					Iterator<AccountRecord> accountIterator = list.iterator();
					while(accountIterator.hasNext()) {
						AccountRecord accountRecord = accountIterator.next();
	
						FolderExtract folderExtract = new FolderExtract();

						fillGroupExtract(folderHandler, accountRecord, folderExtract);
	
						getAllFolderExtractsResponse.folderExtracts.add(folderExtract);
					}
				}
				
				// Each extract is counted with its own folderId and parentId at the requested
				// level; a folder type matched by none of the branches above leaves the list
				// empty.
				if(getAllFolderExtractsMessage.countItems) {

					Iterator<XmlSerializable> it = (Iterator<XmlSerializable>) getAllFolderExtractsResponse.folderExtracts.iterator();
					while(it.hasNext()) {
						FolderExtract folderExtract = (FolderExtract)it.next();
						
						int itemCount = folderHandler.countKnown(getAllFolderExtractsMessage.folderType, folderExtract.folderId, folderExtract.parentId);
						folderExtract.itemCount = itemCount;
					}
				}
			}
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while getting folders, object type = " + getAllFolderExtractsMessage.objectType + " , folder type = " + getAllFolderExtractsMessage.folderType, e);
			getAllFolderExtractsResponse.result.code = 1;
		}
	}

	/**
	 * Sends its own reply instead of using pendingResponse, because the handler must commit after
	 * the send; commit runs in finally even when the send throws.
	 */
	void getAllObjectExtracts(GetAllObjectExtractsRequest getAllObjectExtractsMessage) throws Exception {
		GetAllObjectExtractsResponse response = new GetAllObjectExtractsResponse();
		
		ObjectSyncHandler objectSyncHandler = null;
		try {
			boolean isSuccess = true;
			response.result = new Result();

			objectSyncHandler = HandlerRegistry.getInstance().getHandler(getAllObjectExtractsMessage.objectType);

			int length = 0;
			try
			{
				TraceLogger.info("Time zone: " + TimeZone.getDefault().getDisplayName(Locale.ENGLISH) + " (offset = " + DeviceUtils.getTimeZoneOffsetMinutes() + ")");
				TraceLogger.info("Listing " + ObjectTypeInfo.getNameOf(objectSyncHandler.getObjectType()));
				// The returned count is exactly how many times nextItem is called below.
				length = objectSyncHandler.syncFolder(getAllObjectExtractsMessage.folderType, getAllObjectExtractsMessage.folderId, getAllObjectExtractsMessage.parentId, false, true);
				TraceLogger.info("End of listing " + ObjectTypeInfo.getNameOf(objectSyncHandler.getObjectType()));
			}
			catch(Exception e) {
				TraceLogger.errorWithException("Impossible to get all items", e);
				response.result = buildResult(false, ResultHolder.getInstance().getResult());
				isSuccess = false;
			}

			if(isSuccess) {
				TraceLogger.info("Number of " + ObjectTypeInfo.getNameOf(objectSyncHandler.getObjectType()) + " = " + length);
				
				for (int i = 0; i < length; i++)
				{
					SyncItem item = objectSyncHandler.nextItem();

					ObjectExtract objectExtract = new ObjectExtract();

					objectExtract.objectId = String.valueOf(item.id);
					objectExtract.objectName = item.description;
					// Each extract carries the item's checksum as digest and its categories as
					// criteria.
					objectExtract.digest = item.checksum;
					objectExtract.criteria = item.categories;
					objectExtract.isValid = item.valid;

					response.objectExtractList.add(objectExtract);
				}

				response.result.code = 0;
			}
			else {
				Result result = ResultHolder.getInstance().getResult();
				Result buildResult = buildResult(isSuccess, result);
				
				response.result = buildResult;
			}

		} catch (Exception e) {
			TraceLogger.errorWithException("Error while getting all object extracts", e);
			response.result.code = 1;
		}

		try {
			messageChannel.sendSerialized(ConnectionKind.Operation, response);
		}
		finally {
			if(objectSyncHandler != null) {
				objectSyncHandler.commit();
			}
		}
		
	}

	/**
	 * Prepares a Looper for this thread, then runs initialize and runLoop; any exception escaping
	 * them is logged and ends the process with System.exit(0).
	 */
	@Override
	public void run()
	{
		Looper.prepare();

		try {
			initialize(null);
			runLoop();
		} catch (Exception e) {
			TraceLogger.errorWithException("Exiting because of exception: ", e);
			System.exit(0);
		}
	}

	/**
	 * Lists every object of one type with HierarchyLevel.None, limited to the default account in
	 * MODE_DEFAULT_ACCOUNT, and replies with the count followed by a packed id buffer.
	 */
	void getAllObjectIds(GetAllObjectIdsRequest getAllObjectIdsMessage) throws Exception {
		GetAllObjectIdsResponse response = new GetAllObjectIdsResponse();

		byte[] objectBuffer = null;
		ObjectSyncHandler objectSyncHandler = null;

		try {

			boolean isSuccess = true;
			response.result = new Result();

			objectSyncHandler = HandlerRegistry.getInstance().getHandler(getAllObjectIdsMessage.objectType);

			int length = 0;
			try {
				TraceLogger.info("Time zone: " + TimeZone.getDefault().getDisplayName(Locale.ENGLISH) + " (offset = " + DeviceUtils.getTimeZoneOffsetMinutes() + ")");
				TraceLogger.info("Listing all " + ObjectTypeInfo.getNameOf(objectSyncHandler.getObjectType()) + " on device");
				boolean defaultAccountOnly = getAllObjectIdsMessage.mode == GetAllObjectIdsRequest.ObjectIdsMode.MODE_DEFAULT_ACCOUNT;
				length = objectSyncHandler.syncFolder(HierarchyLevel.None, null, null, defaultAccountOnly, true);
			} catch (Exception e) {
				TraceLogger.errorWithException("Impossible to get all items", e);
				response.result = buildResult(false, ResultHolder.getInstance().getResult());
				length = 0;
				isSuccess = false;
			}

			if (isSuccess) {
				response.count = length;
				TraceLogger.info("Number of " + ObjectTypeInfo.getNameOf(objectSyncHandler.getObjectType()) + " on device = " + length);
				// For example 3 objects make a 36-byte buffer, with object i written at offset i *
				// 12; zero objects give an empty buffer.
				objectBuffer = new byte[length * 12];

				// Each object takes 12 bytes in the buffer sent after the response
				for (int i = 0; i < length; i++) {
					SyncItem item = objectSyncHandler.nextItem();

					com.lanreto.birdiesync.synchronizer.ResultHolder changeStamp = new com.lanreto.birdiesync.synchronizer.ResultHolder();
					// The item's size is the value written next to its id in the buffer.
					long value = changeStamp.startTime = item.size;
					changeStamp.completed = true;

					SyncStamp stamp = new SyncStamp(item.id, value, true);
					stamp.writeTo(objectBuffer, i * 12);

				}

				response.result.code = 0;
			}
			else {
				Result result = ResultHolder.getInstance().getResult();
				Result buildResult = buildResult(isSuccess, result);
				
				response.result = buildResult;
			}

		} catch (Exception e) {
			TraceLogger.errorWithException("Error while getting all objects ids", e);
			response.result.code = 1;
		}

		try {
			messageChannel.sendSerialized(ConnectionKind.Operation, response);
			// The raw buffer follows only a successful response, so on failure the desktop
			// receives just the serialized reply.
			if(response.result.isSuccess()) {
				messageChannel.sendRaw(ConnectionKind.Operation, objectBuffer);
			}
		}
		finally {
			// Commit runs after the send, even if it throws, as in getAllObjectExtracts.
			if(objectSyncHandler != null) {
				objectSyncHandler.commit();
			}
		}
	}

	/**
	 * Serves one 250000-byte part of a log or preference file, reading the special name Logcat.log
	 * from logcat output instead of a file.
	 */
	void getFile(GetFileRequest request) throws IOException {
		BufferedInputStream bufferStream = null;
		
		GetFileResponse getFileResponse = new GetFileResponse();
		pendingResponse = getFileResponse;
		// Starts as a failure; only a complete read replaces it with code 0.
		getFileResponse.result.code = 1;
		getFileResponse.partNumber = request.partNumber;

		long numberOfBytes = 0;
		String logString = null;
		String path = null;
		String folder = null;

		if(request.filePath.equals("Logcat.log")) {
			logString = LogcatReader.readLogcat();
			// The size is the string's character count, and the string is encoded as ASCII below.
			numberOfBytes = logString.length();
		}
		else {
			folder = DeviceUtils.getFilesPath() + "/";
			
			if(CalendarCompat.getInstance().enabled) {
				// In CalendarCompat mode the name DevicePreferences.xml is served from
				// Preferences.xml.
				if(request.filePath.equals("DevicePreferences.xml")) {
					path = folder + "Preferences.xml";
				}
				else {
					path = folder + request.filePath;
				}
			}
			else {
				path = folder + request.filePath;
			}
	
			File file = new File(path);
			// A missing file reports length 0, giving one empty part; the open below then throws
			// FileNotFoundException and the reply carries code 1.
			numberOfBytes = file.length();
		}

		final long kb250 = 250000;
		// Integer division plus one: 600000 bytes give 3 parts of 250000, 250000 and 100000 bytes,
		// while exactly 500000 bytes also give 3 parts, the last of them empty.
		long numberOfParts = numberOfBytes / (kb250) + 1;

		getFileResponse.numberOfParts =  numberOfParts;

		// Part numbers run from 0 to numberOfParts - 1; anything else returns code 1 with no
		// content.
		if(request.partNumber < 0 || request.partNumber >= numberOfParts) {
			TraceLogger.error("Invalid file part number: " + request.partNumber);

			getFileResponse.result = new Result();
			getFileResponse.result.code = 1;

			return;
		}

		long offset = request.partNumber * kb250;
		// The last part takes only what remains; for part 2 of 600000 bytes the offset is 500000
		// and the length 100000.
		int length = (int)Math.min(numberOfBytes - offset, kb250);

		byte[] bytes = new byte[length];

		try {

			if(request.filePath.equals("Logcat.log")) {
				
				InputStream is = new ByteArrayInputStream(logString.getBytes("ASCII"));
				bufferStream = new BufferedInputStream(is);

			}
			else {
				// Only files inside the application files folder may be read
				if(!new File(path).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
					throw new FileNotFoundException(path);
				}
				bufferStream = new BufferedInputStream(new FileInputStream(path));
			}
			
			// Skips to the part offset and reads at most length bytes into the buffer.
			bufferStream.skip(offset);

			// An IOException other than FileNotFoundException leaves getFile, so dispatchMessage
			// skips sending the reply.
			bufferStream.read(bytes, 0, length);
		} catch (FileNotFoundException e) {

			TraceLogger.error("Cannot find file: " + path);
			
			getFileResponse.result = new Result();
			getFileResponse.result.code = 1;
			
			return;
		}
		finally {
			// Close errors are ignored so they cannot replace the read result.
			try {
				if(bufferStream != null) {
					bufferStream.close();
				}
			}
			catch (IOException e) {}
		}

		getFileResponse.content = bytes;

		getFileResponse.result = new Result();
		getFileResponse.result.code = 0;
	}

	/**
	 * Stores the desktop's version in VersionChecker before the try, so a parse failure propagates
	 * before pendingResponse is set and no reply is sent.
	 */
	void getInformation(GetInformationRequest getInfoMessage) {
		VersionChecker.getInstance().remoteVersion = VersionNumber.parse(getInfoMessage.version);
		GetInformationResponse getInfoResponse = new GetInformationResponse();
		pendingResponse = getInfoResponse;
		try {

			getInfoResponse.result = new Result();

			getInfoResponse.deviceType = DevicePlatform.DEVICE_ANDROID;
			getInfoResponse.deviceManufacturer = DeviceUtils.getManufacturer();
			getInfoResponse.deviceId = DeviceUtils.getDeviceId();

			getInfoResponse.deviceName = DeviceUtils.getModel();
			// The version string and compatibility level are fixed values; buildVersionInfo uses
			// the same version string.
			getInfoResponse.version = "3.0.0.23";

			getInfoResponse.compatibilityLevel = 2;

			getInfoResponse.deviceVersion = DeviceUtils.getOsVersion().toString();

			getInfoResponse.timeZoneOffset = DeviceUtils.getTimeZoneOffsetMinutes();
			
			// Reads the preference refreshed at dispatch start; the stored password is decrypted
			// with the secondary key, and a missing one is sent as null.
			if(devicePreference.password != null) {
				getInfoResponse.information = CipherUtil.decryptWithSecondaryKey(devicePreference.password);
			}
			else {
				getInfoResponse.information = null;
			}
			
			getInfoResponse.result.code = 0;
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Cannot get device information", e);
			getInfoResponse.result.code = 1;
		}
	}

	/**
	 * Reads one object from the device and returns it serialized with its name and, depending on
	 * CalendarCompat mode, its folder details and checksum or its id, digest and criteria.
	 */
	void getObject(GetObjectRequest getObjectMessage) {
		GetObjectResponse getObjectResponse = new GetObjectResponse();
		pendingResponse = getObjectResponse;
		try {
			getObjectResponse.result = new Result();

			boolean isSuccess = true;
			ObjectSyncHandler synchronizedObjectHandler = HandlerRegistry.getInstance().getHandler(getObjectMessage.objectType);
			long synchronizedObjectId = Long.valueOf(getObjectMessage.objectId);

			ObjectSyncHandler.UpdateResult updateResult = null;
			try 
			{
				updateResult = synchronizedObjectHandler.createFromObject(getObjectMessage.folderType, getObjectMessage.folderId, getObjectMessage.parentId, synchronizedObjectId);
			} 
			catch(Exception e) 
			{
				TraceLogger.errorWithException("Cannot get synchronized object, id = " + synchronizedObjectId, e);
				
				isSuccess = false;
			}

			if (updateResult != null)
			{
				// serialize() runs before toBytes, which receives true when CalendarCompat mode is
				// off.
				updateResult.object.serialize();
				getObjectResponse.serializedObject = updateResult.object.toBytes(!CalendarCompat.getInstance().enabled);
				getObjectResponse.objectExtract.objectName = updateResult.shortDescription;
				
				if(CalendarCompat.getInstance().enabled) {
					getObjectResponse.objectExtract.folderName = updateResult.displayPath;
					getObjectResponse.objectExtract.folderPath = updateResult.folderPath;
					getObjectResponse.objectExtract.checksum = updateResult.result.startTime;
				}
				else {
					getObjectResponse.objectExtract.objectId = getObjectMessage.objectId;
					getObjectResponse.objectExtract.digest = updateResult.result.data;
					getObjectResponse.objectExtract.criteria = updateResult.criteria;
				}
				
				getObjectResponse.result.code = 0;
			}
			else 
			{
				if(updateResult != null) {
					isSuccess = true;
				}
				else {
					isSuccess = false;
				}
				
				// When the handler failed, its recorded error becomes the response result through
				// buildResult.
				Result result = ResultHolder.getInstance().getResult();
				Result buildResult = buildResult(isSuccess, result);

				getObjectResponse.result = buildResult;
			}
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while getting object, type = " + getObjectMessage.objectType + " , id = " + getObjectMessage.objectId, e);
			getObjectResponse.result.code = 1;
		}
	}

	/**
	 * Also marks a sync as requested on the session when CalendarCompat is off, none is pending
	 * and the link is not USB; runLoop clears the flag when the connection ends.
	 */
	void getSourceInformation(GetSourceInformationRequest getSourceInformationMessage) {
		
		if(!CalendarCompat.getInstance().enabled && !connectionManager.session.isSyncRequested() && connectionManager.getReachabilityType() != SynchronizerBase.ConnectionType.USB) {
			connectionManager.session.setSyncRequested(true);
		}
		
		GetSourceInformationResponse getSourceInformationResponse = new GetSourceInformationResponse();
		pendingResponse = getSourceInformationResponse;
		try {
			
			getSourceInformationResponse.result = new Result();
			
			getSourceInformationResponse.applicationType = ClientApplication.AndroidStockApp;
			
			getSourceInformationResponse.deviceUniqueId = DeviceUtils.getDeviceId();
			getSourceInformationResponse.deviceType = DevicePlatform.DEVICE_ANDROID;
			getSourceInformationResponse.deviceName = DeviceUtils.getModel();
			getSourceInformationResponse.deviceVersion = DeviceUtils.getOsVersion().toString();
			getSourceInformationResponse.deviceManufacturer = DeviceUtils.getManufacturer();
			
			getSourceInformationResponse.applicationUniqueId = Preference.getInstance().applicationId;
			// These application fields are always sent empty.
			getSourceInformationResponse.applicationName = ""; 
			getSourceInformationResponse.applicationVersion = ""; 
			getSourceInformationResponse.applicationStorageId = ""; 
			
			getSourceInformationResponse.applicationInstallationPath = ""; 
			getSourceInformationResponse.applicationProfilePath = "";

			getSourceInformationResponse.userName = devicePreference.userName;
			if(devicePreference.userPassword != null) {
				// The stored user password is decrypted with the default key; without one an empty
				// array is sent instead of null.
				getSourceInformationResponse.userInformation = CipherUtil.decryptWithDefaultKey(devicePreference.userPassword);
			}
			else {
				getSourceInformationResponse.userInformation = new byte[0];
			}
			
			getSourceInformationResponse.result.code = 0;
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Cannot get device information", e);
			getSourceInformationResponse.result.code = 1;
		}
	}

	/**
	 * Reply to GET_SOURCE_VERSION: a fixed type code, flags and sequence, followed by two version
	 * numbers.
	 */
	ProtocolMessage buildVersionInfo() {
		ProtocolMessage protocolMessage = new ProtocolMessage();

		protocolMessage.typeCode = 1;
		protocolMessage.flagBits = 1;
		protocolMessage.sequence = 0;

		protocolMessage.first = VersionNumber.parse("3.0.0.23");
		protocolMessage.second = VersionNumber.parse("3.2.0.2");

		return protocolMessage;
	}
	
	/**
	 * Replies with the device's current time zone offset in minutes.
	 */
	void getTimeZone(GetTimeZoneRequest getTimeZoneMessage) {		
		GetTimeZoneResponse getTimeZoneResponse = new GetTimeZoneResponse();
		pendingResponse = getTimeZoneResponse;
		try {
			getTimeZoneResponse.timeZoneOffset = DeviceUtils.getTimeZoneOffsetMinutes();
			
			getTimeZoneResponse.result.code = 0;
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Cannot get time zone", e);
			getTimeZoneResponse.result.code = 1;
		}
	}
	
	/**
	 * Decodes the configuration and passes it to the folder handler's deleteItem; a failure sets
	 * code 1 and the reply is still sent.
	 */
	void setConfiguration(SetConfigurationRequest setConfigurationMessage) {	
		SetConfigurationResponse setConfigurationResponse = new SetConfigurationResponse();
		pendingResponse = setConfigurationResponse;
		try {
			HandlerRegistry handlerRegistry = HandlerRegistry.getInstance();
			ObjectSyncHandler objectSyncHandler = handlerRegistry.getHandler(setConfigurationMessage.objectType);
			FolderHandler folderHandler = objectSyncHandler.getAdapter();
			
			XmlSerializable serializedConfiguration = XmlSerializable.deserializeBytes(setConfigurationMessage.serializedConfiguration);
			folderHandler.deleteItem(serializedConfiguration);
		}
		catch(Exception e) {
			TraceLogger.errorWithException("Error while setting configuration, object type = " + setConfigurationMessage.objectType, e);
			setConfigurationResponse.result.code = 1;
		}
	}

	/**
	 * Maps a SyncRecord onto an extract: its name becomes folderId, its type's description the
	 * parentId, and its account name and type the name and type.
	 */
	void fillFolderExtract(FolderHandler folderHandler, SyncRecord syncRecord, FolderExtract folderExtract) {
		folderExtract.folderId = syncRecord.name;
		folderExtract.parentId = syncRecord.type.describe();
		folderExtract.name = syncRecord.accountName;
		folderExtract.type = syncRecord.accountType;
		folderExtract.isReadOnly = folderHandler.getController().isReadOnly(syncRecord.type);
		
		Long rowId = syncRecord.rowId;
		if(rowId == null) {
			// add marks the field as absent, the same mark that setFolder and createFolder test
			// with contains() to pass null.
			folderExtract.add("color");
		}
		else {
			folderExtract.color = rowId;
		}
		
		String systemId = syncRecord.systemId;
		if(systemId == null) {
			folderExtract.add("mail");
		}
		else {
			folderExtract.mail = systemId;
		}
	}

	/**
	 * A -1 id, used for the account placeholders in getAllFolderExtracts, becomes a null folderId;
	 * groups never carry color or mail.
	 */
	void fillGroupExtract(FolderHandler folderHandler, AccountRecord accountRecord, FolderExtract folderExtract) {
		folderExtract.folderId = accountRecord.id == -1 ? null : String.valueOf(accountRecord.id);
		folderExtract.parentId = accountRecord.account.describe();
		folderExtract.name = accountRecord.name;
		folderExtract.isReadOnly = folderHandler.getController().isReadOnly(accountRecord.account);

		folderExtract.add("color");
		folderExtract.add("mail");
	}
		
	/**
	 * The account's description serves as folderId, and canCreateFolder is true only for a
	 * selected account.
	 */
	void fillAccountExtract(FolderHandler folderHandler, AccountIdentity selectableAccount, FolderExtract folderExtract) {
		folderExtract.folderId = selectableAccount.describe();
		folderExtract.name = selectableAccount.getName();
		folderExtract.type = selectableAccount.type;
		folderExtract.canCreateFolder = folderHandler.isSelected(selectableAccount);
		folderExtract.isReadOnly = folderHandler.getController().isReadOnly(selectableAccount);
		
		folderExtract.add("color");
		folderExtract.add("mail");

		// The account name is masked before logging.
		TraceLogger.info("Returned account: name = " + SyncAccountBase.maskAccountName(folderExtract.name, folderExtract.type) + ", type = " + folderExtract.type + ", can create folder = " + folderExtract.canCreateFolder + ", is read only = " + folderExtract.isReadOnly);
		
		Drawable accountIcon = selectableAccount.getIcon();
		// An icon is sent as PNG only when the account has one.
		if(accountIcon != null) {
			folderExtract.icon = AndroidHelper.drawableToPng(accountIcon);
		}
	}
}
