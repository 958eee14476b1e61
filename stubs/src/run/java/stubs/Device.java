package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part under Robolectric: the contacts and calendar provider stand-ins (the calendar
 * one listed by the package manager, where the app looks it up), the permissions a user grants,
 * the scheduled jobs and started services Android would run, USB plugged or not, and the main
 * looper running while the app's threads work.
 */
public class Device {
    static final Set<Integer> startedJobs = new HashSet<Integer>();
    static final Map<String, ServiceController<? extends Service>> runningServices = new HashMap<>();
    static int lastStartId;

    /** What a device has before the app starts: the providers and the battery's sticky state. */
    public static void boot(Application app) {
        installProviders(app);
        plugUsb(app, false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The sync adapter the app declares (res/xml/syncadapter.xml)
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.lanreto.birdiesync", false, true)});
    }

    public static void installProviders(Application app) {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ProviderInfo calendar = new ProviderInfo();
        calendar.authority = CalendarProviderStub.AUTHORITY;
        calendar.name = CalendarProviderStub.class.getName();
        calendar.packageName = "com.android.providers.calendar";
        PackageInfo calendarPackage = new PackageInfo();
        calendarPackage.packageName = calendar.packageName;
        calendarPackage.applicationInfo = new ApplicationInfo();
        calendarPackage.applicationInfo.packageName = calendar.packageName;
        calendarPackage.providers = new ProviderInfo[] {calendar};
        Shadows.shadowOf(app.getPackageManager()).installPackage(calendarPackage);
        Robolectric.buildContentProvider(CalendarProviderStub.class).create(calendar);
    }

    public static void grantPermissions(Application app) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Answers the permission request an activity made, as a user granting all. */
    public static void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Starts each scheduled job not started yet, as the job scheduler would. */
    public static void runScheduledJobs(Application app) throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.isPeriodic() || !startedJobs.add(job.getId()))
                continue;
            Class<? extends JobService> serviceClass = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            JobService service = Robolectric.buildService(serviceClass).create().get();
            service.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        }
    }

    /**
     * Gives each service the app started its start command, creating the service first if it is
     * not running, as Android would; a service that stopped itself is destroyed.
     */
    public static void runStartedServices(Application app) throws Exception {
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = runningServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                runningServices.put(name, service);
            }
            service.withIntent(started).startCommand(0, ++lastStartId);
        }
        for (ServiceController<? extends Service> service : runningServices.values().toArray(new ServiceController<?>[0]))
            if (Shadows.shadowOf(service.get()).isStoppedBySelf())
                runningServices.remove(service.get().getClass().getName()).destroy();
    }

    /** The device booted with the app's permissions granted, and the app started as Android starts it. */
    public static void powerOn(Application app) throws Exception {
        boot(app);
        grantPermissions(app);
        runScheduledJobs(app);
    }

    /** The user opens an activity and grants what it asks for. */
    public static <T extends Activity> T launch(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        answerPermissionRequest(activity);
        return activity;
    }

    /** USB plugged with debugging on, or unplugged. */
    public static void plugUsb(Application app, boolean plugged) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, plugged ? 1 : 0);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0);
        app.sendStickyBroadcast(battery);
    }

    /** Runs the main looper and the started services until the condition holds; false after timeoutMillis. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            runStartedServices(RuntimeEnvironment.getApplication());
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
