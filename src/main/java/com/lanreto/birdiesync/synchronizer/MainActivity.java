/*
 * Main screen that does little until the application hands it the SynchronizerThread through
 * onStatus. onCreate sets up the window, registers the activity as listener and refreshes contact
 * accounts; onStatus then requests runtime permissions, builds MainScreenUi and attaches it to the
 * StatusNotifier. Synchronization is held back with disallowSync while the permission prompt is
 * open, and released with allowSync in onRequestPermissionsResult or when the request throws. The
 * foregroundState gate is opened in onResume and closed in onPause, so other threads can block in
 * waitForForeground. The options menu starts import, delete and sync-delete flows, each guarded by
 * connection status and provider permissions.
 */
package com.lanreto.birdiesync.synchronizer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.lanreto.birdiesync.message.Result;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;
import com.lanreto.birdiesync.tool.BlockingGate;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Main screen. statusNotifier and screenUi stay null until onStatus delivers the
 * synchronizer, so the lifecycle callbacks below check for null before using statusNotifier.
 */
public class MainActivity extends Activity implements NetworkStatusListener {
	
	/**
	 * Created in onStatus, so it is null until the synchronizer arrives.
	 */
	MainScreenUi screenUi;
	SynchronizerThread synchronizer;
	StatusNotifier statusNotifier;
	
	/**
	 * Open while the activity is resumed; isForeground and waitForForeground read it from any
	 * thread.
	 */
	BlockingGate foregroundState = new BlockingGate();

	/**
	 * Assumes onStatus has already set statusNotifier.
	 */
	private boolean isDisconnected() {
		return (statusNotifier.getStatus() == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED);
	}

	@Override
	public void onStatus(SynchronizerThread synchronizer) {
		this.synchronizer = synchronizer;
		statusNotifier = synchronizer.getStatusNotifier();

		// Permissions are requested before the UI is built, and requestAppPermissions needs the
		// synchronizer field set above because it calls disallowSync and allowSync on it. Failures
		// are only logged, so the screen still comes up.
		try {
			this.requestAppPermissions();
		} catch (Exception e) {
			TraceLogger.errorWithException("An error occurred while requesting permissions", e);
		}

		screenUi = new MainScreenUi(this, statusNotifier);

		statusNotifier.attachView(screenUi);

		TraceLogger.info("Id: " + DeviceUtils.getDeviceId() + (DeviceUtils.isOldDeviceIdUsed() ? " (old)" : ""));
		// The account check reports back through the callback; when calendar support is enabled,
		// it may then open the account settings.
		synchronizer.getPreferenceUpgrader().checkAccountsBeforeUpgrade(this, new PreferenceUpgrader.UpgradeCallback() {

			@Override
			public void onComplete() {
				if (CalendarCompat.getInstance().enabled) {
					showSettingsIfNoAccounts();
				}
			}
		});

	}

	void showSettingsIfNoAccounts() {
		// Both lists must be empty: one configured account of either kind skips the settings
		// screen.
		if (Preference.getInstance().contactAccounts.isEmpty() && Preference.getInstance().eventAccounts.isEmpty()) {
			openContactAccountSettings(null, null);
		}
	}

	private Dialog dialog = null;

	void importItems(ObjectType objectType, ImportController.ImportCallback callback) throws Exception {

		// The connection manager is disabled before the import starts, and ImportController is
		// handed that same manager.
		synchronizer.getConnectionManager().setEnabled(false);
		ImportController importTask = new ImportController();
		importTask.startImport(this, synchronizer.getConnectionManager(), false, objectType, callback);
	}

	public boolean isForeground() {
		return foregroundState.isOpen();

	}

