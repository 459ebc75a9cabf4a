// Stand-in for the RateThisApp library (not served by any registry): counts launches from the first
// use and asks for a store rating once the install-days or launch-count threshold is reached.
package com.kobakei.ratethisapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {

    private static final String PREFERENCES_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";

    private static Config config = new Config(7, 10);

    public static class Config {
        private final int criteriaInstallDays;
        private final int criteriaLaunchTimes;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            this.criteriaInstallDays = criteriaInstallDays;
            this.criteriaLaunchTimes = criteriaLaunchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /** Call from the launcher activity's onCreate: stores the install date once and counts this launch. */
    public static void onCreate(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(Activity activity) {
        if (!shouldShowRateDialog(activity)) {
            return false;
        }
        showRateDialog(activity);
        return true;
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installedFor = System.currentTimeMillis() - preferences.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        return preferences.getInt(KEY_LAUNCH_TIMES, 0) >= config.criteriaLaunchTimes
                || installedFor >= TimeUnit.DAYS.toMillis(config.criteriaInstallDays);
    }

    private static void showRateDialog(final Activity activity) {
        final SharedPreferences preferences = preferences(activity);
        // The dialog texts are fixed English in this stub; the library reads them from its own
        // string resources.
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    preferences.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                })
                .setNeutralButton("Later", (dialog, which) -> preferences.edit()
                        .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                        .putInt(KEY_LAUNCH_TIMES, 0)
                        .apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        preferences.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
