/*
 * Static helpers around a process-wide Context that setContext must store before most calls, since
 * getContext feeds the package, Wi-Fi, provider, SSID and vendor lookups. The cursor readers look
 * a column up by name on each call and then read it, with getDate mapping 0 to null.
 * updateOrientation sets a cached orientation value, and hasOrientationChanged compares the
 * current display against it. Other helpers convert between dp and pixels, build SQL equality
 * clauses and render drawables to PNG bytes.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowManager;

import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class AndroidHelper {

    /**
     * Shared by every static method that calls getContext; volatile so a value set on one thread
     * is seen on others.
     */
    static volatile Context context;

    static boolean testMode;
    /**
     * Stays -1 until updateOrientation runs, so hasOrientationChanged reports true before then.
     */
    public static int orientation = -1;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void updateOrientation(Context context) {
        orientation = getOrientation(context);
    }

    static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The cast truncates: 3 dp at density 1.5 gives 4.5, returned as 4 (dpToPxScaled would
        // give 5).
        float ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

        return (int) ret;
    }

    public static List<String> getProviderAuthorities() {
        List<String> authorities = new ArrayList<String>();
        PackageManager packageManager = getContext().getPackageManager();
        for (PackageInfo pack : packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            ProviderInfo[] providers = pack.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    String authority = provider.authority;
                    if (authority != null) {
                        // One provider can declare several authorities joined by ';', so each part
                        // becomes its own entry; nothing removes duplicates across packages.
                        Collections.addAll(authorities, authority.split(";"));
                    }
                }
            }
        }
        return authorities;
    }

    public static void logProviderAuthorities(){
        List<String> authorities = getProviderAuthorities();
        for (String auth: authorities) {
            TraceLogger.info("Provider authority: " + auth);
        }
    }

    public static void logDhcpInfo(){
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        // Log the information
        TraceLogger.info("IP Address: " + IpAddressUtils.intToIp(dhcpInfo.ipAddress) +
                ", Gateway: " + IpAddressUtils.intToIp(dhcpInfo.gateway) +
                ", Subnet Mask: " + IpAddressUtils.intToIp(dhcpInfo.netmask) +
                ", DNS 1: " + IpAddressUtils.intToIp(dhcpInfo.dns1) +
                ", DNS 2: " + IpAddressUtils.intToIp(dhcpInfo.dns2) +
                ", Server IP: " + IpAddressUtils.intToIp(dhcpInfo.serverAddress) +
                ", Lease Time: " + dhcpInfo.leaseDuration);
    }

    static String whereClause(String columnName, String columnValue) {
        // Null becomes an ISNULL test because SQL equality with NULL never holds; for example,
        // column name and value O'Neil yield name = 'O''Neil'.
        if (columnValue == null)
            return columnName + " ISNULL";
        // Double single quotes so the value stays a literal
        return columnName + " = '" + columnValue.replace("'", "''") + "'";
    }

    public static byte[] getBlob(Cursor c, String column) {
        return c.getBlob(c.getColumnIndex(column));
    }

    public static boolean getBoolean(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column)) != 0;
    }

    public static SyncDate getDate(Cursor c, String column) {
        long croppedMillis = c.getLong(c.getColumnIndex(column));
        // Zero stored millis is read as no date, so a real epoch-zero timestamp also comes back as
        // null.
        if (croppedMillis == 0) return null;
        return new SyncDate(new Date(croppedMillis));
    }

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndex(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    public static int getOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The default display's orientation value, which this class only compares for equality in
        // hasOrientationChanged.
        return wm.getDefaultDisplay().getOrientation();
    }

    static String getFilesPath(Context context) {
        String filesPath = context.getFilesDir().getAbsolutePath();
        return new String(filesPath);
    }


    // Convert drawable to png binary
    static byte[] drawableToPng(Drawable drawable) {
        Bitmap bitmap = null;
        // Reuses the drawable's own bitmap when it has one; other drawables, or bitmap drawables
        // holding no bitmap, are drawn onto a new ARGB_8888 bitmap of their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        }
        if (bitmap == null) {
            // A drawable without a positive intrinsic width and height cannot size a bitmap, so
            // the method returns null and callers must handle that.
            if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    static int pxToDp(int px) {
        float densid = Resources.getSystem().getDisplayMetrics().density;
        // Guards the division below; -1 signals the density was unavailable. For example, 300 px
        // at density 2.0 gives 150 dp.
        if (densid == 0)
            return -1;
        return (int) (px / densid);
    }

    static int dpToPxScaled(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    static void showMessage(Activity activity, String message, String detail) {
        ConfirmDialog dlg = new ConfirmDialog(activity, null, null, false, null);
        dlg.setMessage(message);
        dlg.setDetail(detail);
        dlg.show();
    }

    static boolean isSdkProductLegacy(){
        return !"sdk".equals(Build.PRODUCT);
    }

    static boolean isSdkProduct() {
        if (("sdk".equals(Build.PRODUCT))) return true;
        return false;
    }

    static boolean isCyanogenMod() {
        // Only the first call runs the three checks (the os.version text, a system feature and a
        // resolvable provider), and any one of them makes the result true; later calls return the
        // cached Boolean.
        if (cyanogenMod != null)
            return cyanogenMod;
        String osVersion = System.getProperty("os.version");
        if ((osVersion != null && osVersion.contains("cyanogenmod"))
                || getContext().getPackageManager().hasSystemFeature("com.cyanogenmod.android")
                || hasContentProvider("com.cyanogenmod.cmparts.provider.Settings")) {
            cyanogenMod = true;
        } else  {
            cyanogenMod = false;
        }
        return cyanogenMod;
    }

    /**
     * Null means not yet computed; volatile so the cached answer is visible across threads.
     */
    static volatile Boolean cyanogenMod = null;

    public static String getWifiSsid(){
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public static boolean hasContentProvider(String authority) {
        // Flags of 0 ask only whether the authority resolves, with no extra provider metadata.
        boolean ret = getContext().getPackageManager().resolveContentProvider(authority, 0) != null;
        return ret;
    }

    public static boolean hasOrientationChanged(Context context) {
        int currentOrientation;
        currentOrientation = getOrientation(context);
        {
            // The cached value is not updated here, so the answer stays true until
            // updateOrientation sets a new baseline.
            return orientation != currentOrientation;
        }
    }


    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    /**
     * A screen of the app paused: unless the app is only switching between its own screens
     * (testMode), it has left the foreground.
     */
    public static void onActivityPaused() {
        if (!testMode)
            TraceLogger.info("Application left the foreground");
    }


}
