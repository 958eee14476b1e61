/*
 * Wires the about layout. It looks up the close button and the version label in the given
 * activity, and sets the label to the product name plus the display form of a parsed version
 * string. Close clicks go to onCloseClicked, which finishes the activity.
 */
package com.lanreto.birdiesync.synchronizer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.sync.core.VersionNumber;

public class AboutScreen {
    Button closeButton;
    private TextView versionText;
    private View.OnClickListener clickListener;
    private AboutActivity activity;

    AboutScreen(AboutActivity aboutActivity) {
        closeButton = (Button)aboutActivity.findViewById(R.id.close_button);
        versionText = (TextView)aboutActivity.findViewById(R.id.version_text);

        activity = aboutActivity;

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        };

        closeButton.setOnClickListener(clickListener);

        versionText.setText("BirdieSync " + VersionNumber.parse("3.0.0.23").getDisplayName());
    }

    void onCloseClicked() {
        AndroidHelper.setTestMode(true);
        activity.finish();
    }
}
