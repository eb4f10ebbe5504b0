/*
 * Stores three boolean download settings in one private SharedPreferences file that
 * SellaTorDownloadStore also reuses for its task list, so all keys here share that file with the
 * stored tasks.
 */
package ir.sellator.appnew;

import android.content.Context;
import android.content.SharedPreferences;

final class DownloadPreferences {
    private static final String PREFS = "sellator_download_manager_v2";
    private static final String KEY_WIFI_ONLY = "wifi_only";
    private static final String KEY_PREFER_ADM = "prefer_adm";
    private static final String KEY_LEGACY_IMPORT_DONE = "legacy_import_done";

    private DownloadPreferences() { }

    /**
     * Going through the application context gives every caller the same preferences file, even
     * when it passes an Activity or Service.
     */
    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean wifiOnly(Context context) {
        return prefs(context).getBoolean(KEY_WIFI_ONLY, false);
    }

    static void setWifiOnly(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_WIFI_ONLY, value).apply();
    }

    /**
     * Unlike the other two flags, this one reads as true until something writes false.
     */
    static boolean preferAdm(Context context) {
        return prefs(context).getBoolean(KEY_PREFER_ADM, true);
    }

    static void setPreferAdm(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_PREFER_ADM, value).apply();
    }

    static boolean legacyImportDone(Context context) {
        return prefs(context).getBoolean(KEY_LEGACY_IMPORT_DONE, false);
    }

    /**
     * Only ever writes true; nothing here clears the flag again, and apply() saves it in the
     * background.
     */
    static void setLegacyImportDone(Context context) {
        prefs(context).edit().putBoolean(KEY_LEGACY_IMPORT_DONE, true).apply();
    }
}
