/*
 * Starts no screen of its own. As the root of a fresh task it launches the splash screen; with an
 * existing task outside car mode it brings MainActivity to the front; in car mode with an existing
 * task it launches nothing. It finishes in every case.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationPlayerActivity extends AppCompatActivity {

    private final static String TAG = NotificationPlayerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "car step 4 " + MyAndroidAutoMusicService.isCarMode(this));
        if (isTaskRoot()) {
            Log.d(TAG, "car step 5a");
            // No task yet: start the app from the splash screen
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } else if (!MyAndroidAutoMusicService.isCarMode(this)) {
            // Bring the existing main activity to the front
            Log.d(TAG, "car step 5b");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        // Finishing on every path leaves no entry for this activity on the back stack.
        finish();
    }
}
