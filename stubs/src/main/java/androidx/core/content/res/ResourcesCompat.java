package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for androidx.core's ResourcesCompat (not served by the reachable registries): only
 * getDrawable, which the platform has had with a theme since API 21.
 */
public class ResourcesCompat {
    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
