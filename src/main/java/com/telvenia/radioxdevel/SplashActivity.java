/*
 * Shows the loading screen while the application fetches the radio config and gives the
 * application's static callbacks a way to act on it. The application calls openMainActivity after
 * a successful fetch, or showLoadError after a failure. openMainActivity starts MainActivity
 * unless one exists and finishes the splash. showLoadError replaces the progress bar with a
 * message and opens a retry dialog. The splash is locked to portrait, and the lock is lifted just
 * before the hand-off.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.telvenia.radiocafe.R;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Set in onCreate and never cleared. Every static method reaches the screen through it.
     */
    private static SplashActivity instance = null;

    public static void openMainActivity() {
        try {
            Log.d(TAG, "IsCarUiMode 3");

                // When MainActivity already exists, nothing is started and the splash stays open,
                // although onResume finishes it.
                if (MainActivity.getInstance() == null) {
                    Log.d(TAG,"IsCarUiMode 4");
                    instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Intent intent = new Intent(instance, MainActivity.class);
                    instance.startActivity(intent);
                    instance.finish();
                }
        }
        catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());

            System.exit(0);
        }
    }

    public static void showLoadError(Context context) {
        try {
            instance.findViewById(R.id.splash_progress_bar).setVisibility(View.INVISIBLE);

            ((AppCompatTextView) instance.findViewById(R.id.splash_loading_textview)).setText(R.string.splash_dialog_title);

            showRetryDialog(context);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private static void showRetryDialog(final Context context) {
        // The dialog is only built while the splash is alive and not finishing, so a late error
        // after the hand-off shows nothing.
        if (instance != null && !instance.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.splash_dialog_title);
            builder.setMessage(R.string.splash_dialog_check_connection_msg);
            builder.setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    instance.findViewById(R.id.splash_progress_bar).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) instance.findViewById(R.id.splash_loading_textview)).setText(R.string.loading);

                    // Retry repeats the whole fetch. Success then calls openMainActivity, and
                    // another failure reopens this dialog.
                    RadioTelveniaApplication.fetchRadioResult(context);
                }
            });
            builder.setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    instance.finish();
                    System.exit(0);
                }
            });
            // Non-cancelable, so Back cannot dismiss it; the user must choose Retry or Close.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In car mode, the task is sent to the back before the layout is even set.
        if (MyAndroidAutoMusicService.isCarMode(this)) {
            Log.d(TAG, "car step 6 IsCarUiMode 2");
            moveTaskToBack(true);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        instance = this;

        try {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to a splash after MainActivity exists closes it at once.
        if (MainActivity.getInstance() != null) {
            instance.finish();
        }
    }
}
