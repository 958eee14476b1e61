package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Stand-in for androidx.core's ContextCompat (not served by the reachable registries): only the
 * receiver registration the app calls. The flags are passed on from API 26, where the platform
 * takes them.
 */
public class ContextCompat {
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 26)
            return context.registerReceiver(receiver, filter, flags);
        return context.registerReceiver(receiver, filter);
    }
}
