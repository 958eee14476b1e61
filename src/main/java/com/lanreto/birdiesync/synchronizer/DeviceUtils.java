/*
 * Gathers device facts: build id, model, manufacturer, time-zone offset, files path, OS version
 * and a device identifier. Methods that need a Context go through AndroidHelper.getContext, so
 * setContext must already have run. getDeviceId chooses between the telephony id and an id kept in
 * the "BirdieSync" preferences, according to isOldDeviceIdUsed.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.sync.core.VersionNumber;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;

import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

public abstract class DeviceUtils {

    static String getBuildId(){
        return Build.ID;
    }

    static String getDeviceId() {
        String ret;
        if (isOldDeviceIdUsed()) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) AndroidHelper.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            ret = mTelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
        } else {
            final String DEVICE_ID = "deviceId";
            SharedPreferences prefs = AndroidHelper.getContext().getSharedPreferences("BirdieSync", Context.MODE_PRIVATE);
            ret = prefs.getString(DEVICE_ID, "");
            // The id is created once and read back from the preference afterwards, so it stays the
            // same while the app's data survives.
            if (StringUtils.isNullOrEmpty(ret)) {
                String serial = android.provider.Settings.Secure.getString(AndroidHelper.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // An empty ANDROID_ID, or one of the two listed values, is replaced by a random
                // UUID prefixed with "BS-".
                if (StringUtils.isNullOrEmpty(serial) || serial.equals("9774d56d682e549c") || serial.equals("95b7d373116e6a9b")) {
                    // Beware that ANDROID_ID with null or with value that equals
                    // "9774d56d682e549c"/"95b7d373116e6a9b" are known to exist on devices
                    ret = "BS-" + UUID.randomUUID().toString();
                } else {
                    ret = serial;
                }
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(DEVICE_ID, ret);
                edit.commit();
            }
        }
        return ret;
    }

    static String getModel() {
        String s = Build.MODEL;
        if (s != null) {
            return s;
        } else {
            return "<Android device>";
        }
    }

    static int getTimeZoneOffsetMinutes() {
        long nowInMillis = System.currentTimeMillis();
        int offsetMillis = TimeZone.getDefault().getOffset(nowInMillis);
        // Integer division drops seconds: an offset of +5:30 is 19,800,000 ms, giving 330 minutes;
        // zones behind UTC give negative minutes.
        int offsetMinutes = offsetMillis / (60 * 1000);
        return offsetMinutes;
    }

    static String getFilesPath() {
        String filesPath = AndroidHelper.getContext().getFilesDir().getAbsolutePath();
        return filesPath;
    }

    static VersionNumber getOsVersion() {
        String buildVersionRelease = Build.VERSION.RELEASE;
        Scanner sc;
        sc = new Scanner(buildVersionRelease).useDelimiter("\\D+");
        if (!sc.hasNextInt())
            throw new IllegalStateException("Cannot find number in build version release: " + buildVersionRelease);
        int major = sc.nextInt();
        int minor;
        if (sc.hasNextInt())
            minor = sc.nextInt();
        else
            minor = 0;
        VersionNumber versionNumber = new VersionNumber(major, minor, 0, 0);
        return versionNumber;
    }

    static String getManufacturer(){
        return Build.MANUFACTURER;
    }

    static boolean isOldDeviceIdUsed() {
        // With the flag off, the stored preference is ignored and getDeviceId takes the
        // preference-based path.
        if (!CalendarCompat.getInstance().enabled) {
            return false;
        }
        SharedPreferences prefs = AndroidHelper.getContext().getSharedPreferences("BirdieSync", Context.MODE_PRIVATE);
        String prefName = "isOldDeviceIdUsed";
        return prefs.getBoolean(prefName, false);
    }
}
