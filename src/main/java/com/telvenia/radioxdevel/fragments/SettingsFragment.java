/*
 * Settings screen with three switches: autoplay, the live level meter, and push notifications
 * through MyOneSignal. onCreateView tints the icons and switches with MainActivity's static
 * colors, hides the meter row when the app reports no meter, and hides the notification row when
 * MyOneSignal is not initialized. It then sets the autoplay and meter switches from the host's
 * PlaybackController and attaches listeners that write each change to the default
 * SharedPreferences. The notification switch has no preference behind it: touching it opens the
 * system notification settings, and each onResume sets the switch again from the permission state
 * after a short delay.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyOneSignal;

public class SettingsFragment extends Fragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Host activity cast in onAttach and cleared in onDetach; onCreateView and the meter switch
     * listener call it.
     */
    private PlaybackController listener;
    private View rootView;
    private SwitchCompat autoplaySwitch;
    private SwitchCompat meterSwitch;
    /**
     * Reflects the notification permission, not a stored preference.
     */
    private SwitchCompat oneSignalSwitch;

    /**
     * No arguments are set here, so the branch in onCreate that reads arguments is skipped for
     * instances made this way.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Reads the permission 250 ms after the call rather than at once; the first log line records
     * the value seen immediately for comparison. Setting the switch here triggers nothing, because
     * this switch has only a touch listener and no checked-change listener.
     */
    private void updateOneSignalSwitch() {
        Log.d(TAG, "OneSignal oneSignalSwitchCheck 1 " + MyOneSignal.isPermissionGranted());
        if (oneSignalSwitch != null) {
            // Called from onResume on the main thread, so this looper is the main one and the
            // runnable touches the views on the UI thread.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    boolean permissionGranted = MyOneSignal.isPermissionGranted();
                    Log.d(TAG, "OneSignal oneSignalSwitchCheck 2 " + permissionGranted);
                    oneSignalSwitch.setChecked(permissionGranted);
                    oneSignalSwitch.setText(permissionGranted?R.string.settings_onesignal_on:R.string.settings_onesignal_off);
                }
            }, 250);
        }
    }

    /**
     * Needs all three switch fields, so it must run after they are found in onCreateView; hidden
     * rows are still tinted.
     */
    private void tintSwitches() {
// Thumb color states
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] {  android.R.attr.state_checked }
        };

// Define thumb colors
        int[] thumbColors = new int[] {
                Color.WHITE,              // Unckecked thumb color
                MainActivity.iconBaseColor  // Checked thumb color
        };

        // Set thumb color
        DrawableCompat.setTintList(
                DrawableCompat.wrap(autoplaySwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );

// Track colors
        int[] trackColors = new int[] {
                Color.LTGRAY,             // Grey when unckecked
                MainActivity.darkIconColor  // Dark icon color when checked
        };

// Set track color
        DrawableCompat.setTintList(
                DrawableCompat.wrap(autoplaySwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(meterSwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );
        DrawableCompat.setTintList(
                DrawableCompat.wrap(meterSwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        DrawableCompat.setTintList(
                DrawableCompat.wrap(oneSignalSwitch.getThumbDrawable()),
                new ColorStateList(states, thumbColors)
        );
        DrawableCompat.setTintList(
                DrawableCompat.wrap(oneSignalSwitch.getTrackDrawable()),
                new ColorStateList(states, trackColors)
        );

        autoplaySwitch.setTextColor(MainActivity.subtitleColor);
        meterSwitch.setTextColor(MainActivity.subtitleColor);
        oneSignalSwitch.setTextColor(MainActivity.subtitleColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the return from the system notification screen opened by the touch
        // listener, which updates the switch to the permission the user just set.
        updateOneSignalSwitch();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // set icon color
        ((android.widget.ImageView)rootView.findViewById(R.id.settings_autoplay_image)).setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
        ((android.widget.ImageView)rootView.findViewById(R.id.settings_meter_image)).setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
        ((android.widget.ImageView)rootView.findViewById(R.id.settings_onesignal_image)).setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
        autoplaySwitch = rootView.findViewById(R.id.settings_autoplay_switch);
        meterSwitch = rootView.findViewById(R.id.settings_meter_switch);
        oneSignalSwitch = rootView.findViewById(R.id.settings_onesignal_switch);
        // Only the row is hidden; the switch is still looked up and tinted, so tintSwitches does
        // not meet a null.
        if (!RadioTelveniaApplication.getInstance().isMeterAvailable()) {
            rootView.findViewById(R.id.settings_meter_layout).setVisibility(View.GONE);
        }
        if (!MyOneSignal.isAppInitialized()) {
            rootView.findViewById(R.id.settings_onesignal_layout).setVisibility(View.GONE);
        }
        tintSwitches();

        // The initial states are the stored preferences these switches write, read through the
        // host activity (isAutoplayEnabled, isMeterEnabled).
        Boolean autoplayChecked = listener.isAutoplayEnabled();
        Boolean meterChecked = listener.isMeterEnabled();
        // The initial states are set before the listeners are attached, so they do not write
        // preferences, log events or start and stop the meter. The Boolean values are unboxed
        // here, so the host must return non-null.
        autoplaySwitch.setChecked(autoplayChecked);
        meterSwitch.setChecked(meterChecked);

        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                RadioTelveniaApplication.logEvent(checked?"SETTINGS_autoplay_enable":"SETTINGS_autoplay_disable");
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = settings.edit();
                // apply updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                editor.putBoolean(getString(R.string.sp_key_settings_autoplay), checked);
                editor.apply();
            }
        });

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(getString(R.string.sp_key_settings_meter), checked);
                editor.apply();
                // Enabling starts the level meter; disabling stops it.
                if (checked) {
                    RadioTelveniaApplication.logEvent("SETTINGS_live_meter_enable");
                    listener.startMeter();
                } else {
                    RadioTelveniaApplication.logEvent("SETTINGS_live_meter_disable");
                    listener.stopMeter();
                }
            }
        });

        // Acts on ACTION_DOWN only, so one touch opens the settings screen once. Both the package
        // name and the app uid are put in the intent for the settings screen.
        oneSignalSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "OneSignal onTouch: action " + action);
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    settingsIntent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    SettingsFragment.this.startActivity(settingsIntent);
                }
                // Returning false lets the switch handle the touch itself as well; any toggle this
                // causes is replaced by the actual permission on the next onResume.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
