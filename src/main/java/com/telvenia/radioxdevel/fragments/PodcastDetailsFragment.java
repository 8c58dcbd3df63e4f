/*
 * Shows one podcast's title, HTML description and cover image, and makes the cover act on a tap.
 * Audio is handed to the play tab, video opens a separate player activity, and an item with only a
 * link opens that link. The list and the selected position arrive as arguments, are stored in
 * static fields shared by all instances, and onCreate picks the shown podcast from them. When no
 * podcast is picked, the views stay empty and taps do nothing. The host must implement
 * PlaybackController, which supplies tab selection, page rebuilding and URL opening.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class PodcastDetailsFragment extends Fragment {

    public static final String TAG = PodcastDetailsFragment.class.getSimpleName();

    private View rootView;
    private PlaybackController listener;

    private AppCompatImageView coverImage;
    private FrameLayout overlay;
    private AppCompatImageView playImage;
    private LinearLayout detailsLayout;
    private AppCompatTextView titleText;
    private AppCompatTextView descriptionText;

    /**
     * Static, so every instance sees the list and index of whichever instance ran onCreate last.
     */
    public static ArrayList<Podcast> podcasts;
    public static Integer selectedIndex;
    private Podcast podcast;

    /**
     * selectedIndex must not be null, because putInt unboxes it.
     */
    public static PodcastDetailsFragment newInstance(ArrayList<Podcast> podcasts, Integer selectedIndex) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param2", podcasts);
        args.putInt("param3", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops current playback and then hands the podcast to the play tab as the current podcast.
     */
    private void playPodcast(final Podcast p) {

        // The play tab fragment is taken from the activity's static instance, not from the
        // listener.
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab);
        playFragment.stopAllPlayback();
        playFragment.autoPlayOnResume = true;

        // If positionLock is free at this moment, the switch happens at once; if another thread
        // holds it, the switch waits 1100 ms. The tryLock and unlock pair only probes the lock and
        // leaves it released.
        long delay = 1100;

        if(playFragment.positionLock.tryLock()) {
            delay = 0;
            playFragment.positionLock.unlock();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the delay, so the listener must still be attached at that point;
                // onDetach sets it to null.
                RadioTelveniaApplication.currentPodcast = p;
                listener.selectTab(MainActivity.playTab);
                listener.rebuildPages();
            }
        }, delay);
    }

    /**
     * Stops audio and video in the play tab when that tab exists, then after 250 ms starts
     * PlayVideoActivity with the media value under the extra "VideoLive".
     */
    private void playVideo(Podcast p) {
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragment(MainActivity.playTab);
        if(playFragment != null) {
            playFragment.stopPlayback(true);
            playFragment.stopVideo();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                intent.putExtra("VideoLive", podcast.media);
                startActivity(intent);
            }
        }, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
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
            podcasts = (ArrayList<Podcast>) getArguments().getSerializable("param2");
            selectedIndex = getArguments().getInt("param3", 0);
            // The index defaults to 0 when absent and must lie within the list, or get throws
            // IndexOutOfBoundsException.
            if(podcasts!=null) podcast = podcasts.get(selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);
        detailsLayout = rootView.findViewById(R.id.podcast_details_main_layout);
        overlay = rootView.findViewById(R.id.podcast_details_overlay);
        coverImage = rootView.findViewById(R.id.podcast_details_cover_imageview);
        playImage = rootView.findViewById(R.id.podcast_details_play_imageview);
        titleText = rootView.findViewById(R.id.podcast_details_title_textview);
        descriptionText = rootView.findViewById(R.id.podcast_details_description_textview);
        descriptionText.setTextColor(MainActivity.subtitleColor);

        if(podcast != null) {
            titleText.setText(podcast.title);

            Log.d(TAG,"mPodcast.description " + podcast.description);
            // An empty description hides its view and centres the remaining content.
            if(!podcast.description.equals("")) {
                descriptionText.setText(AppUtils.htmlToSpanned(podcast.description));
            } else {
                detailsLayout.setGravity(android.view.Gravity.CENTER);
                descriptionText.setVisibility(View.GONE);
            }

            // Picasso loads the cover asynchronously with a scale transformation and falls back to
            // the app's default audio cover if loading fails. An IllegalArgumentException thrown
            // while building the request sets that default cover directly.
            try {
                RequestCreator request = Picasso.with(getContext()).load(podcast.image);
                request.transform(AppUtils.createScaleTransformation());
                request.error(new BitmapDrawable(getResources(), RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap()));
                request.into(coverImage);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG,e.toString());
                coverImage.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap());
            }

            Log.d(TAG,"mPodcast.media " + podcast.media + " mPodcast.link " + podcast.link + " mPodcast.image " + podcast.image);
            // A media value that is neither empty nor the text "null" makes the cover play it; a
            // type containing "video" picks the video player, and any other type the audio path.
            if (!podcast.media.equals("") && !podcast.media.equals("null")) {
                coverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!podcast.type.contains("video")) {
                            playPodcast(podcast);
                        } else {
                            playVideo(podcast);
                        }
                    }
                });
            }
            else {
                // Without media, a usable link swaps the play icon for a touch icon and opens the
                // link 250 ms after a tap; with neither, the cover gets no click action.
                if (!podcast.link.equals("") && !podcast.link.equals("null")) {
                    playImage.setImageResource(R.drawable.ic_touch_app_24dp);
                    coverImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.openUrl(podcast.link);
                                }
                            }, 250);
                        }
                    });
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }
}
