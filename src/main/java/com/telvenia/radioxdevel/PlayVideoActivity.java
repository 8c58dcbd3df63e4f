/*
 * Plays a video stream full screen from the URL in the "VideoLive" extra, using one VideoView held
 * in a static field. When the player is prepared, PlayFragment's audio playback is stopped and the
 * video starts, so both never play at once. On pause the video is stopped and detached, and
 * wasPlaying records whether it was running; on resume the view is reattached and started again if
 * it was, and the activity finishes if it was not. onDestroy clears the static view so the next
 * launch builds a new one.
 */
package com.telvenia.radioxdevel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.KeyStoreSocketFactory;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlayVideoActivity extends AppCompatActivity {


    public static final String TAG = PlayVideoActivity.class.getSimpleName();
    private String videoUrl;
    private LinearLayout mVideoLayout;
    /**
     * Shared across instances: onCreate reuses an existing view and builds one only when this is
     * null, and onDestroy clears it.
     */
    public static VideoView mVideoView;
    /**
     * Three states: null means this screen has not been paused yet, while true or false records
     * whether video was running at the last onPause; onPostResume uses it to resume or finish.
     */
    public static Boolean wasPlaying = null;

    public static void setWasPlaying(Boolean wasPlayingFlag) {
        wasPlaying = wasPlayingFlag;
    }

    public static Boolean getWasPlaying() {
        return wasPlaying;
    }

    public void startPlayback() {
        if (mVideoView != null)
            mVideoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        // The extra must be present and must be a String, since it is cast and then passed to
        // Uri.parse.
        videoUrl = (String) getIntent().getSerializableExtra("VideoLive");
        // A new screen has not been paused yet, whatever an earlier screen left in the flag.
        wasPlaying = null;
        mVideoLayout = findViewById(R.id.PlayVideoActivity_video_layout);
        MediaController mediaController = new MediaController(this);
        if (mVideoView == null) {
            // canPause always returns true, so pausing is offered whatever the stream itself
            // reports.
            mVideoView = new VideoView(this) {
                @Override
                public boolean canPause() {
                    return true;
                }

                @Override
                public void setVideoURI(Uri uri) {
                    super.setVideoURI(uri);
                    try {
                        KeyStoreSocketFactory keyStoreSocketFactory;
                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keyStore.load(null, null);
                        keyStoreSocketFactory = new KeyStoreSocketFactory(keyStore);
                        keyStoreSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                        keyStoreSocketFactory.applyAsDefault();
                        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        try {
            // addView throws if the reused view still has a parent; that is logged and the view
            // stays where it is.
            mVideoLayout.addView(mVideoView);
        } catch (Exception exception) {
            Log.e(TAG, exception.toString());
        }
        mVideoView.setVideoURI(Uri.parse(videoUrl));
        mediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mediaController);
        mediaController.requestFocus();
        // Hides the layout while buffering and shows it when rendering starts or buffering ends;
        // the other codes are only logged. Returning false reports the info as not handled.
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_RENDERING_START");
                    mVideoLayout.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_START");
                    mVideoLayout.setVisibility(View.INVISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_BUFFERING_END");
                    mVideoLayout.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING == what) {
                    Log.d(TAG, "setOnInfoListener MEDIA_INFO_VIDEO_NOT_PLAYING");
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
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Stopping the audio here, not in onCreate, keeps it playing until the video is
                // ready. MainActivity.getInstance() must not be null at this point.
                PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab);
                if (playFragment != null)
                    playFragment.stopPlayback(true);
                startPlayback();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "mVideoView step3");
        Log.d(TAG, "PlayVideoActivity onDestroy " + wasPlaying);
        mVideoView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Read before stopPlayback, which would otherwise make isPlaying report false.
        wasPlaying = mVideoView.isPlaying();
        Log.d(TAG, "PlayVideoActivity onPause " + wasPlaying);
        Log.d(TAG, "mVideoView step1");
        mVideoView.stopPlayback();
        // Detaching the view lets onPostResume or a later onCreate add it to a layout again
        // without a parent conflict.
        mVideoLayout.removeAllViews();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A null flag, as on the first resume after onCreate, does nothing here; the prepared
        // listener starts playback in that case.
        Boolean lWasPlaying = getWasPlaying();
        if (lWasPlaying != null) {
            if (lWasPlaying) {
                try {
                    mVideoLayout.removeAllViews();
                    mVideoLayout.addView(mVideoView);
                    startPlayback();
                } catch (Exception exception) {
                    Log.d(TAG, "mVideoView step5");
                }

            } else {
                Log.d(TAG, "mVideoView step6");
                // A video that was not running when the screen paused closes the screen instead of
                // resuming.
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super has filled it stores nothing, so a recreated activity
        // restores no saved view state.
        outState.clear();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PlayVideoActivity onStop " + wasPlaying);
        Log.d(TAG, "mVideoView step2");
        super.onStop();
    }
}
