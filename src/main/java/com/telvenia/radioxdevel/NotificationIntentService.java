/*
 * Handles player commands that arrive as intents on the IntentService worker thread. Each command
 * is forwarded to the PlayFragment of the running MainActivity by posting it to the main thread.
 * Next and previous skip episodes when a current podcast is set and switch channels otherwise,
 * each guarded by a busy flag; play toggles playback, volume toggles mute and favorite updates the
 * favorite. When no MainActivity instance exists, the command is not carried out and
 * NotificationPlayerActivity is opened to start or raise the app.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            final PlayFragment playFragment = (PlayFragment) mainActivity.getFragment(MainActivity.playTab);
            if (playFragment != null) {
                // The action must not be null, because a switch on a null String throws; an action
                // that matches no case is ignored.
                switch (intent.getAction()) {
                    case "com.telvenia.radiocafe.next":
                        // A non-null currentPodcast is treated as podcast mode, where episodes are
                        // skipped; otherwise channels are switched.
                        if ((RadioTelveniaApplication.currentPodcast != null) && !playFragment.episodeSwitching) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipEpisode(1);
                                }
                            });
                        } else if ((RadioTelveniaApplication.currentPodcast == null) && !playFragment.channelSwitchLocked) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.switchChannel(1);
                                }
                            });
                        }
                        break;
                    // Uses the same podcast check as next, but calls rewindOrPrevious in podcast
                    // mode and switches back one channel otherwise.
                    case "com.telvenia.radiocafe.prev":
                        if ((RadioTelveniaApplication.currentPodcast != null) && !playFragment.episodeSwitching) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.rewindOrPrevious();
                                }
                            });
                        } else if ((RadioTelveniaApplication.currentPodcast == null) && !playFragment.channelSwitchLocked) {
                            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.switchChannel(-1);
                                }
                            });
                        }
                        break;
                    // playPause(true) toggles playback whatever the current state is; the command
                    // carries no target state.
                    case "com.telvenia.radiocafe.play":
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.playPause(true);
                            }
                        });
                        break;
                    case "com.telvenia.radiocafe.volume":
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.toggleAudioMute();
                            }
                        });
                        break;
                    case "com.telvenia.radiocafe.favorite":
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.updateFavorite(false);
                            }
                        });
                        break;
                }
            }
        } else {
            // Without a MainActivity the requested command itself is not carried out; the pending
            // intent only opens NotificationPlayerActivity, which decides how to start or raise
            // the app.
            Intent notificationPlayerActivityIntent = new Intent(this.getApplicationContext(), NotificationPlayerActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationPlayerActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // send throws CanceledException if the pending intent was cancelled; that is
                // logged and nothing else happens.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException exception) {
                Log.e(MainActivity.logTag, exception.toString());
            }
        }
    }
}
