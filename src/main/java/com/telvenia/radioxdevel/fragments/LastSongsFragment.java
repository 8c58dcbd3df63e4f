/*
 * Shows recently played songs in a swipe-to-refresh list fed from the menu tab's JSON URL, and
 * sets the host's back button and title while visible. The songs list, the adapter and
 * lastRefreshTime are static, so all instances share them, and a response always updates the most
 * recently built adapter. onCreateView empties the list and fetches before building the adapter,
 * then attaches the adapter after a short delay. Swipe refresh forces another fetch. The host must
 * implement PlaybackController, which the adapter receives.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LastSongsFragment extends Fragment {
    /**
     * Always 1, so a LinearLayoutManager is used.
     */
    private int columns = 1;
    public static final String TAG = LastSongsFragment.class.getSimpleName();
    private PlaybackController radioInterface;
    /**
     * Static, so it outlives any one fragment and is shared by all instances; onCreateView clears
     * it each time.
     */
    private static ArrayList<Song> songs = new ArrayList<>();
    private View rootView;

    public static LastSongsFragment newInstance() {
        return new LastSongsFragment();
    }

    /**
     * Static, so the listener of any instance replaces songs in the adapter created most recently.
     */
    private static RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    public static Long lastRefreshTime;

    /**
     * The text parses to 60, and 60 × 1000 gives 60,000 ms, one minute.
     */
    private static final long refreshIntervalMs = Long.valueOf("60") * 1000L;

    // Cache in memoria con refresh manuale
    private void fetchSongs(Boolean forceRefresh) {
        // Skips the request only when songs is non-empty, not forced, and the last start was
        // within refreshIntervalMs on the uptime clock. For example, lastRefreshTime 5,000 skips
        // at now 65,000 but fetches at 65,001.
        long now = SystemClock.uptimeMillis();
        Long limitMillis;

        if ((!songs.isEmpty()) && (!forceRefresh)) {
            if (lastRefreshTime != null) {

                limitMillis = lastRefreshTime + refreshIntervalMs;
                if (now <= limitMillis) return;
            }
        }

        // Set before sending, so the window counts from the attempt.
        lastRefreshTime = now;

        // Songs come from the menu tab URL; without a tab or URL no request is made.
        RadioView radioView = RadioTelveniaApplication.getRadioResult().getMenuTab();
        if (radioView != null && radioView.url != null) {
            Log.d(TAG, "GetUrl "+radioView.url);
            RadioTelveniaApplication.requestJson(
                    radioView.url,
                    responseListener,
                    errorListener
            );
        }
    }

    /**
     * Shared last step of both listeners; it tolerates a layout that has not been found yet.
     */
    private void hideRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException error) { Log.e(TAG, error.toString()); }
        }
    }

    private void loadSongs() {
        fetchSongs(Boolean.FALSE);
    }

    /**
     * If parsing throws, songs stays empty after clear, and the adapter below still receives it.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());

            try {
                songs.clear();
                songs.addAll(Song.parseSongs(response));
            } catch (JSONException error) {
                Log.e(TAG, error.toString());
            } finally {
                hideRefreshIndicator();
            };

            // A null adapter, before any view was created, is caught and logged.
            try {
                ((SongAdapter) adapter).replaceSongs(songs);
            } catch (NullPointerException error) {
                Log.e(TAG, error.toString());
            }
        }
    };

    /**
     * getString throws IllegalStateException without a context, hence the catch; the spinner is
     * hidden in every case.
     */
    private  Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException error2) { Log.e(TAG, error2.toString()); }
            finally { hideRefreshIndicator(); };
        }
    };

    /**
     * Logs a display event on each resume and shows the back button and title; onPause hides the
     * button.
     */
    @Override
    public void onResume() {
        super.onResume();

        RadioTelveniaApplication.logEvent("LASTSONGS_display");
        AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        titleTextView.setText( R.string.last_songs );
    }

    @Override
    public void onPause() {
        super.onPause();

        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Throws at attach time unless the host implements PlaybackController, which the adapter is
     * given.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController)
            radioInterface = (PlaybackController) context;
        else throw new RuntimeException(context.toString()
                + " must implement RadioTelveniaInterface");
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
        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);

        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // Clearing first makes fetchSongs see an empty list, so the cache window is bypassed and
        // each view creation sends a request.
        songs.clear();
        loadSongs();

        // Built after the request is sent, over the shared list; the third argument is true unless
        // the menu tab URL begins with the fixed prefix written here.
        adapter = new SongAdapter(
                songs,
                radioInterface,
                !RadioTelveniaApplication.getRadioResult().getMenuTab().url.startsWith("https://api.radio-platform.example")
        );

        recyclerView = rootView.findViewById(R.id.last_song_list_recycler_view);

        swipeRefreshLayout = rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forced fetch that ignores the one-minute window.
                fetchSongs(true);
            }
        });

        // The cast holds in both branches because GridLayoutManager extends LinearLayoutManager.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Adapter impostato con un breve ritardo
        final Handler handler = new Handler();
        // Attached about 50 ms after the view is returned, through a Handler on the creating
        // thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new SpacingItemDecoration());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the host is kept.
        radioInterface = null;
    }
}
