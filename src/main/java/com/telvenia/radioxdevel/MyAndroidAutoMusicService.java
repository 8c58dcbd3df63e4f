/*
 * Exposes the app's live audio channels to media browser clients and mirrors the in-app player
 * into a media session. When the app resource marks the build car-compatible, onCreate registers a
 * local broadcast receiver. Broadcasts then flow through handleNotifyAction, which creates the
 * session on first use and publishes either metadata read from PlayFragment's static fields or a
 * playback state read from the BASS stream. Transport commands from the session return through
 * MediaSessionCallback and are relayed to the PlayFragment of the running MainActivity, mostly by
 * posting to the main thread; when no MainActivity instance exists they do nothing. Browsing
 * returns one flat list of playable items built from the channel list.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.un4seen.bass.BASS;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.ArrayList;
import java.util.List;

public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    public static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();
    public static String mediaTitle = "";
    public static String mediaSubtitle = "";
    public static String mediaAlbum = "";
    public static int carPlaybackState = -1;
    /**
     * Cached answer of isAndroidAutoMode: null until the first check, then fixed for the rest of
     * the process because the field is static.
     */
    private static Boolean isAndroidAutoCompatible;
    /**
     * Created by initMediaSession, which runs only from handleNotifyAction, so it stays null until
     * onCreate primes it or the first broadcast arrives; released in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver myReceiver;

    /**
     * Callers use this to decide whether a PlayFragment can be reached at all before touching
     * MainActivity.
     */
    private Boolean isMainActivityActive() {
        return MainActivity.getInstance() != null;
    }

    /**
     * Builds one playable item per live audio channel and uses the channel's list index as the
     * media id, so onPlayFromMediaId can turn the id straight back into an index; e.g. the third
     * channel gets id "2". If the channel list or an entry is null, the NullPointerException is
     * logged and the items built so far are returned, which may be an empty list.
     */
    public static List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        try {
            ArrayList<RadioView> radioViews = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels();
            for (int i = 0; i < radioViews.size(); i++) {
                MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder();
                mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(i));
                mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, "");
                mediaMetadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, radioViews.get(i).viewTitle);
                mediaMetadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, radioViews.get(i).getRadioCoverBitmap());
                // Only the description is kept, because a MediaItem carries a
                // MediaDescriptionCompat; the metadata builder is used to map the title and icon
                // into it.
                MediaDescriptionCompat mediaDescriptionCompat = mediaMetadataBuilder.build().getDescription();
                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(mediaDescriptionCompat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(mediaItem);
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
        return mediaItems;
    }

    private void initMediaSession() {
        Log.d(TAG, "initAndroidAutoMediaSession 1");
        // The null check makes repeated calls harmless: only the first call creates a session and
        // publishes its token.
        if (mediaSession == null) {
            Log.d(TAG, "initAndroidAutoMediaSession 2");
			mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            // Publishing the token lets connected browser clients find and control this session.
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Each call registers a new receiver, and onDestroy unregisters only the last one, so calling
     * this twice delivers every action twice.
     */
    private void registerAaReceiver() {
        Log.d(TAG, "registerAAReceiver");
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null)
                    handleNotifyAction(action);
            }
        };
        // The filter accepts three actions, but handleNotifyAction publishes something only for
        // the cover and state actions; the first action only creates or activates the session.
        IntentFilter intentFilter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        intentFilter.addAction("AndroidAutoIntentActionUpdateCover");
        intentFilter.addAction("AndroidAutoIntentActionUpdateState");
        // A LocalBroadcastManager delivers only broadcasts sent through it within this process, so
        // the senders must use it as well.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, intentFilter);
    }

    /**
     * Builds the metadata from the given strings and the bitmaps that PlayFragment holds in static
     * fields.
     */
    private void updateMediaSessionMetadata(String title, String artist, String album, long position, long imageSource, long duration) {
        Log.d(TAG, "updateAAmediaSessionMetadata");
        MediaMetadata.Builder mediaMetaDataBuilder = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title).putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist).putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        // Album art prefers the current cover and falls back to the default logo, while art and
        // icon only ever get the default logo; if both bitmaps are null, no bitmap is set at all.
        Bitmap bitmap = PlayFragment.coverBitmap;
        if (PlayFragment.defaultLogo != null) {
            mediaMetaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultLogo);
            mediaMetaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultLogo);
        }
        if (bitmap != null || (bitmap = PlayFragment.defaultLogo) != null)
            mediaMetaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap);
        MediaMetadata mediaMetadata = mediaMetaDataBuilder.build();
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(mediaMetadata));
    }

    /**
     * Reads the BASS stream state: stopped or paused maps to STATE_PAUSED and any other value maps
     * to STATE_PLAYING. Skip actions are offered only for podcasts or when more than one live
     * channel exists, so a single-channel station exposes play and pause only.
     */
    private void updatePlaybackState(long position) {
        Log.d(TAG, "updateAAmediaSessionPlaybackState 1");
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        int androidState = ((BASS.BASS_ACTIVE_STOPPED == state) || (BASS.BASS_ACTIVE_PAUSED == state)) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        long mediaControls = (PlayFragment.isPodcast() || (RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().size() > 1)) ? (PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS) : (PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY);
        PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder().setActions(mediaControls);
        // Speed 0 while paused keeps the reported position fixed, and speed 1 while playing lets
        // clients advance it in real time. The only caller passes -1, which PlaybackState treats
        // as an unknown position.
        int speed = 0;
        if (PlaybackState.STATE_PAUSED == androidState) {
            playbackStateBuilder.setState(androidState, position, speed);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
        } else {
            speed = 1;
            playbackStateBuilder.setState(androidState, position, speed);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
        }
        PlaybackState playbackState = playbackStateBuilder.build();
        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackState));
    }

    /**
     * Compares a resource string with a fixed value once and caches the result; later calls ignore
     * the context they are given.
     */
    private static boolean isAndroidAutoMode(Context context) {
        if (isAndroidAutoCompatible == null) {
            isAndroidAutoCompatible = context.getString(R.string.android_auto_meta).equalsIgnoreCase("com.google.android.gms.car.application");
        }
        return isAndroidAutoCompatible;
    }

    /**
     * True only when the app resource marks the build car-compatible and the UI mode manager
     * reports the car mode type. Any NullPointerException, such as one from a null context, is
     * logged and yields false.
     */
    public static boolean isCarMode(Context context) {
        try {
            Log.d(TAG, "Running in Car mode 0 " + context);
            if (isAndroidAutoMode(context)) {
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                if (Configuration.UI_MODE_TYPE_CAR == uiModeManager.getCurrentModeType()) {
                    Log.d(TAG, "Running in Car mode");
                    return true;
                }
            }
            Log.d(TAG, "NOT Running on a Car mode");
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
            Log.d(TAG, "Running in Car mode 2 " + context);
        }
        return false;
    }

    /**
     * Toggles playback through playPause on the main thread, but only if the stream state at run
     * time still equals the state the caller saw. If the state changed in between, e.g. through
     * another control, the toggle is skipped so playback is not flipped back.
     */
    private void playPauseOnMainThread(final int state) {
        final PlayFragment playFragment = isMainActivityActive() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab) : null;
        Log.d(TAG, "aaOnClickPlayPause 1 ");
        if (playFragment != null) {
            Log.d(TAG, "aaOnClickPlayPause 2 ");
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "aaOnClickPlayPause 3 ");
                    if (state == BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle())) {
                        Log.d(TAG, "aaOnClickPlayPause 4 " + state);
                        playFragment.playPause(true);
                    }
                }
            });
        }
    }

    /**
     * Pauses only when the stream is neither stopped nor paused, or while it is still buffering.
     * The session is deactivated before the toggle is posted.
     */
    private void handlePause() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(TAG, "aaOnPause 1 " + state);
        if (((state != BASS.BASS_ACTIVE_STOPPED) && (BASS.BASS_ACTIVE_PAUSED != state)) || PlayFragment.isBuffering) {
            Log.d(TAG, "aaOnPause 2 " + state);
            mediaSession.setActive(false);
            playPauseOnMainThread(state);
        }
    }

    /**
     * Mirror of handlePause: acts only when the stream is stopped or paused and not buffering, and
     * reactivates the session first because handlePause may have deactivated it.
     */
    private void handlePlay() {
        int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(TAG, "aaOnPlay 1 " + state);
        if (((BASS.BASS_ACTIVE_STOPPED == state) || (BASS.BASS_ACTIVE_PAUSED == state)) && !PlayFragment.isBuffering) {
            Log.d(TAG, "aaOnPlay 2 ");
            if (!mediaSession.isActive()) {
                Log.d(TAG, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            playPauseOnMainThread(state);
        }
    }

    /**
     * Shared by the receiver and onCreate. It ensures a session exists and is active before
     * publishing, so updates reach clients even after handlePause has deactivated the session.
     */
    private void handleNotifyAction(String action) {
        Log.d(TAG, "androidAutoNotifyChange 1");
        if (mediaSession == null) {
            Log.d(TAG, "androidAutoNotifyChange 2");
            initMediaSession();
        }
        if (mediaSession != null) {
            if (!mediaSession.isActive()) {
                Log.d(TAG, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }
            if (action.equals("AndroidAutoIntentActionUpdateCover")) {
                // With no current song, the station name stands in as artist and the default song
                // title as title.
                String artist = (PlayFragment.currentSong != null) ? PlayFragment.currentSong.artist : PlayFragment.stationName;
                String title = (PlayFragment.currentSong != null) ? PlayFragment.currentSong.title : PlayFragment.defaultSongTitle;
                String album = "";
                long position = 0;
                long imageSource = -1;
                long duration = 0;
                try {
                    // The album falls back to the name from the radio result when the station name
                    // is empty. A null station name or result throws; this is logged and the album
                    // stays empty.
                    album = (!PlayFragment.stationName.equals("")) ? PlayFragment.stationName : RadioTelveniaApplication.getRadioResult().getNameOnDevice();
                } catch (NullPointerException exception) {
                    Log.e(TAG, exception.toString());
                }
                updateMediaSessionMetadata(title, artist, album, position, imageSource, duration);
            } else if (action.equals("AndroidAutoIntentActionUpdateState")) {
                long position = -1;
                updatePlaybackState(position);
            }
        }
    }

    /**
     * Every client gets the same root, and onLoadChildren ignores the parent id, so the tree is
     * one level deep.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);
        return new BrowserRoot("radioxdevel_root", null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d(TAG, "onLoadChildren " + parentMediaId);
            // Sends the flat channel list synchronously for any parent id.
            result.sendResult(getMediaItems());
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * Routes session transport commands to the player. Seek, prepare, stop and queue-item requests
     * are accepted but do nothing.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }

        @Override
        public void onPause() {
            handlePause();
        }

        @Override
        public void onPlay() {
            handlePlay();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            // The media id is the channel index assigned in getMediaItems; it is parsed back to
            // select that channel in the fragment.
            final PlayFragment playFragment = isMainActivityActive() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab) : null;
            if (playFragment != null)
                playFragment.selectChannel(RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(Integer.valueOf(mediaId)));
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }

        @Override
        public void onSkipToNext() {
            // In podcast mode this moves one episode forward unless an episode switch is in
            // progress; otherwise it moves to the next channel unless channel switching is locked.
            // If the applicable flag is set, the press is dropped.
            final PlayFragment playFragment = isMainActivityActive() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab) : null;
            if (playFragment != null) {
                if (PlayFragment.isPodcast() && !playFragment.episodeSwitching) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.skipEpisode(1);
                        }
                    });
                } else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchLocked) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.switchChannel(1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Uses the same guards as onSkipToNext; podcasts call rewindOrPrevious and channels
            // move back by one.
            final PlayFragment playFragment = isMainActivityActive() ? (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab) : null;
            if (playFragment != null) {
                if (PlayFragment.isPodcast() && !playFragment.episodeSwitching) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.rewindOrPrevious();
                        }
                    });
                } else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchLocked) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.switchChannel(-1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Acts only in a car-compatible build. If the main activity exists or the device is not in
        // car mode, the session is primed at once with cover and state. In car mode with no
        // activity, NotificationPlayerActivity is launched instead, and the session is first
        // created when a broadcast arrives.
        super.onCreate();
        Log.d(TAG, "car step 0 " + getApplicationContext());
        try {
            Log.d(TAG, "car step 1 " + isCarMode(this.getApplicationContext()));
            if (isAndroidAutoMode(this.getApplicationContext())) {
                registerAaReceiver();
                Log.d(TAG, "car step 2 " + isCarMode(this.getApplicationContext()));
                if (isMainActivityActive() || !isCarMode(this.getApplicationContext())) {
                    Log.d(TAG, "car step 3b");
                    handleNotifyAction("AndroidAutoIntentActionUpdateCover");
                    handleNotifyAction("AndroidAutoIntentActionUpdateState");
                } else {
                    Log.d(TAG, "car step 3a");
                    Intent intent = new Intent(this.getApplicationContext(), NotificationPlayerActivity.class);
                    // A context outside an activity needs FLAG_ACTIVITY_NEW_TASK to start an
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } catch (NullPointerException exception) {
            Log.d(TAG, "car step 1b");
            Log.e(TAG, exception.toString());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unregistering and releasing here ends broadcast delivery to this service and ends the
        // session for connected clients.
        if (myReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        if (mediaSession != null)
            mediaSession.release();
    }
}