	void openContactAccountSettings(String initialTitle, String initialMessage) {
		AndroidHelper.setTestMode(true);
		// The activity is started from AndroidHelper's context rather than from this activity, and
		// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
		// context. A null title and message, as passed by showSettingsIfNoAccounts, go into the
		// extras unchanged.
		Intent i = new Intent(getBaseContext(), SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("initialTabName", "contactAccounts");
		i.putExtra("initialTitle", initialTitle);
		i.putExtra("initialMessage", initialMessage);
		AndroidHelper.getContext().startActivity(i);
	}

	void requestAppPermissions() {

		// only if API >= 23
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		ArrayList<String> permissionList = new ArrayList<String>();
		permissionList.addAll(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR));
		// READ_PHONE_STATE is added only when DeviceUtils reports that the old device id is in
		// use.
		if (DeviceUtils.isOldDeviceIdUsed()) {
			permissionList.add(Manifest.permission.READ_PHONE_STATE);
		}
		// Sync stays blocked until onRequestPermissionsResult calls allowSync. If
		// requestPermissions throws, that callback never comes, so the catch releases the block at
		// once.
		synchronizer.disallowSync();
		try {
			TraceLogger.info("Blocking first connection");
			requestPermissions((String[]) permissionList.toArray(new String[permissionList.size()]), 0);
		} catch (Exception e) {
			TraceLogger.info("Unblocking first connection");
			synchronizer.allowSync();
		}

	}

