package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own and leaves the TabWidget
 * empty; these empty shadows let TabHost and its TabSpec run the platform's code, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
