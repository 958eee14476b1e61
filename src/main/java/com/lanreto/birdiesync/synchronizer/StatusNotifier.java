/*
 * Keeps the connection and sync status shown on the main screen and passes user actions back to
 * the synchronizer thread. applyStatus turns each ConnectionStatus into a status text, the
 * transport in use, and the enabled state of the connect, toggle and action controls. The
 * CalendarCompat flag decides which control reflects which state. Status, text and progress are
 * kept in fields even while no view is attached, and attachView replays them onto a newly attached
 * view. A ReentrantLock guards the view reference for calls that may come from other threads, and
 * its condition lets waitForView block until a view attaches.
 */
package com.lanreto.birdiesync.synchronizer;

import android.os.AsyncTask;

import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class StatusNotifier {
   private SynchronizerThread synchronizer;
   private MainScreenUi view;
   /**
    * active, statusText and autoConnect hold the last values given to setStatusMessage, so
    * attachView can replay them.
    */
   private boolean active = false;
   private boolean autoConnect = false;
   /**
    * Syncing state last pushed to the view; setStatusMessage calls the view only when this
    * changes.
    */
   private boolean syncEnabled;
   private String statusText = "";
   /**
    * -1 for both bounds means the progress range is unknown.
    */
   private int progressMin = -1;
   private int progressMax = -1;
   private int progressValue = 0;
   private ConnectionStatus status;
   /**
    * Transport of the current connection attempt. applyStatus sets it, and reads it when the
    * status becomes connected to choose the message.
    */
   private SynchronizerBase.ConnectionType transport;
   private ReentrantLock lock;
   private Condition connectedCondition;
   private DialogManager notifier;

   StatusNotifier() {
      this.transport = SynchronizerBase.ConnectionType.NONE;
      this.lock = new ReentrantLock();
      this.connectedCondition = this.lock.newCondition();
      this.notifier = new DialogManager();
      // Runs before any view is attached, so it only fills the fields. It throws
      // IllegalStateException if AndroidHelper has no context yet.
      this.applyStatus(ConnectionStatus.CONNECTION_STATUS_NONE, "");
   }

   /**
    * Enables the connect control. While the CalendarCompat flag is on, the toggle's checked state
    * follows it too.
    */
   private void updateConnectivity(boolean enabled) {
      if (this.view == null) {
         return;
      }

      this.view.setConnectEnabled(enabled);
      if (CalendarCompat.getInstance().enabled) {
         this.view.setToggleChecked(enabled);
      }
   }

   /**
    * While the CalendarCompat flag is off, the toggle is always enabled, whatever value is passed.
    */
   private void setSyncButtonEnabled(boolean enabled) {
      if (this.view == null) {
         return;
      }

      boolean value;
      if (!CalendarCompat.getInstance().enabled) {
         value = true;
      } else {
         value = enabled;
      }

      this.view.setToggleEnabled(value);
   }

   /**
    * Counterpart of updateConnectivity: the toggle's checked state follows the host state only
    * while the CalendarCompat flag is off.
    */
   private void updateHostState(boolean enabled) {
      if (this.view == null) {
         return;
      }

      if (!CalendarCompat.getInstance().enabled) {
         this.view.setToggleChecked(enabled);
      }
   }

   static String describeWifiNetwork() {
      String ssid = AndroidHelper.getWifiSsid();
      // This placeholder is shown as a localized unknown-network text instead of as a network
      // name.
      if ("<unknown ssid>".equals(ssid)) {
         return AndroidHelper.getContext().getString(R.string.wifi_ssid_unknown);
      }

      return String.format(AndroidHelper.getContext().getString(R.string.wifi_ssid_format), ssid);
   }

   void clearNotifications(DialogChannel channel) {
      this.notifier.dismissAll(channel, false);
   }

   /**
    * Runs requestConnection on an AsyncTask worker thread so the caller is not blocked. Failures
    * are logged and not passed back to the caller.
    */
   void connectToHost() {
      class CheckConnectionTask extends AsyncTask {
         protected Void connectInBackground(Boolean... params) {
            try {
               StatusNotifier.this.synchronizer.getConnectionManager().requestConnection();
            } catch (Exception e) {
               TraceLogger.errorWithException("An error occurred while connecting to host", e);
            }

            return null;
         }

         @Override
         protected Object doInBackground(Object[] params) {
            // The array passed to execute is a Boolean[], so this cast holds.
            return this.connectInBackground((Boolean[])params);
         }
      }

      CheckConnectionTask task = new CheckConnectionTask();
      task.execute(new Boolean[]{Boolean.TRUE});
   }

   /**
    * Same pattern as connectToHost, calling disconnectClient instead.
    */
   void disconnectFromHost() {
      class DisconnectTask extends AsyncTask {
         protected Void disconnectInBackground(Boolean... params) {
            try {
               StatusNotifier.this.synchronizer.getConnectionManager().disconnectClient();
            } catch (Exception e) {
               TraceLogger.errorWithException("An error occurred while disconnecting from host", e);
            }

            return null;
         }

         @Override
         protected Object doInBackground(Object[] params) {
            return this.disconnectInBackground((Boolean[])params);
         }
      }

      DisconnectTask task = new DisconnectTask();
      task.execute(new Boolean[]{Boolean.TRUE});
   }

   void showNotification(DialogChannel channel, String title, String subject, String description,
                         boolean closeSync) {
      this.notifier.showAlert(channel, title, subject, description, closeSync);
   }

   void showSimpleNotification(DialogChannel channel, String subject, String description, boolean closeSync) {
      this.showNotification(channel, subject, description, (String)null, closeSync);
   }

   /**
    * Builds the connection error dialog. The last line suggests checking the mobile network or
    * names the Wi-Fi network. The details part is added only when BinaryUtils.isVersionString
    * rejects host.
    */
   void showConnectionError(String host, String details) {
      String link;
      if (NetworkReachability.isMobileNetwork()) {
         link = "- " + AndroidHelper.getContext().getString(R.string.connection_check_mobile_network) + "\n";
      } else {
         link = "- " + describeWifiNetwork() + "\n";
      }

      String detail;
      if (!BinaryUtils.isVersionString(host)) {
         detail = " (" + String.format(AndroidHelper.getContext().getString(R.string.connection_error_detail),
               new Object[]{details}) + ")";
      } else {
         detail = "";
      }

      String description = String.format(
            AndroidHelper.getContext().getString(R.string.connection_error_message),
            new Object[]{host, detail, link});
      String subject = String.format(AndroidHelper.getContext().getString(R.string.connection_error_title),
            new Object[]{host});
      this.showSimpleNotification(DialogChannel.Connection, subject, description, false);
   }

   /**
    * The values are stored first so they survive while no view is attached; the view is updated
    * only when one is present.
    */
   void setStatusMessage(boolean enabled, boolean connected, String message) {
      this.active = enabled;
      this.statusText = new String(message);
      // Previous value, compared with the new one so that setActionEnabled is called only on a
      // change, and only while the CalendarCompat flag is off.
      boolean tempActive = this.autoConnect;
      this.autoConnect = connected;
      if (this.view == null) {
         return;
      }

      this.updateHostState(enabled);
      if (!CalendarCompat.getInstance().enabled && tempActive != connected) {
         this.view.setActionEnabled(connected);
      }

      // These two checks flip syncEnabled and the syncing state together, so a repeated call with
      // the same connected value leaves the view alone.
      if (this.syncEnabled && !connected) {
         this.view.setSyncingState(false);
         this.syncEnabled = false;
      }

      if (!this.syncEnabled && connected) {
         this.view.setSyncingState(true);
         this.syncEnabled = true;
      }

      this.view.setStatusText(message);
   }

   ConnectionStatus getStatus() {
      return this.status;
   }

   /**
    * Takes the lock so attachView cannot swap the view during canSync. Returns false when no view
    * is attached.
    */
   public boolean isReady() {
      this.lock.lock();

      boolean result;
      try {
         if (this.view == null) {
            return false;
         }

         result = this.view.canSync();
      } finally {
         this.lock.unlock();
      }

      return result;
   }

   /**
    * Re-applies the current status through setStatus, which passes an empty device name. An OTA
    * message that formats a device name is therefore shown with that name empty.
    */
   void refreshStatus() {
      if (this.view == null) {
         return;
      }

      this.setStatus(this.status);
   }

   /**
    * Needs an attached view; the task is handed to the view's runOnUi.
    */
   public void forwardEvent(WaitDialogTask event) {
      this.view.runOnUi(event);
   }

   void setStatus(ConnectionStatus status) {
      this.applyStatus(status, "");
   }

   /**
    * Every branch that sets a message passes connected as false to setStatusMessage, so
    * autoConnect is cleared. The disabled branch leaves the message and flags as they were. A
    * status matching no branch only updates the status field.
    */
   void applyStatus(ConnectionStatus status, String deviceName) {
      this.status = status;
      if (status == ConnectionStatus.CONNECTION_STATUS_NONE) {
         this.transport = SynchronizerBase.ConnectionType.NONE;
         // This branch needs the context for its text, and the constructor reaches it first.
         if (AndroidHelper.getContext() == null) {
            throw new IllegalStateException("Null application context");
         }

         this.setStatusMessage(false, false, AndroidHelper.getContext().getString(R.string.status_not_connected));
         this.setSyncButtonEnabled(false);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_DISABLED) {
         this.transport = SynchronizerBase.ConnectionType.NONE;
         this.setSyncButtonEnabled(false);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED ||
            status == ConnectionStatus.CONNECTION_STATUS_FAILURE) {
         this.transport = SynchronizerBase.ConnectionType.NONE;
         this.setStatusMessage(
               CalendarCompat.getInstance().enabled, false,
               AndroidHelper.getContext().getString(R.string.status_disconnected));
         this.setSyncButtonEnabled(true);
         this.updateConnectivity(true);
         if (this.view != null) {
            this.view.setProgress(0, 0);
            this.view.showMessage(AndroidHelper.getContext().getString(R.string.disconnected_info));
            this.view.setSyncIcon(R.drawable.sync_icon_disconnected);
         }
      } else if (status == ConnectionStatus.CONNECTION_STATUS_USB_FAILURE) {
         this.transport = SynchronizerBase.ConnectionType.NONE;
         this.setStatusMessage(
               CalendarCompat.getInstance().enabled, false,
               AndroidHelper.getContext().getString(R.string.status_usb_failure));
         this.setSyncButtonEnabled(true);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_SEARCHING) {
         this.transport = SynchronizerBase.ConnectionType.OTA;
         this.setStatusMessage(false, false, AndroidHelper.getContext().getString(R.string.status_searching));
         this.setSyncButtonEnabled(!CalendarCompat.getInstance().enabled);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_RESOLVING) {
         this.transport = SynchronizerBase.ConnectionType.OTA;
         this.setStatusMessage(
               false, false, String.format(AndroidHelper.getContext().getString(R.string.status_resolving),
                     new Object[]{deviceName}));
         this.setSyncButtonEnabled(!CalendarCompat.getInstance().enabled);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_CONNECTING_USB) {
         this.transport = SynchronizerBase.ConnectionType.USB;
         this.setStatusMessage(false, false, AndroidHelper.getContext().getString(R.string.status_connecting_usb));
         this.setSyncButtonEnabled(!CalendarCompat.getInstance().enabled);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_CONNECTING_OTA) {
         this.transport = SynchronizerBase.ConnectionType.OTA;
         this.setStatusMessage(
               false, false, String.format(AndroidHelper.getContext().getString(R.string.status_connecting_ota),
                     new Object[]{deviceName}));
         this.setSyncButtonEnabled(!CalendarCompat.getInstance().enabled);
         this.updateConnectivity(false);
      } else if (status == ConnectionStatus.CONNECTION_STATUS_CONNECTED) {
         // The message depends on the transport left by the earlier status. After CONNECTING_OTA,
         // SEARCHING or RESOLVING it is the OTA text with deviceName. After CONNECTING_USB, or any
         // status that set NONE, it is the USB text.
         String message = this.transport == SynchronizerBase.ConnectionType.OTA
               ? String.format(
                     AndroidHelper.getContext().getString(R.string.status_connected_ota),
                     new Object[]{deviceName})
               : AndroidHelper.getContext().getString(R.string.status_connected_usb);
         this.setStatusMessage(CalendarCompat.getInstance().enabled, false, message);
         this.setSyncButtonEnabled(!CalendarCompat.getInstance().enabled);
         // Only an OTA connection keeps the connect control enabled.
         if (this.transport == SynchronizerBase.ConnectionType.OTA) {
            this.updateConnectivity(true);
         } else {
            this.updateConnectivity(false);
         }

         if (this.view != null) {
            this.view.showMessage(AndroidHelper.getContext().getString(R.string.connected_info));
            this.view.setSyncIcon(R.drawable.sync_icon_connected);
         }
      }

      // FAILURE first goes through the disconnected branch above and then reaches this block too,
      // ending with the connect control enabled.
      if (status == ConnectionStatus.CONNECTION_STATUS_FAILURE) {
         this.transport = SynchronizerBase.ConnectionType.NONE;
         this.setSyncButtonEnabled(true);
         this.updateConnectivity(true);
      }
   }

   /**
    * Only a false closeSync does anything. It dismisses the Connection-channel dialogs, under the
    * lock and only while a view is attached.
    */
   void setPaused(boolean closeSync) {
      if (!closeSync) {
         this.lock.lock();
         if (this.view != null) {
            this.notifier.dismissAll(DialogChannel.Connection, true);
         }

         this.lock.unlock();
      }
   }

   /**
    * Raw values are stored before they are normalized so attachView can replay them, and the view
    * receives only max and value. Example: (0, 10, 3) shows 3 of 10, while (5, 5, 2) or (-1, -1,
    * 0) sends (0, 0).
    */
   void setProgress(int min, int max, int value) {
      this.progressMin = min;
      this.progressMax = max;
      this.progressValue = value;
      // An unknown or empty range clears the progress display
      if ((min == -1 && max == -1) || max - min == 0) {
         max = 0;
         value = 0;
      }

      if (this.view == null) {
         return;
      }

      this.view.setProgress(max, value);
   }

   /**
    * The checks run in order. A failed sync shows the sync error. Otherwise, when there is an
    * account name, a warning is shown if none was shown yet. If a warning was already shown, a
    * connection error is shown unless the sync was cancelled, using accountName as host and
    * accountType as details. A successful result with an empty account name shows nothing.
    */
   void showResult(ConnectivityResult result) {
      if (!result.success) {
         this.showSimpleNotification(
               DialogChannel.Connection,
               AndroidHelper.getContext().getString(R.string.sync_error_title),
               AndroidHelper.getContext().getString(R.string.sync_error_message), false);
      } else if (!result.warningShown && !StringUtils.isNullOrEmpty(result.accountName)) {
         String message = String.format(
               AndroidHelper.getContext().getString(R.string.result_warning_message),
               new Object[]{result.accountName});
         if (NetworkReachability.isMobileNetwork()) {
            message = message + "\n- " + AndroidHelper.getContext().getString(R.string.result_warning_mobile_network);
         } else {
            message = message +
                  "\n- " + describeWifiNetwork();
         }

         this.showSimpleNotification(
               DialogChannel.Connection,
               AndroidHelper.getContext().getString(R.string.result_warning_title), message, false);
      } else if (!result.cancelled && !StringUtils.isNullOrEmpty(result.accountName)) {
         this.showConnectionError(result.accountName, result.accountType);
      }
   }

   void setConnection(SynchronizerThread connection) {
      this.synchronizer = connection;
   }

   /**
    * The view is set and the thread waiting in waitForView is signalled under the lock. The saved
    * text and flags are read before applyStatus, which may overwrite them, and are written back
    * through setStatusMessage.
    */
   void attachView(MainScreenUi view) {
      this.lock.lock();
      this.view = view;
      this.notifier.setListener(view);
      this.connectedCondition.signal();
      this.lock.unlock();
      String prevMessage = this.statusText;
      boolean wasActive = this.active;
      boolean connected = this.autoConnect;
      this.applyStatus(this.status, "");
      this.setStatusMessage(wasActive, connected, prevMessage);
      this.setProgress(this.progressMin, this.progressMax, this.progressValue);
   }

   /**
    * Asks the synchronizer for the opposite of the last connected value from setStatusMessage;
    * setConnection must have been called first.
    */
   void toggleAutoConnect() {
      this.synchronizer.synchronize(!this.autoConnect);
   }

   /**
    * Only the disconnected and connected statuses act; any other status, FAILURE included, ignores
    * the request.
    */
   void toggleConnection() {
      if (this.status == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED) {
         TraceLogger.info("Manual connection requested");
         this.connectToHost();
      } else if (this.status == ConnectionStatus.CONNECTION_STATUS_CONNECTED) {
         TraceLogger.info("Manual disconnection requested");
         this.disconnectFromHost();
      }
   }

   /**
    * Waits for a view to attach, then for its result, holding the lock throughout except while
    * awaiting. Returns false if no view arrives in time. The same timeout, in seconds, is passed to
    * both waits.
    */
   public boolean waitForView(long timeoutSeconds) throws InterruptedException {
      this.lock.lock();

      boolean someBool;
      try {
         // A signal from attachView ends the wait early; a false return from await means the
         // timeout elapsed.
         if (this.view == null &&
               !this.connectedCondition.await(timeoutSeconds, TimeUnit.SECONDS)) {
            return false;
         }

         // awaitResult runs while the lock is held, so attachView, isReady and setPaused block
         // until it returns.
         someBool = this.view.awaitResult(timeoutSeconds);
      } finally {
         this.lock.unlock();
      }

      return someBool;
   }
}