	/**
	 * Waits until the activity is in foreground, at most the given number of seconds
	 * 
	 * @throws InterruptedException
	 */
	public boolean waitForForeground(long maxWaitSeconds) throws InterruptedException {
		try {
			TraceLogger.info("Waiting for foreground");
			// Seconds are turned into milliseconds for the gate, e.g. 30 becomes 30000. The result
			// is false when that time runs out before onResume opens the gate.
			boolean foreground = foregroundState.awaitTimeout(maxWaitSeconds * 1000);
			TraceLogger.info("End of waiting for foreground");
			return foreground;
		} catch (BlockingGate.AbortedException e) {
			// AbortedException is rethrown unchecked, so callers only have to handle
			// InterruptedException.
			throw new IllegalStateException("waitForForeground interrupted: should never happen");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TraceLogger.info("Choose account callback");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		MainApplication2 mainApplication = MainApplication2.getInstance(this, "MainActivity");
		TraceLogger.info("Creating Main activity");

		AndroidHelper.updateOrientation(this);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Registering here is what later causes onStatus to be called with the synchronizer.
		mainApplication.setListener(this);

		ObjectTypeInfo.initialize();
		// A failure to refresh contact accounts is rethrown unchecked, which aborts creation of
		// the activity.
		try {
			ContactAccountSynchronizer.refreshAccounts(true);
		} catch (Exception e) {
			throw new UndeclaredThrowableException(e, "Cannot initialize contact account manager");
		}

	}

	/**
	 * Creates the dialogs shown by the activity
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Id 1 builds the create_messenger dialog, ids 2 and 3 share the simple_dialog layout, and
		// any other id returns null.
		switch (id) {
		case 1:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.create_messenger);
			break;
		case 2:
		case 3:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.simple_dialog);
			break;

		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TraceLogger.info("Destroying Main activity");
		if (dialog != null) {
			dialog.dismiss();
		}
		// Detaches screenUi from the notifier so it stops driving this destroyed activity's views.
		// The null check covers an activity destroyed before onStatus ran.
		if (statusNotifier != null) {
			statusNotifier.attachView(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item except About is refused unless the status is disconnected: the user gets a
		// notification and false is returned.
		if ((item.getItemId() != R.id.aboutMenu) && (!isDisconnected())) {
			statusNotifier.showSimpleNotification(DialogChannel.Default, AndroidHelper.getContext().getString(R.string.event_good_palce_menu_title),
					AndroidHelper.getContext().getString(R.string.event_good_palce_menu_message), false);
			return false;
		}

		// Stays a default Result unless a provider permission check below fails. In that case code
		// and object type are filled in so ResultMessages can describe it, and isSuccess decides
		// whether to stop here.
		Result permissionResult = new Result();
		
		switch (item.getItemId()) {
			case R.id.contactImport:
			case R.id.contactDelete:
				if (!ContactProviderSynchronizer.hasContactPermissions()) {
					permissionResult.code = 4002;
					permissionResult.objectType = ObjectType.CONTACT_OBJECT_TYPE;
				}
				break;
			case R.id.eventImport:
			case R.id.eventDelete:
			case R.id.eventSyncDelete:
				if (!CalendarProviderSynchronizer.checkPermissions()) {
					permissionResult.code = 4002;
					permissionResult.objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
				}
				break;
		}

		if (!permissionResult.isSuccess()) {
			statusNotifier.showSimpleNotification(DialogChannel.Default, ResultMessages.describeShortResult(permissionResult), ResultMessages.describeResult(permissionResult), false);
			return true;
		}

		// Checked exceptions from the controllers are wrapped unchecked, so a failing import or
		// delete propagates out of the menu callback.
		try {
			int id = item.getItemId();
			if (id == R.id.contactImport) {
				importItems(ObjectType.CONTACT_OBJECT_TYPE, null);
				return true;
			} else if (id == R.id.eventImport) {
				importItems(ObjectType.APPOINTMENT_OBJECT_TYPE, null);
				return true;
			} else if (id == R.id.contactDelete) {
				new DeleteController().startDelete(this, synchronizer.getConnectionManager(), false, ObjectType.CONTACT_OBJECT_TYPE);
				return true;
			} else if (id == R.id.eventDelete) {
				new DeleteController().startDelete(this, synchronizer.getConnectionManager(), false, ObjectType.APPOINTMENT_OBJECT_TYPE);
				return true;
			} else if (id == R.id.eventSyncDelete) {
				new SyncDeleteDialog().startConfirmation(this, synchronizer.getConnectionManager());
				return true;
			} else if (id == R.id.aboutMenu) {
				screenUi.openAbout();
				return true;
			}
			return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			throw new UndeclaredThrowableException(e, "Cannot import items");
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		TraceLogger.info("Main activity paused");
		// Closing the gate makes waitForForeground block until the next onResume.
		foregroundState.setOpen(false);
		if (statusNotifier != null) {
			statusNotifier.setPaused(false);
		}

		if (AndroidHelper.hasOrientationChanged(this)) {
			AndroidHelper.updateOrientation(this);
		} else {
			AndroidHelper.isTestMode();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Before the synchronizer arrives there is no status yet: NONE.
		ConnectionStatus status = statusNotifier == null ? null : statusNotifier.getStatus();
		if (status == null) {
			status = ConnectionStatus.CONNECTION_STATUS_NONE;
		}

		MenuItem item = menu.findItem(R.id.contactImport);

		item = menu.findItem(R.id.eventImport);

		item = menu.findItem(R.id.contactDelete);

		item = menu.findItem(R.id.eventDelete);

		item = menu.findItem(R.id.eventSyncDelete);

		// About is hidden each time the menu is prepared.
		menu.findItem(R.id.aboutMenu).setVisible(false);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The callback ignores its arguments and checks both providers directly, so the logs
		// reflect the permissions actually granted.
		if (ContactProviderSynchronizer.hasContactPermissions()) {
			TraceLogger.info("Contact access permission granted");
		} else {
			TraceLogger.info("Contact access permission refused");
		}
		if (CalendarProviderSynchronizer.checkPermissions()) {
			TraceLogger.info("Calendar access permission granted");
		} else {
			TraceLogger.info("Calendar access permission refused");
		}
		try {
			TraceLogger.info("Unblocking first connection");
			// Releases the block set in requestAppPermissions, whatever the user answered.
			synchronizer.allowSync();
		} catch (Exception e) {
			TraceLogger.errorWithException("An error occurred while unblocking first connection", e);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		TraceLogger.info("Resuming Main activity 1");
		TraceLogger.info("Activity hash code = " + hashCode());
		// Opening the gate wakes threads waiting in waitForForeground.
		foregroundState.setOpen(true);
		if (statusNotifier != null) {
			statusNotifier.setPaused(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TraceLogger.info("Starting Main activity");
		// Cleared on each start; openContactAccountSettings sets it before launching
		// SettingActivity.
		AndroidHelper.setTestMode(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TraceLogger.info("Stopping Main activity");
	}

}
