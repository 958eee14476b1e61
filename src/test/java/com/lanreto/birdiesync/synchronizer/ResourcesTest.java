package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MainApplication compiles
public class ResourcesTest {

	@Test
	public void appContextReadsTheAppsStrings() {
		assertEquals("BirdieSync", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
