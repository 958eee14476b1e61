/*
 * Binds the main screen buttons to actions and lets any thread update that screen. The constructor
 * attaches click listeners that open settings, about or the options menu, or start a connect or
 * auto-connect through StatusNotifier. Each setter wraps its value in a small Runnable and posts
 * it with runOnUiThread, and the Runnable finds its view by id only when it runs. Some setter
 * names do not match what they touch, so check the posted updater before changing one. Dialog
 * helpers and the activity launchers also run through the activity.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.BlockingGate;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

public class MainScreenUi {
    private MainActivity activity;
    private StatusNotifier statusNotifier;
    private View.OnClickListener syncListener;
    private View.OnClickListener settingsListener;
    private View.OnClickListener aboutListener;
    private View.OnClickListener menuListener;
    private View.OnClickListener toggleListener;

    /**
     * Enables or disables the banner action button; it is posted by setConnectEnabled.
     */
    private class ActionButtonEnabler implements Runnable {
        boolean enabled;
        public ActionButtonEnabler(boolean enabled) {
            this.enabled = enabled;
        }
        @Override
        public void run() {
            Button b = (Button)activity.findViewById(R.id.banner_action_button);
            b.setEnabled(enabled);
        }
    }

    /**
     * Shows or hides the activity's indeterminate progress indicator; it is posted by
     * setSyncingState.
     */
    private class IndeterminateProgressUpdater implements Runnable {
        boolean indeterminate;
        public IndeterminateProgressUpdater(boolean indeterminate) {
            this.indeterminate = indeterminate;
        }
        @Override
        public void run() {
            activity.setProgressBarIndeterminateVisibility(indeterminate);
        }
    }

    /**
     * Puts the given drawable to the left of the banner action button, with the other sides
     * cleared.
     */
    private class SyncIconUpdater implements Runnable {
        int iconRes;
        public SyncIconUpdater(int iconRes) {
            this.iconRes = iconRes;
        }
        @Override
        public void run() {
            Button b = (Button)activity.findViewById(R.id.banner_action_button);
            Drawable d = ResourcesCompat.getDrawable(AndroidHelper.getContext().getResources(), iconRes, null);
            b.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

    /**
     * Enables or disables the connect button; it is posted by setToggleEnabled.
     */
    private class ConnectButtonEnabler implements Runnable {
        boolean enabled;
        public ConnectButtonEnabler(boolean enabled) {
            this.enabled = enabled;
        }
        @Override
        public void run() {
            Button b = (Button)activity.findViewById(R.id.connect_button);
            b.setEnabled(enabled);
        }
    }

    private class ProgressUpdater implements Runnable {
        int max;
        int progress;
        public ProgressUpdater(int max, int progress) {
            this.max = max;
            this.progress = progress;
        }
        @Override
        public void run() {
            ProgressBar p = (ProgressBar)activity.findViewById(R.id.sync_progress_bar);
            // The max is set before the progress, so the new progress is checked against the new
            // max rather than the old one.
            p.setMax(max);
            p.setProgress(progress);

            // A failure while swapping the drawable is logged and does not undo the max and
            // progress already set.
            try {
                p.getProgressDrawable().mutate();
                p.setProgressDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.progressbar_mshw, null));
            } catch (Exception e) {
                TraceLogger.errorWithException("Cannot set progress bar color", e);
            }
        }
    }

    /**
     * Enables or disables the toggle button; it is posted by setToggleChecked.
     */
    private class ToggleButtonUpdater implements Runnable {
        boolean enabled;
        public ToggleButtonUpdater(boolean enabled) {
            this.enabled = enabled;
        }
        @Override
        public void run() {
            ImageButton toggleButton = (ImageButton) activity.findViewById(R.id.toggle_button);
            toggleButton.setEnabled(enabled);
            // The grey filter applies only when CalendarCompat is disabled and the button is
            // disabled; in every other case any filter is cleared.
            if (!CalendarCompat.getInstance().enabled) {
                if (!enabled) {
                    // Show the disabled button in grayscale
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    toggleButton.setColorFilter(filter);
                } else {
                    toggleButton.setColorFilter(null);
                }
            } else {
                toggleButton.setColorFilter(null);
            }
        }
    }

    private class StatusTextUpdater implements Runnable {
        String text;
        public StatusTextUpdater(String text) {
            this.text = text;
        }
        @Override
        public void run() {
            TextView t = (TextView)activity.findViewById(R.id.status_text);
            t.setText(text);
        }
    }

    /**
     * Swaps the toggle button image between its enabled and disabled drawables; it is posted by
     * setActionEnabled.
     */
    private class ToggleImageUpdater implements Runnable {
        boolean checked;
        public ToggleImageUpdater(boolean checked) {
            this.checked = checked;
        }
        @Override
        public void run() {
            int imageRes = checked ? R.drawable.action_toggle_button_enabled : R.drawable.action_toggle_button_disabled;
            ImageButton toggleButton = (ImageButton) activity.findViewById(R.id.toggle_button);
            toggleButton.setImageResource(imageRes);
        }
    }

    /**
     * Presses the dialog's positive button on the UI thread, doing nothing for a null dialog; it
     * is posted by showDialog.
     */
    private class DialogButtonClicker implements Runnable {
        private Dialog dialog;
        public DialogButtonClicker(Dialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void run() {
            if (this.dialog != null) {
                Button okButton = (Button) this.dialog.findViewById(R.id.positive_button);
                okButton.performClick();
            }
        }
    }

    interface DialogListener {
        void onShown(Dialog dialog);
        void onDismissed(Dialog dialog);
    }

    /**
     * Builds and shows a message dialog; channel is stored but never read here.
     */
    private class DialogShower implements Runnable {
        DialogChannel channel;
        String message;
        DialogListener listener;
        String title;
        String address;
        BlockingGate option;
        public DialogShower(DialogChannel channel, String title, String message, String address, BlockingGate option, DialogListener listener) {
            this.channel = channel;
            this.title = title;
            this.message = message;
            this.address = address;
            this.option = option;
            this.listener = listener;
        }
        @Override
        public void run() {
            // With an address, the dialog is shown only while ConfirmDialog.isNotDismissed reports
            // true for it; with no address it is always shown.
            if (address != null && !ConfirmDialog.isNotDismissed(address))
                return;

            ConfirmDialog messageDialog = new ConfirmDialog(activity, address, option, false, null);
            messageDialog.setMessage(title);
            messageDialog.setDetail(message);
            final Dialog dialog = messageDialog.createDialog();
            // The listener gets the same Dialog instance in onDismissed that it receives in
            // onShown.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (listener != null) {
                        listener.onDismissed(dialog);
                    }
                }
            });
            messageDialog.show();

            if (listener != null)
                listener.onShown(dialog);
        }
    }

    MainScreenUi(MainActivity activity, StatusNotifier statusNotifier) {
        this.activity = activity;
        this.statusNotifier = statusNotifier;

        // The connect button opens settings, and the banner action button runs the connect check.
        settingsListener = new View.OnClickListener() {
            public void onClick(View v) { onSettingsClicked(v); }
        };
        Button settingsButton = (Button)activity.findViewById(R.id.connect_button);
        settingsButton.setOnClickListener(settingsListener);

        syncListener = new View.OnClickListener() {
            public void onClick(View v) { onSyncClicked(v); }
        };
        Button syncButton = (Button)activity.findViewById(R.id.banner_action_button);
        syncButton.setOnClickListener(syncListener);

        // The toggle button connects like the banner button while CalendarCompat is enabled, and
        // otherwise switches auto-connect.
        toggleListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (CalendarCompat.getInstance().enabled) {
                    onSyncClicked(v);
                } else {
                    onToggleClicked(v);
                }
            }
        };
        ImageButton toggleButton = (ImageButton)activity.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(toggleListener);

        aboutListener = new View.OnClickListener() {
            public void onClick(View v) { onAboutClicked(v); }
        };
        ImageButton aboutButton = (ImageButton)activity.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(aboutListener);

        menuListener = new View.OnClickListener() {
            public void onClick(View v) { onMenuClicked(v); }
        };
        // The settings_button id holds the menu button, which opens the options menu.
        ImageButton menuButton = (ImageButton)activity.findViewById(R.id.settings_button);
        menuButton.setOnClickListener(menuListener);
    }

    private void runSync() {
        statusNotifier.toggleAutoConnect();
    }

    private void checkAndSync() {
        // Open the settings if credentials or a host are missing while disconnected

        boolean hasIdenity;
        // With CalendarCompat enabled, a stored password alone counts as an identity; otherwise
        // both a user name and a user password are needed.
        if (CalendarCompat.getInstance().enabled) {
            hasIdenity = !BinaryUtils.isNullOrEmpty(Preference.getInstance().password);
        } else {
            hasIdenity = !StringUtils.isNullOrEmpty(Preference.getInstance().userName) && !BinaryUtils.isNullOrEmpty(Preference.getInstance().userPassword);
        }
        // Settings open only when disconnected and either discovery is off with no host address,
        // or no identity is stored. For example, disconnected with discovery on and a user name
        // but no password opens settings, while the same state when not disconnected toggles the
        // connection.
        if (this.statusNotifier.getStatus() == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED && ((!Preference.getInstance().isHostDiscoveryEnabled && StringUtils.isNullOrEmpty(Preference.getInstance().currentHostAddress)) || !hasIdenity)) {
            openSettings();
            return;
        }

        this.statusNotifier.toggleConnection();
    }

    /**
     * Exceptions from the check or the connection toggle are logged here, not passed to the click
     * dispatcher.
     */
    private void onSyncClicked(View view) {
        try {
            checkAndSync();
        } catch ( Exception ex ) {
            TraceLogger.errorWithStack(ex);
        }
    }

    private void onAboutClicked(View view) {
        openAbout();
    }

    private void onMenuClicked(View view) {
        activity.openOptionsMenu();
    }

    private void onSettingsClicked(View view) {
        openSettings();
    }

    private void onToggleClicked(View view) {
        try {
            runSync();
        } catch ( Exception ex ) {
            TraceLogger.errorWithStack(ex);
        }
    }

    void showMessage(String message) {
    }

    /**
     * Despite the name, this changes the toggle button's enabled state and grey filter, not its
     * image.
     */
    void setToggleChecked(boolean enabled) {
        activity.runOnUiThread(new ToggleButtonUpdater(enabled));
    }

    /**
     * Despite the name, this sets the toggle button's checked or unchecked image.
     */
    void setActionEnabled(boolean checked) {
        activity.runOnUiThread(new ToggleImageUpdater(checked));
    }

    /**
     * Changes the connect button's enabled state, not the toggle button's.
     */
    void setToggleEnabled(boolean enabled) {
        activity.runOnUiThread(new ConnectButtonEnabler(enabled));
    }

    void setStatusText(String text) {
        activity.runOnUiThread(new StatusTextUpdater(text));
    }

    void setSyncIcon(int icon) {
        activity.runOnUiThread(new SyncIconUpdater(icon));
    }

    /**
     * Changes the banner action button's enabled state, not the connect button's.
     */
    void setConnectEnabled(boolean enabled) {
        activity.runOnUiThread(new ActionButtonEnabler(enabled));
    }

    void setProgress(int max, int progress) {
        activity.runOnUiThread(new ProgressUpdater(max, progress));
    }

    void setSyncingState(boolean enabled) {
        activity.runOnUiThread(new IndeterminateProgressUpdater(enabled));
    }

    public boolean canSync() {
        return activity.isForeground();
    }

    /**
     * The dialog is built on the UI thread, so the caller returns before it is shown, and the
     * listener reports when it is shown and dismissed.
     */
    void showHostDialog(DialogChannel channel, String title, String message, String address, BlockingGate item, DialogListener listener) {
        activity.runOnUiThread(new DialogShower(channel, title, message, address, item, listener));
    }

    /**
     * Presses the dialog's positive button on the UI thread instead of showing the dialog.
     */
    void showDialog(Dialog dialog) {
        activity.runOnUiThread(new DialogButtonClicker(dialog));
    }

    /**
     * Returns the activity's result for waiting up to timeout for the foreground state.
     */
    public boolean awaitResult(long timeout) throws InterruptedException {
        return activity.waitForForeground(timeout);
    }

    /**
     * The activity is set on the task before it is posted, so it is available when run executes.
     */
    public void runOnUi(WaitDialogTask relation) {
        relation.setActivity(activity);
        activity.runOnUiThread(relation);
    }

    void openAbout() {
        AndroidHelper.setTestMode(true);
        Context context = AndroidHelper.getContext();
        // Started from the context returned by AndroidHelper rather than from the activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        Intent setupServiceIntent = new Intent(activity.getBaseContext(), AboutActivity.class);
        setupServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(setupServiceIntent);
    }

    void openSettings() {
        AndroidHelper.setTestMode(true);
        Context context = AndroidHelper.getContext();
        Intent setupServiceIntent = new Intent(activity.getBaseContext(), SettingActivity.class);
        setupServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(setupServiceIntent);
    }
}
