package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.view.OrientationEventListener;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * App-wide source of the device's physical orientation, read from the sensors (the activity stays
 * locked to portrait). Listeners get the orientation rounded to 0, 90, 180 or 270 degrees, once
 * per change. Sensing runs while a listener is registered, with the Context of the first
 * registering listener that is a Fragment.
 */
public class OrientationManager {

    public interface OrientationListener {
        void onOrientationChange(int degrees);
    }

    private static OrientationManager instance;

    private final ArrayList<OrientationListener> listeners = new ArrayList<>();
    private OrientationEventListener eventListener;
    /**
     * -1 means nothing has been sent yet, so the first reading after enabling is always
     * dispatched.
     */
    private int lastDegrees = -1;

    private OrientationManager() {
    }

    public static synchronized OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void register(OrientationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (eventListener == null) {
            // Only a Fragment supplies a Context. A non-Fragment listener, or a detached Fragment,
            // is still kept, but sensing waits for a later register that has one.
            Context context = listener instanceof Fragment ? ((Fragment) listener).getContext() : null;
            if (context == null) {
                return;
            }
            // The application Context keeps this singleton from holding on to the fragment's
            // activity.
            eventListener = new OrientationEventListener(context.getApplicationContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    dispatch(orientation);
                }
            };
        }
        // Where the device cannot detect orientation, listeners stay registered but are never
        // called.
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void unregister(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && eventListener != null) {
            eventListener.disable();
            // Reset so the first reading after sensing resumes is sent even if the angle did not
            // change.
            lastDegrees = -1;
        }
    }

    private void dispatch(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, 314 gives 270 and 315 wraps
        // to 0.
        int degrees = ((orientation + 45) / 90 % 4) * 90;
        if (degrees == lastDegrees) {
            return;
        }
        lastDegrees = degrees;
        // Iterates a copy so a listener may unregister from inside its callback.
        for (OrientationListener listener : new ArrayList<>(listeners)) {
            listener.onOrientationChange(degrees);
        }
    }
}
