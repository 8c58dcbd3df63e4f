/*
 * Runs the player screen: live audio and podcast episodes through the BASS library, live video
 * through a VideoView, with the now-playing text, cover, play bar and notification kept in step. A
 * play press goes through playPause and startPlayback, which starts PlayService the first time;
 * the service calls playStream, whose StreamPlayer opens the URL on a worker thread, stores
 * streamHandle, attaches BASS syncs and starts pollRunnable and the monitor threads. Stream tags
 * or a JSON provider give artist and title, a song-info request turns them into currentSong, and
 * its cover reaches the logo through setCoverBitmap, rotateLogo and animateLogo. initBass must run
 * before any play, since it builds pollRunnable.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import jp.wasabeef.blurry.Blurry;

import com.google.android.material.snackbar.Snackbar;
import com.un4seen.bass.BASS;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.Rotate3dAnimation;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements OrientationManager.OrientationListener {
    public static final String TAG = PlayFragment.class.getSimpleName();

    /**
     * The song shown now; null makes refreshNowPlayingViews fall back to stationName and
     * defaultSongTitle. Static, so it outlives a recreated fragment. It is cleared on an audio
     * channel change, on a failed song lookup, on a parse error in handleSongInfo and when podcast
     * state is cleared.
     */
    public static Song currentSong;
    /**
     * True while a VideoLive channel is applied and set back to false when an audio channel is
     * applied; the program-title thread in startProgramPolling loops only while it stays true, and
     * onResume branches on it.
     */
    public static Boolean videoMode = false;
    /**
     * Set by playVideo before the VideoView is prepared and cleared in onPrepared or in the error
     * listener; toggleVideo treats a tap while it is still set as a cancel, not a new start.
     */
    public static Boolean videoPlayRequested = false;
    /**
     * Sampling factor and radius handed to Blurry each time the blurred backdrop behind the logo
     * is drawn.
     */
    public static final Integer imageSampleSize = 2;
    public static final Integer blurRadius = 25;

    /**
     * Last real cover for the current song, kept apart from defaultLogo. rotateLogo stores only
     * covers that did not come from the rotation loop, onResume redraws the logo and backdrop from
     * it when it is not null, and applyChannel clears it on an audio channel change.
     */
    public static Bitmap coverBitmap = null;
    /**
     * Station fallbacks set by loadCurrentChannel (stationName also by applyChannel for video).
     * They are shown whenever currentSong has no artist or title, and shareNowPlaying compares
     * against them to tell a real song from the defaults.
     */
    public static Bitmap defaultLogo = null;
    public static String defaultSongTitle = "";
    public static String stationName = "";
    /**
     * True once PlayService.onStartCommand has run; startPlayback then calls playStream directly.
     * stopPlayback sets it back to false, so the next play goes through the service again and it
     * re-enters foreground.
     */
    public static Boolean serviceRunning = false;
    /**
     * Whether PlayService is in foreground. The service's receiver keeps running after a
     * stopforeground broadcast on API 26+ only when this is false; otherwise it stops itself.
     */
    public static Boolean foregroundStarted = false;

    /**
     * Static flag set by showBuffering and by playPause just before starting, cleared by
     * showPlaying and showStopped.
     */
    public static Boolean isBuffering = false;

    /**
     * The activity, cast in onAttach and set to null in onDetach; most methods call into it
     * without a null check, so they are meant to run only while the fragment is attached.
     */
    public PlaybackController host;
    private CardView logoCard;
    public AppCompatImageView logoView;
    AppCompatImageView logoBgView;
    private AppCompatTextView overlayText;
    private CardView channelsCard;
    private CardView videoChannelsCard;

    LinearLayout audioLayout;
    private FrameLayout audioSupLayout;
    LinearLayout audioBottomLayout;
    LinearLayout videoLayout;
    private FrameLayout videoFrameLayout;
    private LinearLayout videoTitleLayout;
    private CardView videoProgressCard;
    private ProgressBar videoProgress;
    private CardView videoCard;
    private AppCompatImageButton videoShareButton;
    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoCircleProgress;
    private AppCompatImageButton fullscreenButton;
    private AppCompatImageButton videoVolumeButton;

    private FrameLayout podcastSupLayout;
    LinearLayout podcastBottomLayout;
    private ProgressBar loadingProgress;
    private ProgressBar podcastLoading;
    private ProgressBar playbarLoading;

    private AppCompatImageButton playPauseButton;
    private AppCompatImageButton shareButton;
    private AppCompatImageButton volumeButton;
    private AppCompatImageButton podcastShareButton;
    private AppCompatImageButton playbarPlayPauseButton;
    private AppCompatImageButton playbarVolumeButton;
    private AppCompatImageButton podcastPrevButton;
    private AppCompatImageButton podcastPlayPauseButton;
    private AppCompatImageButton podcastNextButton;
    private AppCompatImageButton podcastListButton;
    private CardView backToLiveCard;

    private AppCompatTextView backToLiveText;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatSeekBar podcastSeekBar;
    private AppCompatTextView podcastPosText;
    private AppCompatTextView podcastLengthText;
    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private TextView playbarTitleText;
    private TextView playbarArtistText;
    public AppCompatImageButton heartButton;
    private AppCompatTextView mainTitleText;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateRange;

    private LinearLayout newsLayout;
    private AppCompatTextView newsTicker;

    private long lastVolumeChangeTime;
    private Integer savedVolume;
    private View rootView;
    RadioView currentChannel;
    private RadioView currentVideoChannel;
    /**
     * Tells loadCurrentChannel to reread title, claim, stream URL and images from currentChannel.
     * Set when applyChannel picks a new audio channel or when no channel was set yet, cleared once
     * the values are applied.
     */
    private Boolean needsChannelRefresh = false;
    /**
     * Carries the playing state across a channel or episode switch that rebuilds the pages:
     * onResume restarts a stopped or paused stream when it is true and then clears it;
     * scheduleAutoPlay mode 2 reads it too.
     */
    public Boolean autoPlayOnResume = false;
    /**
     * URL handed to the next StreamPlayer; while it is null playStream does nothing.
     */
    private String streamUrl;
    Bitmap backgroundBitmap = null;
    private Drawable backgroundDrawable;
    /**
     * Program schedule keyed by the same day keys getTodayKey returns ('mon' to 'sun'), filled by
     * programListener and read by findCurrentProgram.
     */
    private Map<String, ArrayList<Planning>> planningsByDay = new HashMap<>();
    private ArrayList<NewsItem> newsItems = new ArrayList<>();

    AppCompatImageView playbarLogo;
    Drawable savedBackgroundDrawable;

    /**
     * BASS handle of the current stream, 0 when the last open failed. Static, exposed through
     * getStreamHandle, and assigned only inside the streamLock block of StreamPlayer.play.
     */
    private static int streamHandle;
    // incremented for each new stream request so that a late, outdated request can be discarded
    int streamGeneration;
    /**
     * Guard flags for background work: most are set when a job starts and cleared when it ends, so
     * a second request while the job runs is dropped rather than starting a second copy.
     */
    private Boolean volumeHideRunning = false;
    private Boolean marqueeRunning = false;
    private Boolean rotating = false;
    private Boolean metaFetchPending = false;
    private Boolean creatingView = true;
    private Boolean bufferingCheckPending = false;
    private Boolean videoToggling = false;
    /**
     * Tells the position monitor loop to end; it is checked after each one-second sleep.
     */
    private Boolean positionStop = false;
    /**
     * True while the user drags the podcast seek bar, so updateProgress does not move the bar
     * under the finger.
     */
    private Boolean seeking = false;
    /**
     * Debounce flags: set at the start of a switch and cleared on a timer (1.5 s, plus any wait
     * for the position monitor), so rapid presses make one switch.
     */
    public Boolean episodeSwitching = false;
    public Boolean channelSwitchLocked = false;
    MediaPlayer videoPlayer;

    /**
     * BASS state sampled at the last focus loss; on focus gain the stream is restarted only if it
     * was playing at that moment.
     */
    private int stateAtFocusLoss;
    /**
     * Set by downloadSync when a live download ends; endSync then shows buffering and polls the
     * network through endCheckRunnable instead of stopping.
     */
    private Boolean connectionLost = false;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; pollRunnable and
     * stallSync schedule their polls on it.
     */
    Handler handler = new Handler();
    /**
     * Built in initBass and null before that; StreamPlayer posts it right after opening a stream,
     * so initBass must have run first.
     */
    Runnable pollRunnable;

    /**
     * Guards streamGeneration and the assignment of streamHandle in StreamPlayer.play.
     */
    Object streamLock = new Object();

    /**
     * Each background loop takes its lock with tryLock, so a second start while a loop runs
     * returns at once instead of running two loops. skipEpisodeTo also probes positionLock.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock positionLock = new ReentrantLock();
    public Lock programLock = new ReentrantLock();

    /**
     * Uptime in ms of the last schedule fetch decision; fetchProgramInfo refetches once 900000 ms
     * (15 minutes) have passed.
     */
    private static Long lastFetchTime;

    /**
     * Picasso target for every cover load; success with a bitmap passes it on, failure or a null
     * bitmap passes null, so a failed load ends with the station logo. Held in a field because
     * Picasso keeps a Target only weakly.
     */
    private Target coverCallback = new Target() {
        @Override
        public void onBitmapFailed(Drawable drawable) {
            setCoverBitmap(null);
            Log.d(TAG, "coverUrl 3c failded " + drawable);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            Log.d(TAG, "coverUrl 3d");
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d(TAG, "coverUrl 3a");

            if (bitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                setCoverBitmap(bitmap);
            } else {
                setCoverBitmap(null);
            }
        }
    };

    /**
     * Builds the ticker text from the XML news feed: six leading spaces, then each item's category
     * followed by '  ||  '. Two items A and B give '      A  ||  B  ||  '. Selecting the TextView
     * starts its marquee scroll.
     */
    private Response.Listener<String> newsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Get Response " + response);
            JSONObject parsed = AppUtils.xmlToJson(response);

            try {
                newsItems.clear();
                newsItems.addAll(NewsItem.parseItems(parsed));

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("      ");
                for (NewsItem item : newsItems) {
                    stringBuilder.append(item.category);
                    stringBuilder.append("  ||  ");
                }

                newsTicker.setText(stringBuilder.toString());
                newsTicker.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Lists the live channels by title; the tapped row index is used straight back into the same
     * channels list, so the two lists share one order. Picking a row goes through selectChannel,
     * which ignores the channel already playing.
     */
    public void showChannelsDialog(View v) {
        ArrayList<RadioView> channels = RadioTelveniaApplication.getRadioResult().getLiveChannels();
        List<String> channelList = new ArrayList<>();

        for (RadioView item : channels) {
            channelList.add(item.viewTitle);
        }
        String[] items = channelList.toArray(new String[channelList.size()]);
        String title = RadioTelveniaApplication.getRadioResult().getNameOnDevice();

        Context mContext = getContext();
        Objects.requireNonNull(mContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(title);
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                selectChannel(channels.get(which));
            }
        });

        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.toolbarBackgroundColor)); // set color
        listView.setDividerHeight(2); // set height

        dialog.show();
    }

    public static void setVideoMode(Boolean mode) {
        videoMode = mode;
    }

    /**
     * Entry for every cover change and callable from any thread: the work is posted to the main
     * looper. A fresh cover is stored in coverBitmap; fromCache is true for the rotation loop,
     * which replays stored bitmaps and must not overwrite it. While a flip is marked as running
     * only the text is refreshed.
     */
    void rotateLogo(Bitmap newCover, Boolean fromCache) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleBufferingCheck();

                Log.d(TAG,"rotateLogo 1a");
                if (!fromCache && newCover != defaultLogo) {
                    coverBitmap = newCover;
                }

                // rotating is cleared in finally as soon as animateLogo returns, which is when the
                // animation has been started, not when it ends.
                if (!rotating) {
                    Log.d(TAG,"rotateLogo b");
                    rotating = true;
                    try {
                        animateLogo(newCover, fromCache);
                    }
                    finally {
                        Log.d(TAG,"rotateLogo 8b finally");
                        rotating = false;
                    }
                } else {
                    Log.d(TAG,"rotateLogo 2 don't turn");
                    refreshNowPlayingViews();
                }
            }
        });
    }

    /**
     * Decides whether the logo flips. There is no flip when the station logo is already shown and
     * there is no cover, or when the same cover bitmap is already shown. While the app is in the
     * background the image is set without animation.
     */
    void animateLogo(Bitmap newCover, Boolean fromCache) {
        // A null cover stands for the station logo; the 'radioLogoTag' tag, set in onResume, shows
        // that the station logo is already on screen, so no flip is needed.
        if (newCover == null) {
            if (logoView.getTag() != null && logoView.getTag().equals("radioLogoTag")) {
                Log.d(TAG,"rotateLogo 3 don't turn");
                refreshNowPlayingViews();
                return;
            }
        } else if (!fromCache) {
            try {
                BitmapDrawable drawable = (BitmapDrawable)logoView.getDrawable();
                if (drawable.getBitmap().equals(newCover)) {
                    Log.d(TAG,"rotateLogo 4 don't turn");
                    refreshNowPlayingViews();
                    return;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG,"rotateLogo 5");

        // The play bar sits in the activity layout; when it is visible its small logo is swapped
        // at once, without animation.
        LinearLayout playbarLayout = getActivity().findViewById(R.id.play_bar_view);

        if (playbarLayout.getVisibility() == View.VISIBLE) {
            Log.d(TAG,"rotateLogo 5b");
            refreshNowPlayingViews();
            if (playbarLogo != null) {
                if (newCover != null) {
                    playbarLogo.setImageBitmap(newCover);
                } else {
                    playbarLogo.setImageBitmap(defaultLogo);
                }
            }

        }

        // In the background there is nothing to watch, so the image is set directly and the method
        // returns before any animation starts.
        if  (host.isInBackground()) {
            Log.d(TAG,"rotateLogo appIsInPause 1");
            if (newCover != null) {
                Log.d(TAG,"rotateLogo appIsInPause 2");
                logoView.setImageBitmap(newCover);
            } else {
                Log.d(TAG,"rotateLogo appIsInPause 3");
                logoView.setImageBitmap(defaultLogo);
            }
            refreshNowPlayingViews();
            return;
        }

        // In this path logoView is not set here; the new cover and the cache flag go to
        // LogoAnimationListener along with the animation it listens to.
        Rotate3dAnimation rotation = new Rotate3dAnimation();
        rotation.setAnimationListener(new LogoAnimationListener(this, newCover, fromCache, rotation));
        logoCard.startAnimation(rotation);
    }

    /**
     * Counts 50 ms polls while the stream is neither playing nor stopped; above 200 (about 10 s)
     * pollRunnable stops and restarts the stream. Reset to 0 when the stream plays or stops.
     */
    double stallCount = 0;

    /**
     * Follows a stream end after a lost connection: while the spinner is still visible it rechecks
     * the network every 1.5 s and calls startPlayback once the network is back; if the spinner was
     * hidden meanwhile it only clears connectionLost.
     */
    private Runnable endCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");

            if (loadingProgress.getVisibility() == View.VISIBLE) {
                connectionLost = !AppUtils.isNetworkAvailable(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + connectionLost);
                if (connectionLost) {
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + connectionLost);
                    Handler handler = new Handler();
                    handler.postDelayed(endCheckRunnable, 1500);
                } else {
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + connectionLost);
                    startPlayback();
                }
            } else {
                connectionLost = false;
            }
        }
    };

    /**
     * Posted to the main looper so any thread may call it. Each field falls back on its own: a
     * song with a null artist still shows its title, with stationName as artist. Marquee scrolling
     * is switched off here and turned back on by startMarquee's thread; the heart icon follows the
     * song's favourite state and the notification is updated last.
     */
    final void refreshNowPlayingViews() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String artistOrStation = null;
                String titleOrDefault = null;
                if (currentSong != null) {
                    try {
                        artistOrStation = currentSong.artist;
                        titleOrDefault = currentSong.title;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                if (artistOrStation == null) {
                    artistOrStation = stationName;
                }

                if (titleOrDefault == null) {
                    titleOrDefault = defaultSongTitle;
                }

                artistText.setText(artistOrStation);
                playbarArtistText.setText(artistOrStation);

                titleText.setText(titleOrDefault);
                playbarTitleText.setText(titleOrDefault);

                artistText.setSelected(false);
                titleText.setSelected(false);
                playbarArtistText.setSelected(false);
                playbarTitleText.setSelected(false);

                if (currentSong != null && currentSong.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }

                host.updatePlayerNotification();
            }
        });
    }

    /**
     * Runs one marquee thread, guarded by marqueeRunning: after 10 s the four text views are
     * selected so long texts scroll, and every 30 s they are deselected and at once reselected,
     * which restarts the scroll from the start. The loop ends when onDetach clears the flag.
     */
    private void startMarquee() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);

        if (!marqueeRunning) {
            marqueeRunning = true;

            Thread marqueeThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10000);

                        while (marqueeRunning) {
                            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(true);
                                    titleText.setSelected(true);
                                    playbarArtistText.setSelected(true);
                                    playbarTitleText.setSelected(true);
                                }
                            });

                            Thread.sleep(30000);

                            try {
                                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        artistText.setSelected(false);
                                        titleText.setSelected(false);
                                        playbarArtistText.setSelected(false);
                                        playbarTitleText.setSelected(false);
                                    }
                                });
                            } catch (NullPointerException e) {
                                Log.e(TAG, e.toString());
                                marqueeRunning = false;
                                return;
                            }
                        }
                        return;
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    }

                    marqueeRunning = false;
                }
            });

            marqueeThread.start();
        }
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Touches the views directly, so it must run on the main thread (pollRunnable and onResume
     * call it there). Hides the three spinners, shows pause icons and updates the notification.
     */
    public void showPlaying() {
        isBuffering = false;

        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        loadingProgress.setVisibility(View.GONE);

        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastLoading.setVisibility(View.GONE);

        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarLoading.setVisibility(View.GONE);
        host.updatePlayerNotification();
    }

    /**
     * Reads in-stream tags only when the channel has no JSON provider: StreamTitle metadata first,
     * then Ogg comments, then the HLS EXTINF tag, each ending in fetchSongInfo. metaFetchPending
     * drops further calls for 500 ms, since three sync types and pollRunnable all call here. A
     * channel with metadata disabled still schedules the buffering check but reads nothing.
     */
    void readMetadata() {
        if (currentChannel != null && !currentChannel.metadataProvider.equals("")) {
            return;
        }

        Log.d(TAG, "dometa 2");

        if (currentChannel != null) {
            scheduleBufferingCheck();
        }

        if (currentChannel != null && !currentChannel.metadataEnabled) {
            return;
        }

        if (metaFetchPending) {
            return;
        }
        metaFetchPending = true;

        String meta = (String)BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);

        String artist = stationName;
        String title = defaultSongTitle;

        if (meta != null) {
            Log.d(TAG, "dometa 2a meta " + meta);

            // The text after the 13-character prefix is split on '~'; with more than two parts,
            // the first two are artist and title: StreamTitle='Abc~Def~x'; gives Abc and Def.
            // Otherwise artist runs up to ' - ' and title from after it to "';": StreamTitle='Abc
            // - Def'; gives Abc and Def.
            int start = meta.indexOf("StreamTitle='");

            if (start >= 0) {
                try {
                    start += 13;
                    String[] parts = meta.substring(start).split("~");

                    if (parts.length > 2) {
                        artist = parts[0];
                        title = parts[1];
                        Log.d(TAG, "dometa 2b meta " + artist + " " + title);
                    } else {
                        artist = meta.substring(start, meta.indexOf(" - ", start));
                        title = meta.substring(meta.indexOf(" - ") + 3, meta.indexOf("';", start));
                        Log.d(TAG, "dometa 2c meta " + artist + " " + title);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    artist = stationName;
                    title = defaultSongTitle;
                    Log.e(TAG, e.toString());
                }

                artist = StringEscapeUtils.unescapeHtml4(artist);
                title = StringEscapeUtils.unescapeHtml4(title);

                // Both parts empty, as with StreamTitle=' - ';, counts as no song and falls back
                // to the station defaults.
                if (artist.isEmpty() && title.isEmpty()) {
                    artist = stationName;
                    title = defaultSongTitle;
                }
            }

            // Also reached when no StreamTitle was found, then with the station defaults;
            // fetchSongInfo drops the call when the pair matches currentSong.
            fetchSongInfo(artist, title);
        } else {
            // Ogg comments come as 'KEY=value' strings and keys match case-insensitively, so
            // 'ARTIST=Abc' gives Abc. A missing key falls back to stationName or defaultSongTitle.
            String[] oggComments = (String[])BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (oggComments != null) {
                title = null;
                artist = null;
                for (String s : oggComments) {
                    if (s.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = s.substring(7);
                    } else if (s.regionMatches(true, 0, "title=", 0, 6)) {
                        title = s.substring(6);
                    }
                }

                if (title != null) {
                    title = StringEscapeUtils.unescapeHtml4(title);
                } else {
                    title = defaultSongTitle;
                }

                if (artist != null) {
                    artist = StringEscapeUtils.unescapeHtml4(artist);
                } else {
                    artist = stationName;
                }

                fetchSongInfo(artist, title);
            } else {
                // HLS segment info tag
                meta = (String)BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_HLS_EXTINF);

                // Everything after the first comma becomes the title, with stationName as artist:
                // '10,Abc' gives Abc. A tag with no comma, or one that starts with a comma,
                // changes nothing.
                if (meta != null) {
                    int p = meta.indexOf(',');

                    if (p > 0) {
                        fetchSongInfo(stationName, StringEscapeUtils.unescapeHtml4(meta.substring(p + 1)));
                    }
                }
            }
        }

        // The Handler binds to the calling thread's looper; callers here are UI runnables and
        // pollRunnable, so the flag is cleared on the main thread 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                metaFetchPending = false;
            }
        }, 500);
    }

    /**
     * BASS calls sync procs on its own thread, so the work moves to the UI thread. For a podcast
     * the episode card is refreshed; for a live stream the tags are read again.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");

                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        readMetadata();
                    }
                }
            });
        }
    };

    /**
     * For a stall sync, data 0 means the stream stalled (1 means it resumed); on a stall the poll
     * loop restarts 100 ms later to show buffering and count the stall.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(pollRunnable, 100);
            }
        }
    };

    /**
     * For channels with a JSON metadata URL: one thread, guarded by metadataLock, requests it
     * every 5 s while the stream plays. The first request is sent before the state is checked, so
     * a stream that is still connecting gets one lookup.
     */
    public void startMetadataProviderMonitoring() {
        String url = "";
        if (currentChannel != null) {
            url = currentChannel.metadataProvider;
        }

        Log.d(TAG, "startMetadataProviderMonitoring 1 " + url);

        if (url.equals("")) {
            return;
        }

        Log.d(TAG, "startMetadataProviderMonitoring 2");

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            pollMetadataProvider();

                            try {
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while ((BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING));
                    }
                    finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        new Thread(mRunnable).start();
    }

    /**
     * Podcasts only. One thread, guarded by positionLock, reads the length once and then moves the
     * seek bar every second while the stream plays and positionStop is false. If another monitor
     * holds the lock, only the length is refreshed.
     */
    public void startPositionMonitor() {
        if (!isPodcast()) {
            return;
        }

        positionStop = false;

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (positionLock.tryLock()) {
                    try {
                        updateDuration();

                        do {
                            updateProgress();

                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while ((BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING) && !positionStop);
                    }
                    finally {
                        positionLock.unlock();
                    }
                } else {
                    updateDuration();
                }
            }
        };
        new Thread(mRunnable).start();
    }

    /**
     * The loop sees the flag after its current one-second sleep, so it can run up to a second
     * longer; skipEpisodeTo waits 1100 ms for that reason.
     */
    public void stopPositionMonitor() {
        positionStop = true;
    }

    /**
     * customTags holds the news feed URL here; the XML reply goes to newsListener and errors are
     * only logged.
     */
    private void fetchChannelNews(RadioView item) {
        if (item != null && item.customTags != null) {
            String url = item.customTags;
            Log.d(TAG, "GetUrl " + url);
            RadioTelveniaApplication.requestText(url, newsListener, errorListener);
        }
    }

    /**
     * Shows the loading spinners. isBuffering is set so a play/pause press during buffering stops.
     * With showPercent the artist line shows 100 minus the BASS buffering value: a reading of 30
     * is shown as 70.
     */
    public void showBuffering(Boolean showPercent) {
        isBuffering = true;

        loadingProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastLoading.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarLoading.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        if (showPercent) {
            int networkPercent = 100 - (int)BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFERING);
            artistText.setText(String.format(getString(R.string.buffering_msg), networkPercent));
            playbarArtistText.setText(String.format(getString(R.string.buffering_msg), networkPercent));

            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                playbarArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * The byte length converted to whole seconds sets both the label and the seek bar maximum, so
     * bar units are seconds. A length of 0 or less shows '--:--'; 3725 s shows '1:02:05'.
     */
    private void updateDuration() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long len = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
                long time = (long)BASS.BASS_ChannelBytes2Seconds(streamHandle, len);
                String timeString = time > 0 ? DateUtils.formatElapsedTime(time) : "--:--";
                podcastLengthText.setText(timeString);
                podcastSeekBar.setMax((int)time);
            }
        });
    }

    /**
     * Uses the same seconds as updateDuration, so progress and maximum share one scale; the bar is
     * left alone while seeking.
     */
    private void updateProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long pos = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
                long time = (long)BASS.BASS_ChannelBytes2Seconds(streamHandle, pos);
                if (!seeking) {
                    podcastSeekBar.setProgress((int)time);
                }
            }
        });
    }

    /**
     * Maps the device's current weekday to the schedule keys. DAY_OF_WEEK is always one of the
     * seven constants, so the default branch only keeps the switch total.
     */
    public static String getTodayKey() {
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:    return "mon";
            case Calendar.TUESDAY:   return "tue";
            case Calendar.WEDNESDAY: return "wed";
            case Calendar.THURSDAY:  return "thu";
            case Calendar.FRIDAY:    return "fri";
            case Calendar.SATURDAY:  return "sat";
            case Calendar.SUNDAY:    return "sun";
            default:
                return "mon";
        }
    }

    /**
     * Podcast mode is defined only by a loaded currentPodcast.
     */
    public static Boolean isPodcast() {
        if (RadioTelveniaApplication.currentPodcast != null) {
            return true;
        }

        return false;
    }

    /**
     * Builds a Song from the current episode (the 'podcast' string as artist, the episode title as
     * title) and loads its image as the cover. An empty or 'null' image URL shows the station logo
     * instead.
     */
    private void refreshPodcastView() {
        Log.d(TAG, "refreshPodcastView1");

        if (isPodcast()) {
            Song.SongBuilder songBuilder = Song.SongBuilder
                    .of(getString(R.string.podcast), RadioTelveniaApplication.currentPodcast.title);
            songBuilder.setCoverUrl(RadioTelveniaApplication.currentPodcast.image);
            currentSong = songBuilder.build();

            if (currentSong != null && !currentSong.coverUrl.equals("") && !currentSong.coverUrl.equals("null")) {
                Log.d(TAG, "refreshPodcastView2");
                RequestCreator request = Picasso.with(getContext()).load(currentSong.coverUrl);
                request.transform(AppUtils.getCoverTransformation());
                request.into(coverCallback);
            } else {
                setCoverBitmap(null);
            }
        }
    }

    /**
     * Replies to fetchSongInfoForced go straight to handleSongInfo.
     */
    private Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            handleSongInfo(response);
        }
    };

    /**
     * Replies from the channel's JSON provider; handleSongInfo reads them with its provider flag
     * true, since metadataProvider is not empty for these channels.
     */
    private Response.Listener<JSONObject> providerListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());

            try {
                if (currentChannel != null && currentChannel.metadataEnabled) {
                    scheduleBufferingCheck();
                }

                handleSongInfo(response);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Runs on the monitoring thread; Volley delivers the reply on the main thread. A
     * currentChannel set to null by a switch to video lands in the catch.
     */
    private void pollMetadataProvider() {
        try {
            String url = currentChannel.metadataProvider;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, providerListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Pulls shortUrl out of the raw reply by position: 11 is the length of 'shortUrl":"', and the
     * value ends at '"}'. {"shortUrl":"a\/b"} gives a/b once the escaping backslashes are removed.
     * The result opens the share chooser; any failure is only logged.
     */
    private Response.Listener<String> shortLinkListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                Log.d(TAG, "Get Response " + response.toString());

                int since = response.indexOf("shortUrl\":\"") + 11;
                int till = response.indexOf("\"}", since);

                String shareBody = response.substring(since, till).replaceAll("\\\\", "");
                Log.d(TAG, "shareBody " + shareBody);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Shared error handler for news, provider, program and short-link requests; it only logs, so
     * the views keep their last state.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * The key is the Base64 share key built in shareNowPlaying; the reply goes to the given
     * listener.
     */
    private void shortenLink(String key, Response.Listener<String> listener) {
        String url = UrlBuilder.getShortenerUrl(key);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.requestText(url, listener, errorListener);
    }

    private void fetchSongInfo(String artist, String title) {
        fetchSongInfoForced(artist, title, false);
    }

    /**
     * Skips the request when artist and title equal currentSong's, unless ignoreExisting.
     * Otherwise the title lines show the 'looking for' text, which showBuffering checks for, and
     * the song-info service is asked.
     */
    private void fetchSongInfoForced(String artist, String title, boolean ignoreExisting) {
        if (currentSong != null && artist.equals(currentSong.artist) && title.equals(currentSong.title) && !ignoreExisting) {
            Log.d(TAG, "volleyGetSongInfo song doesn't change");
            return;
        }

        titleText.setText(R.string.buffering_msg_looking_for);
        playbarTitleText.setText(R.string.buffering_msg_looking_for);

        String url = UrlBuilder.getSongInfoUrl(artist, title);
        Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
        RadioTelveniaApplication.requestJson(url, songInfoListener, songErrorListener);
    }

    /**
     * A failed lookup clears currentSong, so the station name, default title and station logo
     * show.
     */
    private Response.ErrorListener songErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                currentSong = null;
                refreshNowPlayingViews();
                setCoverBitmap(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

    };

    /**
     * Replaces the whole schedule, then starts the program-title updater. If parsing throws, the
     * map has already been cleared, so the next fetchProgramInfo sees it empty and fetches again.
     */
    private Response.Listener<JSONObject> programListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                planningsByDay.clear();
                planningsByDay.putAll(Planning.parseByDay(response));

                startProgramPolling();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Not forced, so the 15-minute window in fetchProgramInfo applies.
     */
    private void refreshProgram() {
        fetchProgramInfo(false);
    }

    /**
     * Video mode only. Updates the on-air program title at once and then every 10 s until video
     * mode ends or the fragment is detached. tryLock keeps one updater.
     */
    private void startProgramPolling() {
        if (!isVideoMode() || getActivity() == null) {
            return;
        }

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (programLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgramText();
                            }
                        });

                        do {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }

                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                break;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgramText();
                                }
                            });
                        } while (PlayFragment.isVideoMode());
                    }
                    finally {
                        programLock.unlock();
                    }
                }
            }
        };
        new Thread(mRunnable).start();
    }

    /**
     * When no slot matches the current time the last shown title stays on screen.
     */
    private void updateProgramText() {
        Planning current = findCurrentProgram();
        if (current != null) {
            videoTitleText.setText(current.title);
            videoDateRange.setText(getString(R.string.video_planning_date_range, current.hourStart, current.hourEnd));
        }
    }

    /**
     * Fetches when there is no schedule, on force, on the first call, or once 15 minutes of uptime
     * have passed; a fetch at 1000000 ms reuses the cache until 1900000 ms. lastFetchTime is
     * stamped even when no request can be sent. Inside the window the cached schedule just
     * restarts the updater.
     */
    private void fetchProgramInfo(Boolean force) {
        long currentTimeMs = SystemClock.uptimeMillis();
        if (planningsByDay.isEmpty() || force || lastFetchTime == null || currentTimeMs > lastFetchTime + 900000) {
            lastFetchTime = currentTimeMs;
            if (currentVideoChannel != null) {
                String url = currentVideoChannel.planningUrl;
                if (url != null && !url.equals("") && !url.equals("null")) {
                    Log.d(TAG, "GetUrl " + url);
                    RadioTelveniaApplication.requestJson(url, programListener, errorListener);
                }
            }
        } else {
            startProgramPolling();
        }
    }

    /**
     * Applies a song-info reply. When the station sets inondaStationId and the reply repeats the
     * current song, the lookup is retried after 5 s instead of being applied. Otherwise the reply
     * replaces currentSong and its cover is loaded.
     */
    private void handleSongInfo(JSONObject jsonObject) {
        try {
            // The second argument is true when the channel has a metadata provider URL. A null
            // currentChannel, as in video mode, throws here and the catch clears the song.
            Song newSong = Song.fromJsonVariant(jsonObject, !currentChannel.metadataProvider.equals(""));

            if (!RadioTelveniaApplication.getRadioResult().info.inondaStationId.equals("")) {
                Log.d(TAG,"dometa 4");
                if (currentSong != null && newSong != null && newSong.artist.equals(currentSong.artist) && newSong.title.equals(currentSong.title)) {
                    Log.d(TAG,"dometa 5");
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "dometa 6");
                            // Uses currentSong as it is when the timer fires and forces the lookup
                            // even though the pair matches.
                            fetchSongInfoForced(currentSong.artist, currentSong.title, true);
                            scheduleBufferingCheck();
                        }
                    }, 5000);
                    return;
                }
            }

            currentSong = newSong;
            if (newSong != null) {
                String url = newSong.coverUrl;

                Log.d(TAG, "coverUrl song " + newSong);
                Log.d(TAG, "coverUrl 1 " + url);

                // A cover is requested only when the reply has a URL and the channel allows cover
                // search; every other path ends in setCoverBitmap(null), which shows the station
                // logo.
                if (!url.equals("null") && !url.equals("") && currentChannel.searchCoverEnabled) {
                    Log.d(TAG, "coverUrl 2");
                    RequestCreator request = Picasso.with(getContext()).load(url);
                    request.transform(AppUtils.getCoverTransformation());
                    request.into(coverCallback);
                    return;
                } else {
                    Log.d(TAG, "no coverUrl 1");
                }
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            setCoverBitmap(null);
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            setCoverBitmap(null);
        }
    }

    /**
     * After 3 s, if the artist line still contains the buffering_check text, the song or station
     * text is restored. Only one check is pending at a time.
     */
    private void scheduleBufferingCheck() {
        if (!bufferingCheckPending) {
            bufferingCheckPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (artistText.getText().toString().contains(getString(R.string.buffering_check))) {
                            refreshNowPlayingViews();
                        }
                    }
                    finally {
                        bufferingCheckPending = false;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Every cover change goes through here, null meaning the station logo. fromCache is false, so
     * a real cover is stored in coverBitmap.
     */
    void setCoverBitmap(Bitmap bitmap) {
        rotateLogo(bitmap, false);
    }

    /**
     * Starts BASS on the default output device (-1) at 44100 Hz, loads the HLS and SSL plugins and
     * builds pollRunnable. Stations with no live audio skip it unless a podcast is loaded. An init
     * failure other than 'already initialised' shows an error and the stopped state.
     */
    public void initBass() {
        Log.d(TAG, "step50");

        if (!RadioTelveniaApplication.getRadioResult().hasAudioLive() && !isPodcast()) {
            return;
        }

        Log.d(TAG, "step51");

        Log.d(TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            showError(getString(R.string.cant_initialize_error_msg) + "\n\n" + getString(R.string.splash_dialog_check_connection_msg));
            showStopped();
            return;
        }
        Log.d(TAG, "step1 Init2");

        BASS.BASS_SetConfig(21, 1);

        // A prebuffer wait of 0 lets BASS_StreamCreateURL return without waiting for the buffer to
        // fill; pollRunnable then shows the buffering percentage while it fills.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF_WAIT, 0);
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);

        Log.d(TAG, "step60");

        // Auto-play check 1: only when autoplay is enabled, not in car mode, and the first live
        // channel is audio.
        scheduleAutoPlay(1);

        // The poll loop on handler: stopped shows the play icon and ends; playing shows pause,
        // reads tags (or refreshes the episode card) and ends; any other state shows the buffering
        // percentage and polls again in 50 ms. After 200 such polls, about 10 s, the stream is
        // stopped and started again.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                int active = BASS.BASS_ChannelIsActive(streamHandle);
                if (active == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "mtimer step2 " + active);
                    showStopped();
                    stallCount = 0;
                } else if (active == BASS.BASS_ACTIVE_PLAYING) {
                    Log.d(TAG, "mtimer step3 " + active);
                    showPlaying();
                    stallCount = 0;
                    Log.d(TAG, "dometa 1");

                    if (isPodcast()) {
                        refreshPodcastView();
                    } else {
                        readMetadata();
                    }
                } else {
                    Log.d(TAG, "mtimer step4a buffering active " + active);
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        Log.d(TAG, "mtimer step4b buffering active " + active);
                        showBuffering(true);
                    }

                    ++stallCount;
                    Log.d(TAG, "mtimer step4c mStallCount " + stallCount);

                    if (stallCount <= 200) {
                        handler.postDelayed(pollRunnable, 50);
                    }
                    else {
                        stallCount = 0;
                        stopAllPlayback();
                        startPlayback();
                    }
                }
            }
        };
    }

    /**
     * At the end of a stream: a podcast logs the end and steps to the next episode with playback
     * kept on; a live stream whose download dropped earlier shows buffering and hands over to
     * endCheckRunnable after 500 ms; any other end stops playback.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle bundle = new Bundle();
                        bundle.putString("title", RadioTelveniaApplication.currentPodcast.title);
                        RadioTelveniaApplication.logFirebaseEvent("PODCAST_end", bundle);
                        skipEpisodeTo(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            showBuffering(false);
                            Handler handler = new Handler();
                            handler.postDelayed(endCheckRunnable, 500);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stopAllPlayback();
                        }
                    }
                }
            });
        }
    };

    /**
     * Fires when the download ends. For a live stream with data 0 it restarts playback and marks
     * connectionLost, which changes what endSync does at the end; podcasts are left alone.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!isPodcast()) {
                    startPlayback();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + connectionLost);
                }
            }
        }
    };

    /**
     * Clears isBuffering at once and posts the view changes to the UI thread, so BASS and worker
     * threads may call it. A missing view is caught, but the notification update runs regardless.
     */
    public void showStopped() {
        isBuffering = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    loadingProgress.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);

                    podcastLoading.setVisibility(View.GONE);

                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);

                    playbarLoading.setVisibility(View.GONE);

                    refreshNowPlayingViews();
                }
                catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                host.updatePlayerNotification();
            }
        });
    }

    /**
     * Buffering look for video: the progress card with its spinner stays over the hidden video
     * card until showVideoReady swaps them once frames render.
     */
    public void showVideoPlaying() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgress.setVisibility(View.VISIBLE);
    }

    public void showVideoReady() {
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the station's default video cover in the card behind the stopped player.
     */
    private void showVideoPoster() {
        Bitmap bitmap = RadioTelveniaApplication.getRadioResult().getDefaultVideoCoverBitmap();

        AppCompatImageView posterView = rootView.findViewById(R.id.play_video_card_imageview);
        posterView.setImageBitmap(bitmap);
    }

    /**
     * Stopped look for video: play icon over the poster, both spinners hidden.
     */
    public void showVideoStopped() {
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgress.setVisibility(View.INVISIBLE);
        showVideoPoster();
    }

    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * The host must implement PlaybackController; any other context fails fast with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    public PlayFragment() {
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        // Channel pickers and the prev/next buttons show only when there is more than one live
        // channel.
        Boolean displayChannels = RadioTelveniaApplication.getRadioResult().getLiveChannels().size() > 1;

        logoBgView = rootView.findViewById(R.id.logo_bg);
        logoCard = rootView.findViewById(R.id.logo_radio_card_view);
        logoCard.setCardElevation(0);
        overlayText = rootView.findViewById(R.id.play_overlay);

        audioLayout = rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = rootView.findViewById(R.id.play_audio_bottom_layout);

        podcastSupLayout = rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = rootView.findViewById(R.id.play_podcast_bottom_layout);

        videoLayout = rootView.findViewById(R.id.play_video_layout);

        if (RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }

        // creatingView is cleared by the first volume change outside the basic version; it is only
        // read in the volume listener.
        creatingView = true;
        mainTitleText = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);

        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        videoProgress = rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        // Tapping the title opens the details of the program on air now; nothing happens when no
        // slot matches.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Planning currentProgram = findCurrentProgram();
                if (host != null && currentProgram != null) {
                    host.showFragment(PlanningDetailFragment.newInstance(currentProgram, getTodayKey()));
                }
            }
        });
        videoTitleText = rootView.findViewById(R.id.play_video_title);
        videoDateRange = rootView.findViewById(R.id.play_video_date_range);

        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                toggleVideo();
                return false;
            }
        });

        videoShareButton = rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_video");
                shareStation();
            }
        });

        videoChannelsCard = rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setVisibility(displayChannels ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelsDialog(v);
            }
        });

        videoPlayPauseButton = rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideo();
            }
        });

        videoPrevButton = rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(displayChannels ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(-1);
            }
        });

        videoNextButton = rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(displayChannels ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel( 1);
            }
        });

        videoCircleProgress = rootView.findViewById(R.id.play_video_circle_progress_bar);

        fullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFullscreenVideo();
            }
        });

        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });

        shareButton = rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_share_audio");
                shareNowPlaying();
            }
        });

        podcastShareButton = rootView.findViewById(R.id.podcast_share_button);
        podcastShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("PODCAST_share");
                shareNowPlaying();
            }
        });

        channelsCard = rootView.findViewById(R.id.play_channels_cardview);
        channelsCard.setVisibility(displayChannels ? View.VISIBLE : View.INVISIBLE);
        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelsDialog(v);
            }
        });

        logoView = rootView.findViewById(R.id.logo_radio);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("ONAIR_display_song_info");
                Song songToOpen = null;
                // Live: opens the current song when there is one. Podcast: opens the episode's
                // source track, and nothing when it has none.
                if ((!isPodcast() && (songToOpen = currentSong) != null)) {
                    host.openTrack(songToOpen, false);
                } else if (isPodcast()) {
                    songToOpen = RadioTelveniaApplication.currentPodcast.source;
                    if (songToOpen == null) {
                        return;
                    }
                    host.openTrack(songToOpen, true);
                } else {
                    return;
                }
            }
        });

        // Phones shrink the logo for a banner here; tablets are sized in updateLayoutSizes.
        if (!host.isTablet()) {
            resizeLogoDefault();
        }

        artistText = rootView.findViewById(R.id.play_artist_text_view);
        titleText = rootView.findViewById(R.id.play_title_text_view);

        newsLayout = rootView.findViewById(R.id.play_audio_news_scroll_layout);
        // Switches to the menu tab and pushes the news screen onto that tab's inner fragment
        // stack, so back returns to the previous menu screen.
        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.selectTab(MainActivity.menuTab);
                MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTab);
                if (menuWrapperFragment != null) {
                    FragmentTransaction fragmentTransaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.menu_wrapper_anchor, NewsFragment.newInstance(), NewsListFragment.TAG);
                    fragmentTransaction.addToBackStack(NewsListFragment.TAG);
                    fragmentTransaction.commit();
                }
            }
        });
        newsTicker = rootView.findViewById(R.id.play_audio_news_scroll_textview);

        heartButton = rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite();
                }
        });

        prevButton = rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(displayChannels ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(-1);
            }
        });

        nextButton = rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(displayChannels ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel( 1);
            }
        });

        playPauseButton = rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        loadingProgress = rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setSpinnerColor(loadingProgress, MainActivity.tabBarColor);
        loadingProgress.setVisibility(View.GONE);

        volumeButton = rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeOverlay();
            }
        });

        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);

        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        // Sets the system music volume directly and stamps lastVolumeChangeTime, which keeps the
        // hide thread in showVolumeBar waiting another 3 s while the user drags.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (creatingView && !MainActivity.isBasicVersion()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }

                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);

                lastVolumeChangeTime = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).updateVolumeIcons();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The play-bar views live in the activity layout, so they are looked up there and only
        // tinted and wired here.
        playbarPlayPauseButton = Objects.requireNonNull(getActivity()).findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.highlightColor, PorterDuff.Mode.SRC_IN);

        MainActivity.setSpinnerColor(playbarLoading = getActivity().findViewById(R.id.playbar_circle_progress_bar), MainActivity.tabBarColor);

        playbarVolumeButton = getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.highlightColor, PorterDuff.Mode.SRC_IN);

        playbarArtistText = getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.highlightColor);
        playbarTitleText = getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.highlightColor);

        playbarLogo = getActivity().findViewById(R.id.playbar_logo);
        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        Log.d(TAG, "onCreateView1");
        audioLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);

        podcastListButton = rootView.findViewById(R.id.play_podcast_list_button);
        backToLiveCard = rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastLoading = rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = rootView.findViewById(R.id.play_podcast_next_button);

        podcastSeekBar = rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastPosText = rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastLengthText = rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPodcastList();
            }
        });

        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChannel(RadioTelveniaApplication.getRadioResult().getFirstLiveChannel());
            }
        });

        podcastLoading.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        // Prev and next stay hidden for an episode with a source track; stepping works on
        // PodcastDetailsFragment.podcasts.
        podcastPrevButton.setVisibility(RadioTelveniaApplication.currentPodcast != null && RadioTelveniaApplication.currentPodcast.source != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindOrPrevious();
            }
        });

        podcastNextButton.setVisibility(RadioTelveniaApplication.currentPodcast != null && RadioTelveniaApplication.currentPodcast.source != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipEpisode(1);
            }
        });

        // Podcast and live layouts share the fragment; one pair of sections is shown and the
        // artist line is hidden for podcasts.
        if (isPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);

            podcastSupLayout.setVisibility(View.VISIBLE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);

            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }

        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                podcastPosText.setText(DateUtils.formatElapsedTime(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) { seeking = true; }
            // Seek bar units are seconds (see updateDuration) and are converted back to bytes for
            // BASS; a position the stream cannot reach shows a snackbar. Clearing seeking lets
            // updateProgress move the bar again.
            public void onStopTrackingTouch(SeekBar seekBar) {
                long position = BASS.BASS_ChannelSeconds2Bytes(streamHandle, seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(streamHandle, position, BASS.BASS_POS_BYTE) &&
                        BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar sb = Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT);
                    sb.setAction("Action", null);
                    sb.show();
                }
                seeking = false;
            }
        });

        updateTheme();

        // Without live audio the first channel is a video one; posting until after layout lets
        // applyChannel read the measured card width for the 16:9 height.
        if (RadioTelveniaApplication.getRadioResult().hasAudioLive()) {
            loadCurrentChannel();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    loadCurrentChannel();
                }
            });
        }

        // initBass builds pollRunnable before auto-play check 2 can start playback.
        initBass();
        scheduleAutoPlay(2);
        return rootView;
    }

    /**
     * An episode opened from a podcast list reopens that list in the menu tab; an episode with a
     * source track goes to the chart tab.
     */
    private void openPodcastList() {
        if (RadioTelveniaApplication.currentPodcast.source == null) {
            host.selectTab(MainActivity.menuTab);

            FragmentTransaction fragmentTransaction = ((MenuWrapperFragment) host.getFragment(MainActivity.menuTab)).getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.menu_wrapper_anchor, PodcastItemListFragment.newInstanceForPodcasts(PodcastDetailsFragment.podcasts), PodcastItemListFragment.TAG);
            fragmentTransaction.addToBackStack(PodcastItemListFragment.TAG);
            fragmentTransaction.commit();
        } else {
            host.selectTab(MainActivity.chartTab);
        }
    }

    /**
     * Switches the screen to the given channel. A video channel stops audio and sets up the
     * VideoView, starting it only if startPlaying. An audio channel resets the song state and stops
     * the player so it is rebuilt for the new stream.
     */
    private void applyChannel(RadioView item, Boolean startPlaying) {
        if (item.viewType.equals("VideoLive")) {
            stopPlayback(true);
            stopVideo();

            setVideoMode(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgress.setVisibility(View.VISIBLE);

            // The progress card takes a 16:9 height from its current width: 360 px wide gives 202
            // px.
            videoProgressCard.getLayoutParams().height = (int)(videoProgressCard.getWidth() * 9.0f / 16.0f);
            videoCard.setVisibility(View.INVISIBLE);
            refreshVideoVolumeIcon();

            currentChannel = null;
            currentVideoChannel = item;
            refreshProgram();

            // A missing backdrop falls back to the default audio cover, which is blurred behind
            // the video.
            if (backgroundBitmap == null) {
                backgroundBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
            }

            try {
                Blurry.Composer loader = Blurry.with(getActivity());
                loader.radius(PlayFragment.blurRadius);
                loader.sampling(PlayFragment.imageSampleSize);
                loader.async();
                loader.from(backgroundBitmap).into(logoBgView);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            stationName = currentVideoChannel.viewTitle;

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainTitleText.setText(stationName);
                }
            }, 50);

            if (!startPlaying) {
                showVideoStopped();
                return;
            }

            String videoUrl = UrlBuilder.getStreamUrl(currentVideoChannel);
            Log.d(TAG, "GetWasKey videoUrl " + videoUrl);

            LinearLayout videoContainer = rootView.findViewById(R.id.play_video_view);
            Log.d(TAG, "mVideoView step4a " + PlayVideoActivity.getWasPlaying());

            // Whenever the fullscreen screen has a stored playing state, the shared VideoView is
            // dropped and a new one is built below.
            if (PlayVideoActivity.getWasPlaying() != null) {
                Log.d(TAG, "mVideoView step4b " + PlayVideoActivity.getWasPlaying());
                PlayVideoActivity.mVideoView = null;
            }

            if (PlayVideoActivity.mVideoView == null) {
                PlayVideoActivity.mVideoView = new VideoView(getContext()) {
                    @Override
                    public boolean canPause() {
                        return true;
                    }
                };
            }

            videoContainer.removeAllViews();
            videoContainer.addView(PlayVideoActivity.mVideoView);

            // Returning true marks the error handled, so VideoView shows no dialog of its own; the
            // fragment's error dialog and a stop are used instead.
            PlayVideoActivity.mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "mVideoView onError ");
                    String videoErrorMsg = getString(R.string.cant_play_error_msg) + "\n\n" + (AppUtils.isNetworkAvailable(getContext()) ? "" : getString(R.string.splash_dialog_check_connection_msg));
                    showError(videoErrorMsg);
                    stopVideo();
                    videoPlayRequested = false;
                    return true;
                }
            });

            PlayVideoActivity.mVideoView.setVideoURI(Uri.parse(videoUrl));

            // Keeps the MediaPlayer so stopVideo and toggleVideo can reach it; play starts as soon
            // as preparation ends.
            PlayVideoActivity.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoPlayer = mediaPlayer;

                    if (startPlaying) {
                        videoPlayRequested = false;
                        showVideoPlaying();
                        mediaPlayer.start();
                    } else {
                        showVideoStopped();
                    }
                }
            });

            PlayVideoActivity.mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                        showVideoReady();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                        showVideoPlaying();
                    }
                    if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                        showVideoReady();
                    }
                    // The video stopped playing: without network an error is shown and the player
                    // stopped; with network it is stopped and started again from scratch.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");

                        if (!AppUtils.isNetworkAvailable(getContext())) {
                            String videoErrorMsg = getString(R.string.cant_play_error_msg) + "\n\n" + getString(R.string.splash_dialog_check_connection_msg);
                            showError(videoErrorMsg);
                            stopVideo();
                        } else {
                            stopVideo();
                            playVideo();
                        }
                    }
                    if (MediaPlayer.MEDIA_ERROR_TIMED_OUT == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_TIMED_OUT");
                    }
                    if (MediaPlayer.MEDIA_ERROR_IO == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_IO");
                    }
                    if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_SERVER_DIED");
                    }
                    if (MediaPlayer.MEDIA_ERROR_MALFORMED == what) {
                        Log.d(TAG, "setOnInfoListener MEDIA_ERROR_MALFORMED");
                    }
                    return false;
                }
            });
        } else {
            // Re-applying the current audio channel does nothing. Otherwise the audio state is
            // reset and the pages are rebuilt, and loadCurrentChannel then picks up the new
            // channel through needsChannelRefresh.
            if (!item.equals(currentChannel)) {
                setVideoMode(false);
                videoLayout.setVisibility(View.INVISIBLE);
                audioLayout.setVisibility(View.VISIBLE);
                videoProgressCard.setVisibility(View.VISIBLE);
                videoProgress.setVisibility(View.VISIBLE);
                videoCard.setVisibility(View.INVISIBLE);

                currentChannel = item;
                currentSong = null;
                coverBitmap = null;
                currentVideoChannel = null;
                needsChannelRefresh = true;
                // Read before the stops below, so autoPlayOnResume carries the playing state
                // across the rebuild.
                autoPlayOnResume = BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying();

                stopVideo();
                stopAllPlayback();
                host.rebuildPages();
            }
        }
    }

    /**
     * Starts playback 250 ms later if the channel is still stopped or paused. Mode 1 comes from
     * initBass; mode 2 comes from view creation and needs autoPlayOnResume and the app in the background.
     */
    private void scheduleAutoPlay(int mode) {
        if ((mode == 1 && host.isAutoplayEnabled() && !MyAndroidAutoMusicService.isCarMode(getContext()) && RadioTelveniaApplication.getRadioResult().getFirstLiveChannel().viewType.equals("AudioLive")) ||
                (mode == 2 && autoPlayOnResume && host.isInBackground())) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // togglePlayPause runs only if BASS still reports stopped or paused, so a play
                    // started during the 250 ms is not turned into a stop.
                    int status = BASS.BASS_ChannelIsActive(streamHandle);
                    if (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlayPause();
                    }
                }
            }, 250);
        }
    }

    /**
     * Re-applies the current video channel with play requested; applyChannel stops audio and
     * builds the VideoView each time.
     */
    public void playVideo() {
        if (currentVideoChannel != null) {
            videoPlayRequested = true;
            applyChannel(currentVideoChannel, videoPlayRequested);

            showVideoPlaying();
        }
    }

    /**
     * Only VideoLive channels are accepted; any other kind is ignored.
     */
    public void playVideoChannel(RadioView item) {
        if (item.viewType.equals("VideoLive")) {
            currentVideoChannel = item;
            playVideo();
        }
    }

    /**
     * Tints every player control with one colour and sets the overlay background; used by the
     * white theme and by bgOnair channels.
     */
    private void applyTint(int backgroundResId, int mainColor) {
        overlayText.setBackgroundResource(backgroundResId);

        shareButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        artistText.setTextColor(mainColor);
        titleText.setTextColor(mainColor);
        volumeSeekBar.getProgressDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        prevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        playPauseButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        volumeButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        podcastListButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        podcastSeekBar.getProgressDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        podcastPlayPauseButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        podcastPosText.setTextColor(mainColor);
        podcastLengthText.setTextColor(mainColor);
        podcastShareButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        videoShareButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        videoPlayPauseButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        videoPrevButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        videoNextButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        fullscreenButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        videoTitleText.setTextColor(mainColor);
        videoDateRange.setTextColor(mainColor);
    }

    /**
     * Only the 'white' style changes tints here; other styles keep the layout's colours.
     */
    private void updateTheme() {
        String playerBackgroundStyle = RadioTelveniaApplication.getRadioResult().getCurrentTheme().playerBackgroundStyle;
        if (playerBackgroundStyle.equals("white")) {
            applyTint(R.color.transparent_white, MainActivity.navigationColor);
        }
    }

    /**
     * Sets station defaults and the stream URL for whatever is current: a podcast uses the episode
     * media; a live station uses currentChannel, or the first live channel when none is set; a
     * first channel that is video, with no pending audio refresh, goes to selectChannel.
     */
    private void loadCurrentChannel() {
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        if (isPodcast()) {
            currentChannel = null;
            currentVideoChannel = null;
            defaultSongTitle = radioResult.getSlogan();
            stationName = getString(R.string.podcast);
            streamUrl = RadioTelveniaApplication.currentPodcast.media;
            defaultLogo = radioResult.getDefaultAudioCoverBitmap();
            backgroundBitmap = radioResult.getDefaultAudioCoverBitmap();
            backgroundDrawable = new BitmapDrawable(getResources(), defaultLogo);

            // In the background the episode state is applied by calling onResume directly.
            if (host.isInBackground()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }

        } else if ((needsChannelRefresh && radioResult.hasAudioLive()) || radioResult.getFirstLiveChannel().viewType.equals("AudioLive")) {
            if (currentChannel == null) {
                currentChannel = radioResult.getFirstLiveChannel();
                needsChannelRefresh = true;
            }

            if (needsChannelRefresh) {
                needsChannelRefresh = false;
                defaultSongTitle = currentChannel.getClaim();
                // A 'null' title string is kept out, leaving the previous stationName in place.
                if (!currentChannel.viewTitle.equals("null")) {
                    stationName = currentChannel.viewTitle;
                }

                streamUrl = UrlBuilder.getStreamUrl(currentChannel);
                Log.d(TAG, "GetWasKey mUrlStream " + streamUrl);

                defaultLogo = currentChannel.getRadioCoverBitmap();

                // bgOnair channels show their own background image unblurred (see onResume) and
                // tint the controls: the navigation colour on the white theme, white text on the
                // dark background otherwise.
                if (currentChannel.layoutType.equals("bgOnair")) {
                    backgroundBitmap = currentChannel.getRadioBgBitmap();
                    int colorId;
                    int bgImageId;
                    if (radioResult.getCurrentTheme().playerBackgroundStyle.equals("white")) {
                        bgImageId = R.drawable.bg_onair_background_light;
                        colorId = MainActivity.navigationColor;
                    } else {
                        bgImageId = R.drawable.bg_onair_background_dark;
                        colorId = Color.parseColor("#FFFFFF");
                    }
                    applyTint(bgImageId, colorId);
                } else {
                    backgroundBitmap = currentChannel.getRadioCoverBitmap();
                }

                Drawable drawable = new BitmapDrawable(getResources(), defaultLogo);
                backgroundDrawable = drawable;
                logoView.setImageDrawable(drawable);

                // hideThumbnail hides the logo and both text lines; nothing here shows them again
                // for a later channel.
                if (currentChannel.hideThumbnail) {
                    logoView.setVisibility(View.INVISIBLE);
                    artistText.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                }

                refreshNowPlayingViews();
            }

            if (!currentChannel.metadataEnabled) {
                heartButton.setVisibility(View.INVISIBLE);
            }

            // A non-empty customTags turns on the news ticker and, on phones, shrinks the logo by
            // 28 dp to make room.
            if (!currentChannel.customTags.equals("")) {
                newsLayout.setVisibility(View.VISIBLE);
                if (!host.isTablet()) {
                    resizeLogoForNews(AppUtils.dpToPx(getContext(), 28));
                }
                fetchChannelNews(currentChannel);
            } else {
                newsLayout.setVisibility(View.GONE);
            }
        } else {
            selectChannel(radioResult.getFirstLiveChannel());
        }
    }

    /**
     * With currentPodcast null, isPodcast returns false everywhere, so the next play uses the live
     * stream.
     */
    private void clearPodcastState() {
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.selectedIndex = null;
        currentSong = null;
    }

    public void resizeLogoDefault() {
        resizeLogoForBanner(null);
    }

    /**
     * Logs the message with the last BASS error code, then shows the dialog on the UI thread, so
     * stream threads may call it.
     */
    void showError(String msg) {
        Log.e(TAG, String.format(getString(R.string.error_code_log_msg), msg, BASS.BASS_ErrorGetCode()));

        Objects.requireNonNull(getActivity()).runOnUiThread(new ErrorDialogRunnable(msg) {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(R.string.app_name);
                alert.setIcon(R.mipmap.ic_launcher);
                alert.setMessage((String) message);
                alert.setPositiveButton(android.R.string.ok, null);
                alert.show();
            }
        });
    }

    /**
     * Carries the message into the anonymous subclass in showError; its own run does nothing.
     */
    class ErrorDialogRunnable implements Runnable {

        Object message;
        ErrorDialogRunnable(Object msg) {
            message = msg;
        }

        public void run() {}
    }

    /**
     * Shrinks the logo by offset, or by the banner height when offset is null. This happens only
     * when banners are loaded or the config has a Google ad unit id.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }

        // Example: play_cover_dimen of 300 px and a 50 px banner give a 250 px square logo.
        if (host.hasBanners("resizeLogoForBanner") || host.hasGoogleAdId()) {
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }
    }

    /**
     * Same shrink for the news ticker, only when the channel has a news feed. Sizes start from
     * play_cover_dimen each time, so it replaces any banner shrink instead of adding to it.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentChannel.customTags.equals("")) {
            Log.d(TAG,"resizeLogoForNews offeset " + offset);
            logoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
            logoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset;
        }
    }

    /**
     * Only when the theme sets logoAnimationLoop to 1. After 20 s it flips to the station logo, 3 s
     * later back to the cover, then waits 20 s, repeating while the stream plays. tryLock allows
     * one loop at a time.
     */
    public void startRotationLoop() {
        if  (RadioTelveniaApplication.getRadioResult().getCurrentTheme().logoAnimationLoop == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }

                            do {
                                rotateLogo(defaultLogo, true);
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }

                                // Shows coverBitmap as it is when the timer fires; a null cover
                                // means the station logo, which animateLogo skips if it is already
                                // shown.
                                rotateLogo(coverBitmap, true);
                                try {
                                    Thread.sleep(20000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                            } while ((BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING));
                        }
                        finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(mRunnable).start();
        }
    }

    /**
     * Landscape (90 or 270 degrees) opens fullscreen video only when video is playing on the play
     * tab and the pager is visible.
     */
    @Override
    public void onOrientationChange(int orientation) {
        if (orientation == 90 || orientation == 270) {
            Log.d(TAG, "onOrientationChange landscape " + orientation);

            if (isVideoPlaying() && host.getCurrentPage() == MainActivity.playTab && host.getViewPager().getVisibility() == View.VISIBLE) {
                openFullscreenVideo();
            }
        } else {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        }
    }

    public void togglePlayPause() {
        playPause(false);
    }

    /**
     * Requests lasting music focus with audioFocusListener; the result is only logged, so playback
     * starts whether or not focus is granted.
     */
    private int requestAudioFocus() {
        int result = MainActivity.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST GRANTED");
        }
        else {
            Log.d(TAG, "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + result);
        }

        return result;
    }

    /**
     * The play/pause toggle. isBuffering is true while buffering, so a press during buffering counts
     * as stop, not start.
     */
    public void playPause(Boolean releaseMute) {
        int status = BASS.BASS_ChannelIsActive(streamHandle);

        // Playing, stalled or buffering: a podcast pauses and keeps its position, a live stream
        // stops.
        if ((status != BASS.BASS_ACTIVE_STOPPED && status != BASS.BASS_ACTIVE_PAUSED) || isBuffering) {
            if (isPodcast()) {
                Log.d(TAG, "playMusic pauseMusic");
                pauseMusic();
            }
            else {
                Log.d(TAG, "playMusic stopMusic");
                stopAllPlayback();
            }
        }
        else {
            // isBuffering is set before starting, so a second press during connection takes the stop
            // branch.
            isBuffering = true;
            startPlayback();
            // releaseMute lifts a zero volume to level 2 after starting.
            if (releaseMute) {
                unmuteIfSilent();
            }
        }
    }

    /**
     * Cancels the player notification by the same id PlayService passes to startForeground.
     */
    public static void cancelNotification() {
        NotificationManagerCompat.from(MainActivity.getInstance()).cancel(Integer.valueOf("429"));
    }

    /**
     * The snackbar carries the app icon and a button that opens the account tab and its first
     * inner tab.
     */
    private void showFavoriteSnackbar(Boolean added) {
        Snackbar snackbar = Snackbar.make(rootView, added ? R.string.added_favorites_snack_msg : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        snackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.selectTab(MainActivity.accountTab);

                try {
                    ((UserFragment) host.getFragment(MainActivity.accountTab)).selectTab(0);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        snackbar.show();
    }

    /**
     * Podcasts share the episode link. A song with real artist and title (not the station
     * defaults) whose lookup succeeded (success) gets a short link, shared later by shortLinkListener.
     * Otherwise the station link is shared, unless the station name is empty or "null".
     */
    private void shareNowPlaying() {
        Intent chooserIntent;
        if (isPodcast()) {
            // Episode text: the share prefix, the title with its suffix when the title is not
            // empty, the app name, then the episode link on a new line.
            String shareBody = getString(R.string.share_msg_1)
                    + (!RadioTelveniaApplication.currentPodcast.title.equals("")
                    ? " " + RadioTelveniaApplication.currentPodcast.title + " " + getString(R.string.share_msg_3) : "")
                    + " " + getString(R.string.app_name) + "\n" + RadioTelveniaApplication.currentPodcast.link;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_msg));
        } else {
            if (currentSong != null && !currentSong.title.equals("") && !currentSong.title.equals(defaultSongTitle)
                    && !currentSong.artist.equals("") && !currentSong.artist.equals(stationName) && currentSong.success) {
                // The key is Base64-encoded and shortened; shortLinkListener opens the chooser
                // later, so this branch returns before startActivity.
                String shareKey = UrlBuilder.buildShareKey("429", currentSong.artist, currentSong.title, currentSong.coverUrl);
                shortenLink(Base64.encodeToString(shareKey.getBytes(), Base64.DEFAULT), shortLinkListener);
                return;
            }

            if (stationName.equals("") || stationName.equals("null")) {
                return;
            }

            String shareBody = getString(R.string.share_msg_1) + " " + stationName + "\n"
                    + RadioTelveniaApplication.getRadioResult().info.shareUrl;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_msg));
        }
        startActivity(chooserIntent);
    }

    /**
     * Video share text: prefers videoShareUrl, then shareUrl, else the name alone; nothing is
     * shared for an empty or 'null' station name.
     */
    private void shareStation() {
        if (!stationName.equals("") && !stationName.equals("null")) {
            StringBuilder shareBody = new StringBuilder();
            shareBody.append(getString(R.string.share_msg_4));
            shareBody.append(" ");
            shareBody.append(stationName);

            if (!RadioTelveniaApplication.getRadioResult().info.videoShareUrl.equals("")) {
                shareBody.append("\n");
                shareBody.append(RadioTelveniaApplication.getRadioResult().info.videoShareUrl);
            } else if (!RadioTelveniaApplication.getRadioResult().info.shareUrl.equals("")) {
                shareBody.append("\n");
                shareBody.append(RadioTelveniaApplication.getRadioResult().info.shareUrl);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody.toString());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
        }
    }

    public void stopAllPlayback() {
        stopPlayback(false);
    }

    /**
     * The meter and position loop stop first, then BASS, then the UI. The stopforeground broadcast
     * takes PlayService out of foreground, and serviceRunning false makes the next play start the
     * service again. clearNotification removes the notification 200 ms later.
     */
    public void stopPlayback(boolean clearNotification) {
        host.stopMeter();
        stopPositionMonitor();
        BASS.BASS_ChannelStop(streamHandle);
        showStopped();

        Log.d(TAG, "playMusic stopMusic 1");
        Log.d(TAG, "playMusic stopMusic 2 stop service");
        serviceRunning = false;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiocafe.playservice").setAction("com.telvenia.radiocafe.stopforeground"));

        if (clearNotification) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayFragment.cancelNotification();
                }
            }, 200);
        }
    }

    /**
     * Steps with wrap-around: with 5 episodes, index 4 and +1 gives 0, index 0 and -1 gives 4.
     * autoPlayOnResume keeps playback going after the rebuild when the caller says so or the
     * stream is playing now.
     */
    private void stepEpisodeIndex(int direction, boolean wasPlaying, long delay) {
        if (PodcastDetailsFragment.podcasts != null) {
            autoPlayOnResume = wasPlaying || (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
            stopAllPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PodcastDetailsFragment.selectedIndex += direction;

                    if (PodcastDetailsFragment.selectedIndex > PodcastDetailsFragment.podcasts.size() - 1) {
                        PodcastDetailsFragment.selectedIndex = 0;
                    } else if (PodcastDetailsFragment.selectedIndex < 0) {
                        PodcastDetailsFragment.selectedIndex = PodcastDetailsFragment.podcasts.size() - 1;
                    }

                    Log.d(TAG, "sPodcastIndex " + PodcastDetailsFragment.selectedIndex);
                    RadioTelveniaApplication.currentPodcast = PodcastDetailsFragment.podcasts.get(PodcastDetailsFragment.selectedIndex);
                    // Stopping the player screen rebuilds it for the new currentPodcast.
                    host.rebuildPages();
                }
            }, delay);
        }
    }

    public void skipEpisode(int direction) {
        skipEpisodeTo(direction, false);
    }

    /**
     * The tryLock only probes whether a position monitor is running and is released at once.
     * episodeSwitching clears 1.5 s after the delayed switch, so presses in between are ignored.
     */
    public void skipEpisodeTo(int direction, boolean wasPlaying) {
        if (!episodeSwitching) {
            // wait for the position monitor to finish if it is still running
            long delay = 1100L;
            if (positionLock.tryLock()) {
                delay = 0L;
                positionLock.unlock();
            }
            try {
                episodeSwitching = true;
                stepEpisodeIndex(direction, wasPlaying, delay);
            }
            finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        episodeSwitching = false;
                    }
                }, delay + 1500);
            }
        }
    }

    private void showVolumeOverlay() {
        showVolumeBar(true);
    }

    /**
     * Shows the bar and starts one hide thread that checks every 250 ms and hides it 3 s after the
     * last change; volume moves push the deadline back. With toggle true a press on a visible bar
     * hides it at once.
     */
    public void showVolumeBar(Boolean toggle) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume);
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            lastVolumeChangeTime = SystemClock.uptimeMillis();

            if (!volumeHideRunning) {
                volumeHideRunning = true;
                new Thread() {
                    public void run() {
                        try {
                            while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000) {
                                sleep(250);
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    volumeSeekBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                        } finally {
                            volumeHideRunning = false;
                        }
                    }
                }.start();
            }
        } else if (toggle){
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Muting keeps the previous level in lastVolume and unmuting restores it: 7 goes to 0 and back
     * to 7. Also closes the play-bar volume panel and the seek bar.
     */
    public void toggleAudioMute() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);

        if (MainActivity.currentVolume > 0)  {
            MainActivity.lastVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        }
        else {
            MainActivity.currentVolume = MainActivity.lastVolume;
        }

        getActivity().findViewById(R.id.playbar_volume_layout).setVisibility(View.GONE);
        getActivity().findViewById(R.id.playbar_info_layout).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);

        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).updateVolumeIcons();
    }

    /**
     * If addToFavorites returns false, removeFromFavorites is tried; the heart icon follows
     * whichever reports true. The notification and the favourites list are refreshed either way.
     */
    public void updateFavorite(Boolean notify) {
        if (currentSong != null) {
            if (currentSong.addToFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (notify) {
                    showFavoriteSnackbar(true);
                }
            } else if (currentSong.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (notify) {
                    showFavoriteSnackbar(false);
                }
            }
            host.updatePlayerNotification();
            host.refreshFavorites();
        }
    }

    public void toggleFavorite() {
        updateFavorite(true);
    }

    /**
     * Steps through all live channels, audio and video; the lock ignores further presses for 1.5
     * s.
     */
    public void skipChannel(int direction) {
        if (!channelSwitchLocked) {
            try {
                channelSwitchLocked = true;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                stepChannel(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchLocked = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * Audio-only variant with the same 1.5 s lock, stepping through getAudioLiveChannels.
     */
    public void switchChannel(int direction) {
        if (!channelSwitchLocked) {
            try {
                channelSwitchLocked = true;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                stepAudioChannel(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchLocked = false;
                    }
                }, 1500);
            }
        }
    }

    /**
     * Wraps: with 3 channels, +1 from index 2 gives 0 and -1 from 0 gives 2. A current channel not
     * found in the list changes nothing.
     */
    private void stepAudioChannel(int direction) {
        if (!isPodcast() && currentChannel.viewType.equals("AudioLive")) {
            ArrayList<RadioView> list = RadioTelveniaApplication.getRadioResult().getAudioLiveChannels();
            if (list.size() > 1) {
                int selectedIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (currentChannel.equals(list.get(i))) {
                        selectedIndex = i + direction;
                        if (direction > 0) {
                            if (selectedIndex > (list.size() - 1)) {
                                selectedIndex = 0;
                            }
                        } else {
                            if (selectedIndex < 0) {
                                selectedIndex = list.size() - 1;
                            }
                        }
                        selectChannel(list.get(selectedIndex));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns today's program whose start and end times contain the current time. Both ends count,
     * and the first match wins. Plain string comparison works because "HH:mm" is zero-padded
     * 24-hour time: "09:30" sorts before "10:00". A slot that ends after midnight runs on to the end
     * of the day.
     */
    private Planning findCurrentProgram() {
        if (!planningsByDay.isEmpty()) {
            List<Planning> items = planningsByDay.get(getTodayKey());
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
            String currentTime = dateFormat.format(Calendar.getInstance().getTime());

            for (Planning item : items) {
                String startHour = item.hourStart;
                String endHour = item.hourEnd;

                if (currentTime.compareTo(startHour) >= 0 && (currentTime.compareTo(endHour) <= 0 || endHour.compareTo(startHour) < 0)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Finds the current entry by either the audio or the video channel, then steps with the same
     * wrap-around as stepAudioChannel.
     */
    private void stepChannel(int direction) {
        if (!isPodcast()) {
            ArrayList<RadioView> list = RadioTelveniaApplication.getRadioResult().getLiveChannels();
            if (list.size() > 1) {
                int selectedIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (currentChannel != null && currentChannel.equals(list.get(i)) || currentVideoChannel != null && currentVideoChannel.equals(list.get(i))) {
                        selectedIndex = i + direction;
                        if (direction > 0) {
                            if (selectedIndex > (list.size() - 1)) {
                                selectedIndex = 0;
                            }
                        } else {
                            if (selectedIndex < 0) {
                                selectedIndex = list.size() - 1;
                            }
                        }
                        selectChannel(list.get(selectedIndex));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Leaving a podcast clears the podcast state first. A channel equal to the current one is
     * ignored. A video channel plays at once only when autoplay is enabled; otherwise it is only
     * prepared.
     */
    public void selectChannel(RadioView item) {
        if (item != null) {
            if (isPodcast()) {
                clearPodcastState();
                setCoverBitmap(null);
            }

            if ((item.viewType.equals("AudioLive") && !item.equals(currentChannel))) {
                applyChannel(item, host.isAutoplayEnabled());
            } else if ((item.viewType.equals("VideoLive") && !item.equals(currentVideoChannel))) {
                if (host.isAutoplayEnabled()) {
                    playVideoChannel(item);
                } else {
                    applyChannel(item, false);
                }
            }
        }
    }

    /**
     * Raises a silent stream to level 2, not to the last level.
     */
    public void unmuteIfSilent() {
        if (MainActivity.currentVolume == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).updateVolumeIcons();
        }
    }

    /**
     * Keeps the BASS stream and its position so a later playStream resumes it; the service is not
     * told to leave foreground.
     */
    public void pauseMusic() {
        host.stopMeter();
        stopPositionMonitor();
        BASS.BASS_ChannelPause(streamHandle);
        showStopped();
    }

    public Boolean isVideoPlaying() {
        if (PlayVideoActivity.mVideoView != null && PlayVideoActivity.mVideoView.isPlaying()) {
            return true;
        }

        return false;
    }

    /**
     * The service is started from a worker thread and its onStartCommand calls playStream. On API
     * 26+ startForegroundService is required; an IllegalStateException from a refused start is
     * only logged.
     */
    public void startPlayback() {
        if (isPodcast()) {
            Bundle bundle = new Bundle();
            bundle.putString("title", RadioTelveniaApplication.currentPodcast.title);
            RadioTelveniaApplication.logFirebaseEvent("PODCAST_play", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("ViewTitle", stationName);
            RadioTelveniaApplication.logEvent("ONAIR_play_audio_stream");
        }
        if (serviceRunning) {
            playStream();
        } else {
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(new Intent(getContext(), PlayService.class));
                            } else {
                                getContext().startService(new Intent(getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            };
            new Thread(mRunnable).start();
        }
    }

    /**
     * On a worker thread: a stopped stream is opened again from the URL, a paused one resumed; a
     * playing or stalled stream is left as it is.
     */
    public void playStream() {
        String url = streamUrl;
        if (url != null) {
            Thread streamThread = new Thread(new Runnable() {
                public void run() {
                    int status = BASS.BASS_ChannelIsActive(streamHandle);

                    StreamPlayer sPlayer = new StreamPlayer(url);
                    if (status == BASS.BASS_ACTIVE_STOPPED) {
                        Log.d(TAG, "playMusic play");
                        sPlayer.play();
                    } else if (status == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "playMusic resume");
                        sPlayer.resume();
                    }
                }
            });
            streamThread.start();
        }
    }

    /**
     * Worker for one play request, made by playStream with the URL current at that moment.
     */
    public class StreamPlayer {
        String url;
        StreamPlayer(String url) {
            this.url = url;
        }

        public void play() {
            int newGeneration;
            synchronized (streamLock) {
                // If two plays overlap, A takes generation 1 and B 2; when A's open returns
                // streamGeneration is 2, so A frees its channel and leaves streamHandle to B.
                newGeneration = ++streamGeneration;
            }

            BASS.BASS_StreamFree(streamHandle);
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });

            // Spaces are escaped by hand: 'a b.mp3' becomes 'a%20b.mp3'; other characters pass
            // unchanged.
            url = url.replaceAll(" ","%20");
            Log.d(TAG, "OpenUrl step12 " + url);

            // Live streams open with BASS_STREAM_BLOCK, which downloads in small blocks and gives
            // up seeking; podcasts open without it so the seek bar works. AUTOFREE frees the
            // stream when it stops.
            int openFlags = PlayFragment.isPodcast()
                    ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE
                    : BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE;

            // newGeneration goes in as user data; the call blocks this worker thread until the
            // connection is made or fails.
            int channel = BASS.BASS_StreamCreateURL(url, 0, openFlags, downloadProc, newGeneration);
            Log.e(TAG, "BASS Error: " + BASS.BASS_ErrorGetCode());

            synchronized (streamLock) {
                if (newGeneration != streamGeneration) {
                    if (channel != 0) {
                        BASS.BASS_StreamFree(channel);
                    }
                    return;
                }

                streamHandle = channel;
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);

            boolean ok = true;

            // A zero handle means the open failed; the message names no network, an unavailable
            // podcast or an offline station.
            if (streamHandle == 0) {
                String msg = getString(R.string.cant_play_error_msg) + "\n\n" + (!AppUtils.isNetworkAvailable(getContext()) ?
                        getString(R.string.splash_dialog_check_connection_msg) :
                        isPodcast() ?
                                getString(R.string.podcast_not_available_msg)
                                : getString(R.string.radio_offline_msg));
                showError(msg);
                ok = false;
                stopAllPlayback();
            }

            // Syncs are attached before BASS_ChannelPlay; all three tag events go to metaSync,
            // while stall, end and download events have their own handlers.
            if (ok) {
                handler.postDelayed(pollRunnable, 100);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_HLS_SEGMENT, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);

                BASS.BASS_ChannelPlay(streamHandle, false);
                // Clears a flip flag left from an earlier stream so the next cover can flip.
                rotating = false;

                requestAudioFocus();

                host.startMeter();
                startPositionMonitor();
                startMetadataProviderMonitoring();
                startRotationLoop();

                // Tells PlayService to enter foreground with the player notification.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiocafe.playservice").setAction("com.telvenia.radiocafe.startforeground"));
            }
        }

        /**
         * Continues the paused stream already in streamHandle; the URL is not reopened.
         */
        public void resume() {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(false);
                }
            });

            url = url.replaceAll(" ", "%20");
            Log.d(TAG, "OpenUrl step12 " + url);

            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);

            boolean ok = true;

            if (streamHandle == 0) {
                String msg = getString(R.string.cant_play_error_msg) + "\n\n" + (!AppUtils.isNetworkAvailable(getContext()) ?
                        getString(R.string.splash_dialog_check_connection_msg) :
                        isPodcast() ?
                                getString(R.string.podcast_not_available_msg)
                                : getString(R.string.radio_offline_msg));
                showError(msg);
                ok = false;
                stopAllPlayback();
            }

            if (ok) {
                handler.postDelayed(pollRunnable, 100);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_HLS_SEGMENT, 0, metaSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0, stallSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0, downloadSync, 0);

                BASS.BASS_ChannelPlay(streamHandle, false);
                rotating = false;

                requestAudioFocus();

                host.startMeter();
                startPositionMonitor();
                startMetadataProviderMonitoring();
                startRotationLoop();

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.radiocafe.playservice").setAction("com.telvenia.radiocafe.startforeground"));
            }

        }
    }

    public static Boolean isVideoMode() {
        return videoMode;
    }

    /**
     * A loss or transient loss while playing records the state and toggles play/pause, so podcasts
     * pause and live stops; on gain the stream restarts only if it was playing at the loss. A
     * duckable loss lowers volume to 1 and saves the level for the gain, 8 to 1 and back to 8;
     * levels of 1 or 0 are left alone.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.d(TAG, "AUDIOFOCUS_GAIN");

                int status = BASS.BASS_ChannelIsActive(streamHandle);

                if (stateAtFocusLoss == BASS.BASS_ACTIVE_PLAYING && (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED)) {
                    togglePlayPause();
                }

                if (savedVolume != null) {
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    savedVolume = null;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                stateAtFocusLoss = BASS.BASS_ChannelIsActive(streamHandle);
                if (stateAtFocusLoss != BASS.BASS_ACTIVE_PLAYING) {
                    return;
                }
                togglePlayPause();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                stateAtFocusLoss = BASS.BASS_ChannelIsActive(streamHandle);
                if (stateAtFocusLoss != BASS.BASS_ACTIVE_PLAYING) {
                    return;
                }
                togglePlayPause();
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                stateAtFocusLoss = BASS.BASS_ChannelIsActive(streamHandle);
                if (stateAtFocusLoss != BASS.BASS_ACTIVE_PLAYING) {
                    return;
                }

                int currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume > 1) {
                    savedVolume = currentVolume;
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                }
            } else {
                Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }
    };

    /**
     * Frees all BASS resources, so a new fragment must call initBass again, which onCreateView
     * does.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        super.onDestroy();
    }

    /**
     * The marquee thread ends at its next check; host is null from here on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        marqueeRunning = false;
        host = null;
    }

    /**
     * Video mode plays or stops according to the fullscreen screen's last state, or the autoplay
     * setting when there is none. Audio mode restarts a switched stream, matches the buttons to
     * the BASS state, resyncs volume and text, and redraws the logo and blurred backdrop from
     * coverBitmap or the station images.
     */
    @Override
    public void onResume() {
        super.onResume();

        RadioTelveniaApplication.logEvent("ONAIR_display");

        OrientationManager.getInstance().register(this);
        Log.d(TAG, "onResume");

        final ScrollView scrollView = rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        if (isVideoMode()) {
            Boolean wasPlayingVideo = PlayVideoActivity.getWasPlaying();
            if (wasPlayingVideo == null) {
                if (host.isAutoplayEnabled()) {
                    playVideo();
                } else {
                    stopVideo();
                }
            } else {

                if (wasPlayingVideo) {
                    playVideo();
                } else {
                    stopVideo();
                }
                // The stored state is used once; the next resume falls back to the autoplay
                // setting.
                PlayVideoActivity.setWasPlaying(null);
            }

            updateLayoutSizes();
        } else {
            updateLayoutSizes();
            if (RadioTelveniaApplication.getRadioResult().hasAudioLive() || isPodcast()) {
                int playingStatus = BASS.BASS_ChannelIsActive(streamHandle);
                if (autoPlayOnResume && (playingStatus == BASS.BASS_ACTIVE_STOPPED || playingStatus == BASS.BASS_ACTIVE_PAUSED)) {
                    togglePlayPause();
                }

                if (playingStatus == BASS.BASS_ACTIVE_PLAYING) {
                    showPlaying();
                } else if (playingStatus == BASS.BASS_ACTIVE_STALLED || connectionLost) {
                    showBuffering(false);
                } else {
                    showStopped();
                }

                // Reads the system music volume back, since it may have changed while the fragment
                // was paused.
                MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                ((MainActivity) getActivity()).updateVolumeIcons();
                refreshNowPlayingViews();
                startMarquee();

                if (savedBackgroundDrawable != null) {
                    logoBgView.setImageDrawable(savedBackgroundDrawable);
                }

                if (coverBitmap != null) {
                    try {
                        Blurry.Composer loader = Blurry.with(getActivity());
                        loader.radius(PlayFragment.blurRadius);
                        loader.sampling(PlayFragment.imageSampleSize);
                        loader.async();
                        loader.from(coverBitmap).into(logoBgView);
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(TAG, e.toString());
                    }

                    logoView.setImageBitmap(coverBitmap);
                    // The tag tells animateLogo which kind of image is on screen: the cover bitmap
                    // itself here, 'radioLogoTag' for the station logo.
                    logoView.setTag(coverBitmap);
                    playbarLogo.setImageBitmap(coverBitmap);

                } else {
                    try {
                        if (currentChannel != null && currentChannel.layoutType.equals("bgOnair")) {
                            logoBgView.setImageBitmap(backgroundBitmap);
                        }
                        else {
                            Blurry.Composer loader = Blurry.with(getActivity());
                            loader.radius(PlayFragment.blurRadius);
                            loader.sampling(PlayFragment.imageSampleSize);
                            loader.async();
                            loader.from(backgroundBitmap).into(logoBgView);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Log.e(TAG, e.toString());
                    }

                    logoView.setImageBitmap(defaultLogo);
                    logoView.setTag("radioLogoTag");
                    playbarLogo.setImageBitmap(defaultLogo);
                }

                // After an auto-restart the play path starts its own monitor; otherwise the
                // position monitor and episode card are refreshed here. The flag is used once.
                if (!autoPlayOnResume) {
                    startPositionMonitor();
                    refreshPodcastView();
                } else {
                    autoPlayOnResume = false;
                }
            }
        }
    }

    /**
     * Tablets without banners only: landscape uses the land cover size and a video width of 75% of
     * the smallest screen width; portrait uses that width minus 32 dp. A 600 dp smallest width
     * gives 450 dp in landscape and 568 dp in portrait.
     */
    private void updateLayoutSizes() {
        if (host.isTablet() && !host.hasBanners("checkTabletVideoPlayerGraphic")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int logoHeight = Objects.requireNonNull(getActivity()).getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                logoView.getLayoutParams().height = logoHeight;
                logoView.getLayoutParams().width = logoHeight;
                videoCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int logoHeight = Objects.requireNonNull(getActivity()).getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                logoView.getLayoutParams().height = logoHeight;
                logoView.getLayoutParams().width = logoHeight;
                videoCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = AppUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }

            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 9.0f / 16.0f);
        }
    }

    /**
     * Playing: stop. Requested but not yet prepared: show stopped at once and cancel 1.5 s later,
     * one cancel at a time. Otherwise: start.
     */
    public void toggleVideo() {
        if (videoPlayer != null && PlayVideoActivity.mVideoView != null && PlayVideoActivity.mVideoView.isPlaying()) {
            stopVideo();
        } else if (videoPlayRequested) {
            showVideoStopped();
            if (!videoToggling) {
                videoToggling = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoPlayRequested = false;
                            stopVideo();
                        } finally {
                            videoToggling = false;
                        }
                    }
                }, 1500);
            }
        } else {
            RadioTelveniaApplication.logEvent("ONAIR_play_video_stream");
            playVideo();
        }
    }

    /**
     * Releases the MediaPlayer and empties the video container, so the next play builds a new
     * VideoView through applyChannel. With videoPlayer already null only the stopped look is
     * shown.
     */
    public void stopVideo() {
        if (PlayVideoActivity.mVideoView != null) {
            if (videoPlayer != null) {
                try {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.stop();
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                LinearLayout videoContainer = rootView.findViewById(R.id.play_video_view);
                videoContainer.removeAllViews();

                videoPlayer.release();
                videoPlayer = null;
            }
            showVideoStopped();
        }
    }

    /**
     * Same mute toggle as toggleAudioMute, but it refreshes the video volume icon instead of the
     * audio controls.
     */
    public void toggleMute() {
        if (MainActivity.currentVolume != 0) {
            MainActivity.lastVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        }
        else {
            MainActivity.currentVolume = MainActivity.lastVolume;
        }

        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        refreshVideoVolumeIcon();
    }

    public void refreshVideoVolumeIcon() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);

        AppCompatImageButton videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setImageResource((MainActivity.currentVolume > 0) ? R.drawable.ic_volume_3_24dp : R.drawable.ic_volume_0_24dp);
    }

    /**
     * Stops the inline player, then 250 ms later opens PlayVideoActivity with the stream URL under
     * the 'VideoLive' extra.
     */
    public void openFullscreenVideo() {
        if (currentVideoChannel != null) {
            stopVideo();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                    intent.putExtra("VideoLive", UrlBuilder.getStreamUrl(currentVideoChannel));
                    startActivity(intent);
                }
            }, 250);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutSizes();
    }

    /**
     * Stops video and the position loop, and saves the blurred backdrop so onResume can show it
     * before a new blur is ready.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        stopVideo();
        stopPositionMonitor();
        savedBackgroundDrawable = logoBgView.getDrawable();

        rotating = false;

        super.onPause();
        OrientationManager.getInstance().unregister(this);
    }

    /**
     * When stopped or within the first 2 s, steps to the previous episode; later it restarts the
     * current one. At 1.5 s it goes back an episode, at 40 s back to 0:00.
     */
    public void rewindOrPrevious() {
        if (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_STOPPED || BASS.BASS_ChannelBytes2Seconds(streamHandle, BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE)) < 2.0) {
            skipEpisode(-1);
        } else {
            podcastSeekBar.setProgress(0);
            BASS.BASS_ChannelSetPosition(streamHandle, 0, BASS.BASS_POS_BYTE);
        }
    }

    /**
     * Foreground service that keeps playback running: onStartCommand finds the play fragment
     * through the activity, starts the stream and, on API 26+, enters foreground at once. Later
     * startforeground and stopforeground broadcasts from the fragment move it in and out of
     * foreground.
     */
    public static class PlayService extends Service {
        PlayFragment fragment;
        /**
         * stopforeground leaves foreground, keeping the notification on API 24+, then stops the
         * service unless it is on API 26+ and foreground had not started. startforeground enters
         * foreground with a fresh notification. foregroundStarted records the outcome.
         */
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean started;
                if (intent.getAction().equals("com.telvenia.radiocafe.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PlayService.this.stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        PlayService.this.stopForeground(true);
                    }

                    if (!foregroundStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2b");
                    } else {
                        Log.d(TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    }
                    started = false;
                } else {
                    if (!intent.getAction().equals("com.telvenia.radiocafe.startforeground")) {
                        return;
                    }
                    PlayService.this.startForeground(Integer.valueOf("429"), PlayService.this.fragment.host.buildNotification());
                    started = true;
                }
                foregroundStarted = started;
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // A missing activity or fragment throws NullPointerException; serviceRunning stays
            // false then, so the next play tries the service again.
            try {
                fragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab);
                serviceRunning = true;
                fragment.playStream();
                // On API 26+ a service started with startForegroundService must call
                // startForeground soon after, so it happens here before any broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    foregroundStarted = true;
                    startForeground(Integer.valueOf("429"), fragment.host.buildNotification());
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.telvenia.radiocafe.startforeground");
                filter.addAction("com.telvenia.radiocafe.stopforeground");
                // Every play start comes here again: the receiver is registered once.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                serviceRunning = false;
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            // Unregisters the receiver registered in onStartCommand.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }
    }

}
