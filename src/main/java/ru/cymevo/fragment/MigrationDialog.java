/*
 * Offers users of application type 1 a dialog that leads to a store page of another app, showing
 * it only on alternate calls. A counter in shared preferences drives the alternation. The
 * migration_shown flag, set only once a store page was actually opened, stops the offer for good.
 * Tracker events record each showing, each store opening and each dismissal without confirming.
 */
package ru.cymevo.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Browser;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ru.cymevo.Config;
import ru.cymevo.DialogHelper;
import ru.cymevo.R;
import ru.cymevo._AppCompatActivity;
import ru.cymevo._Application;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.beldelix.Density;

public class MigrationDialog {
    /**
     * Tells the dismiss listener whether the load button closed the dialog; it is static and reset
     * before each showing.
     */
    static boolean confirmed;

    /**
     * Returns false when skipped. It returns true once past the checks, even if building the
     * dialog then fails, and the caller's dismiss listener runs only if the dialog was shown.
     */
    public static boolean openIfNeeded(final _AppCompatActivity activity, final DialogInterface.OnDismissListener onDismissListener) {
        final _Application application = (_Application) activity.getApplicationContext();
        if (1 != application.getApplicationType()) {
            return false;
        }
        final SharedPreferences p = Config.getSharedPreferences(activity);

        boolean mig_shown = p.getBoolean("migration_shown", false);
        if(mig_shown) {
            return false;
        }

        // The count rises on every call that reaches it. With counts 0, 1, 2 and 3, the dialog
        // appears on the first and third calls and is skipped on the second and fourth.
        int shown_cnt = p.getInt("migration_shown_cnt", 0);

        // the dialog is shown on every second call only
        if(shown_cnt % 2 == 0) {
            Config.putInt(p, "migration_shown_cnt", shown_cnt + 1);

            TrackerEventHelper.sendEventStatistics(new TrackerEvent(application.getTracker(),
                    "app", "popup-consolidation-shown"));
        }
        else {
            Config.putInt(p, "migration_shown_cnt", shown_cnt + 1);
            return false;
        }


        confirmed = false;

        AlertDialog.Builder builder = DialogHelper.createBuilder(activity);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed) {
                    TrackerEventHelper.sendEventStatistics(new TrackerEvent(application.getTracker(),
                            "app", "later-consolidation-click"));
                }
                if (null != onDismissListener) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
        builder.setCancelable(true);
        try {
            final View v = activity.getLayoutInflater().inflate(R.layout.migration_dialog, null);

            float screenDensity = Density.getDensity(activity);
            final AlertDialog dialog = builder.create();

            // Padding of 12, 14, 12 and 0 dp is turned into pixels by density and rounded; for
            // example 12 dp at density 2.0 gives 24 px.
            dialog.setView(v, (int)((12)*screenDensity+0.5f), (int)((14)*screenDensity+0.5f), (int)((12)*screenDensity+0.5f), (int)((0)*screenDensity+0.5f));

            ((TextView)v.findViewById(R.id.txt2)).setText(activity.getString(
                    R.string.new_version_intro2,
                    "\uD83D\uDE80", "\uD83D\uDC1D","\uD83D\uDE0D","\uD83D\uDCCD"));

            v.findViewById(R.id.load).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        // Set before starting the store so the dismiss listener sends no later
                        // event.
                        confirmed = true;
                        // The web store address is tried first, and the market scheme address only
                        // if starting the first one throws.
                        if (!start(activity, application, p, "https://play.google.com/store/apps/details?id=ru.moygorod.android&referrer=utm_source%3Doldapps%26utm_medium%3Dsplashscreen%26anid%3Dadmob")) {
                            start(activity, application, p, "market://details?id=ru.moygorod.android");
                        }
                    } catch (Throwable t) {
                    }
                }
            });
            v.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Throwable t) {

                    }
                }
            });

            dialog.show();
        } catch (Throwable t) {
            // Any failure while building or showing the dialog is reported to the tracker instead
            // of being thrown.
            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(application), t, false);
        }


        return true;
    }

    /**
     * Opens url in a new task. Only if startActivity does not throw does it mark the migration as
     * done and send the download event; it returns whether it succeeded.
     */
    static boolean start(final _AppCompatActivity activity, _Application application, SharedPreferences p, String url)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());

            activity.startActivity(intent);
            Config.putBoolean(p, "migration_shown", true);
            TrackerEventHelper.sendEventStatistics(new TrackerEvent(application.getTracker(),
                    "app", "download-consolidation-click"));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
