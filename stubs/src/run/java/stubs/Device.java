package stubs;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The device's part under Robolectric: installs the contacts and calendar provider stand-ins
 * (the calendar one listed by the package manager, as the app looks it up there) and grants the
 * permissions a user would grant.
 */
public class Device {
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
}
