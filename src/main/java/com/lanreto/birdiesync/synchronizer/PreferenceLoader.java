/*
 * Builds the paths of the app's preference files inside the directory given by
 * AndroidHelper.getFilesPath, and loads the server and application preferences from them.
 * loadPreferences is the only method that reads anything; the others only return path strings.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;

import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.io.File;

/**
 * Preference file paths and loading
 *
 */
public abstract class PreferenceLoader
{
    public static String getDevicePreferencesPath(Context context) {
        String path = AndroidHelper.getFilesPath(context) + "/";
        return path + "DevicePreferences.xml";
    }
    
    public static String getPreferencesPath(Context context) {
        String path = AndroidHelper.getFilesPath(context) + "/";
        return path + "Preferences.xml";
    }
    
    /**
     * Resolves to the same DevicePreferences.xml as getDevicePreferencesPath.
     */
    public static String getServerPreferencesPath(Context context) {
        String path = AndroidHelper.getFilesPath(context) + "/";
        return path + "DevicePreferences.xml";
    }
    
    /** Where the preferences lay before they moved to the files folder */
    public static String getOldFilePath(Context context) {
        // Points one level above the files directory.
        return new File(AndroidHelper.getFilesPath(context)).getParent() + "/Preferences.xml";
    }

    public static String getAccountCachePath(Context context) {
        return AndroidHelper.getFilesPath(context) + "/AccountCache.xml";
    }

    /** Load application wide preferences */
    public static void loadPreferences(Context context, boolean ignoreErrors) {
        ServerPreference.getInstance().loadFromPath(getServerPreferencesPath(context));
        String path = getPreferencesPath(context);
        // The path is registered even when the file is missing; only an existing file is actually
        // read, and only then is legacy mode applied.
        Preference.getInstance().loadFromPath(path);
        File file = new File(path);
        if (file.exists()) {
            try {
                // ignoreErrors turns strict loading off for this one load, and the finally block
                // turns it back on whatever happens.
                Preference.getInstance().setStrictLoading(!ignoreErrors);
                Preference.getInstance().loadFile();
            } catch (Exception e) {
                // A load error is logged, and legacy mode is still taken from whatever was loaded.
                TraceLogger.warning("Impossible to load preferences: " + e.getMessage());
            } finally {
                Preference.getInstance().setStrictLoading(true);
            }
             // Initialize legacy mode
            CalendarCompat.getInstance().setEnabled(Preference.getInstance().isLegacyModeEnabled);
        }
     }

}
