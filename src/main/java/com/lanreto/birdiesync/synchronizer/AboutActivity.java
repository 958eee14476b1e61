/*
 * Shows the about layout without a title bar and builds an AboutScreen over the activity.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class AboutActivity extends Activity {

	AboutScreen presenter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
		setContentView(R.layout.about);
		
		presenter = new AboutScreen(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// On a pause caused by an orientation change, the orientation is updated and the pause
		// notification to AndroidHelper is skipped.
		if (AndroidHelper.hasOrientationChanged(this)) {
			AndroidHelper.updateOrientation(this);
			
			return;
		}
		
		AndroidHelper.onActivityPaused();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		AndroidHelper.setTestMode(false);
	}
}
