package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

/**
 * Stand-in for androidx.core's ServiceCompat (not served by the reachable registries): only
 * startForeground, with the service type from API 29, where the platform takes it.
 */
public class ServiceCompat {
    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        if (Build.VERSION.SDK_INT >= 29)
            service.startForeground(id, notification, foregroundServiceType);
        else
            service.startForeground(id, notification);
    }
}
