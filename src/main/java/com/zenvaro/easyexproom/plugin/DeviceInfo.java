/*
 * Gathers app and device facts into a string-keyed map and offers helpers that classify the
 * screen. getConstants reads version data from the package manager, Build fields, the ANDROID_ID
 * setting and the display density. isPad relies on the configuration's screen-size class.
 * isPadBySize and getDeviceType instead compute a physical diagonal in inches from pixel counts
 * and dpi. getConstants uses only isPad.
 */
package com.zenvaro.easyexproom.plugin;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    /**
     * Device classes with the display strings that getValue returns.
     */
    enum DeviceType {
        Phone("Phone"),
        TABLET("Tablet"),
        TV("Tv"),
        UNKNOWN("Unknown");

        private final String value;

        DeviceType(String v) {
            this.value = v;
        }

        public String getValue() {
            return value;
        }
    }

    private static final String VERSION_CODE = "versionCode";
    private static final String VERSION_NAME = "versionName";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK_INT = "sdkInt";
    private static final String INCREMENTAL = "incremental";
    private static final String MODEL = "model";
    private static final String BRAND = "brand";
    private static final String DEVICE_TYPE = "deviceType";
    private static final String UNIQUE_ID = "uniqueId";
    private static final String DENSITY = "density";

    /**
     * If any lookup throws, filling stops and the exception is swallowed. The map keeps the
     * entries added so far, so callers can get a partial map but never null.
     */
    public Map<String, Object> getConstants(Context context) {
        Map<String, Object> map = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            map.put(VERSION_CODE, packageInfo.versionCode);
            map.put(VERSION_NAME, packageInfo.versionName);
            map.put(OS_VERSION, Build.VERSION.RELEASE);
            map.put(SDK_INT, Build.VERSION.SDK_INT);
            map.put(INCREMENTAL, Build.VERSION.INCREMENTAL);
            map.put(MODEL, Build.MODEL);
            map.put(BRAND, Build.BRAND);
            // The value is the literal "Pad" or "Phone" from isPad, not a DeviceType string.
            map.put(DEVICE_TYPE, (isPad(context) ? "Pad" : "Phone"));
            // 在Android系统中取得的AndroidID ,该ID 是设备第一次启动时产生和存储的64bit的一个数
            // 　　当设备被wipe后该ID 会被清除，重新恢复出厂设置后该ID 将会被重置。
            map.put(UNIQUE_ID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Density is taken last, so a failure here still leaves every other entry in place.
            map.put(DENSITY, getDensity(context));

        } catch (Exception e) {
        }
        return map;
    }

    /**
     * DisplayMetrics.density is the logical scale factor, dpi / 160; for example 2.0 on a 320 dpi
     * screen.
     */
    public double getDensity(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.density;
    }


    /**
     * 方法描述：pad 返回 true，phone 返回false
     */
    public static boolean isPad(Context context) {
        // Keeps only the size bits of screenLayout. LARGE and XLARGE count as pad; SMALL, NORMAL
        // and UNDEFINED do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * 通过屏幕尺寸判断是否为pad
     *
     * @param inch 尺寸（寸）
     * @return 超过inch则为true，否则为false
     */
    public static boolean isPadBySize(Context context, float inch) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Physical width and height in inches, then Pythagoras: 1080x1920 pixels at 480 dpi gives
        // 2.25 and 4.0 inches, so a diagonal of about 4.59.
        double diagonalInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));

        // The bound is inclusive, so a diagonal exactly equal to inch counts as a pad.
        return diagonalInches >= inch;
    }

    private static DeviceType getDeviceType(Context context) {
        // A matching system feature is checked first and settles the result as TV before any
        // screen measurement.
        if (context.getApplicationContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            return DeviceType.TV;
        } else {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE); //获得UiModeManager
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return DeviceType.TV;
            } else {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    return DeviceType.UNKNOWN;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                // From API 17 getRealMetrics reports the full physical pixel size; older versions
                // fall back to getMetrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    wm.getDefaultDisplay().getRealMetrics(metrics);
                } else {
                    wm.getDefaultDisplay().getMetrics(metrics);
                }
                double x = Math.pow((double) metrics.widthPixels / metrics.xdpi, 2);
                double y = Math.pow((double) metrics.heightPixels / metrics.ydpi, 2);
                double screenInches = Math.sqrt(x + y); // 屏幕尺寸

                // 3 to 6.9 inches is Phone and above 6.9 up to 18 is Tablet; for example 4.59
                // gives Phone. Anything under 3 or over 18 gives UNKNOWN.
                if (screenInches >= 3 && screenInches <= 6.9) {
                    return DeviceType.Phone;
                } else if (screenInches > 6.9 && screenInches <= 18) {
                    return DeviceType.TABLET;
                } else {
                    return DeviceType.UNKNOWN;
                }
            }
        }
    }

}
