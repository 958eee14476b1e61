/*
 * Hosts the settings screen. onCreate sets the layout and may switch the soft keyboard to pan mode
 * on short displays. It then builds a SyncSettingsTabs controller from the application's status
 * notifier and the initial tab, title and message passed as intent extras. Context-menu selections
 * are forwarded to that controller.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.lang.reflect.UndeclaredThrowableException;

public class SettingActivity extends Activity {
    SyncSettingsTabs settingController;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // settingController is set in onCreate, so this relies on onCreate having completed.
        return settingController.onContextItemSelected(item);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        StatusNotifier connectionController = MainApplication2.getInstance(SettingActivity.this, "SettingsActivity").getService().getStatusNotifier();

        try {
            // Adapt to different screen sizes
            int preferredSize = 580;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayHeight = AndroidHelper.pxToDp(displayMetrics.heightPixels);
            if (displayHeight == -1) {
                TraceLogger.warning("Cannot convert pixels to dp. Density is null.");
            }
            else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P && displayHeight < preferredSize) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
        catch (Exception e) {
            TraceLogger.errorWithException("Cannot check display metrics to adjust pan or size", e);
        }

        // getStringExtra returns null for a missing extra, and such nulls are passed to the
        // controller unchanged.
        String tabName = getIntent().getStringExtra("initialTabName");
        String messageTitle = getIntent().getStringExtra("initialTitle");
        String initialMessage = getIntent().getStringExtra("initialMessage");
        try {
            settingController = new SyncSettingsTabs(SettingActivity.this, connectionController, tabName, messageTitle, initialMessage);
        } catch (Exception e) {
            // The checked exception is wrapped as unchecked, so a failure here ends onCreate with
            // an exception.
            throw new UndeclaredThrowableException(e, "Cannot create setting view controller");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On an orientation change the orientation is updated and the test-mode check below is
        // skipped.
        if (AndroidHelper.hasOrientationChanged(this)) {
            AndroidHelper.updateOrientation(this);
            return;
        }

        AndroidHelper.isTestMode();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Test mode is cleared every time the activity starts.
        AndroidHelper.setTestMode(false);
    }
}
