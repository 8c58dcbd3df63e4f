/*
 * Lists video podcast categories, fetched as JSON through Volley from the URL of the app's video
 * podcast tab. The categories and the time of the last fetch are static, so they are shared by all
 * instances: a new instance within five minutes of a fetch reuses the cached map without a
 * request. onCreateView builds the adapter on that map and starts a normal fetch, while
 * pull-to-refresh forces one. When the parsed response holds exactly one category, the category
 * list is skipped and this screen is replaced in the menu wrapper by PodcastItemListFragment for
 * that category. onResume and onPause manage the host's back button and title.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastCategoryAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlaybackController}
 * interface.
 */
public class VideoPodcastCategoryFragment extends Fragment {
    /**
     * The host activity is also expected to implement PlaybackController; the cast in onAttach throws
     * otherwise.
     */
    public static final String TAG = VideoPodcastCategoryFragment.class.getSimpleName();
    private PlaybackController listener;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int columnCount = 1;
    /**
     * Kept sorted by key, survives fragment recreation, and is changed only by the response
     * listener, which clears it and refills it in place.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    /**
     * SystemClock.uptimeMillis value from when the last request was started, whether or not it
     * succeeded; null until the first fetch.
     */
    private static Long lastFetchTime = null;
    private View rootView;

    /**
     * The map is cleared before parsing, so if parsePodcastMap throws, the map stays empty and the
     * adapter is given an empty map. The spinner is stopped in every case.
     */
    private Response.Listener<JSONObject> categoriesResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                categories.clear();
                categories.putAll(Podcast.parsePodcastMap(response));
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
            // For example, a response with a single category key goes straight to that category's
            // item list instead of a one-row list.
            if (categories.size() == 1) {
                openVideoList();
            } else {
                try {
                    ((PodcastCategoryAdapter) adapter).setCategoryMap(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };
    /**
     * Leaves the cached map untouched; it only logs and stops the spinner.
     */
    private Response.ErrorListener categoriesErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString may throw IllegalStateException once the fragment is detached, hence the
                // catch.
                Log.d(TAG, VideoPodcastCategoryFragment.this.getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Looks up the MenuWrapperFragment the host holds under MainActivity.menuTab, pops the top
     * entry of its child back stack, and pushes a PodcastItemListFragment in its place. The pop is
     * queued before the new transaction. commitAllowingStateLoss lets the change commit even when
     * a late response arrives after the state has been saved. A null listener or fragment ends in
     * the NullPointerException catch.
     */
    private void openVideoList() {
        try {
            FragmentManager fragmentManager = ((MenuWrapperFragment) listener.getFragment(MainActivity.menuTab)).getChildFragmentManager();
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            FragmentTransaction ft =
                    fragmentManager.beginTransaction();
            // Index 0 is the only category, since this runs only when the map has one entry.
            PodcastItemListFragment newFrag = PodcastItemListFragment.newInstanceForCategories(categories, 0);
            ft.replace(R.id.menu_wrapper_anchor, newFrag, PodcastItemListFragment.TAG);
            ft.addToBackStack(PodcastItemListFragment.TAG);
            ft.commitAllowingStateLoss();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public VideoPodcastCategoryFragment() {
    }

    public static VideoPodcastCategoryFragment newInstance() {
        VideoPodcastCategoryFragment fragment = new VideoPodcastCategoryFragment();
        return fragment;
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void loadCategories() {
        fetchCategories(false);
    }

    /**
     * Example: after a fetch started at uptime 1,000,000 ms, a normal call reuses the cache up to
     * 1,300,000 ms inclusive and sends a new request from 1,300,001. A forced refresh or an empty
     * map always sends a request.
     */
    private void fetchCategories(Boolean forceRefresh) {
        long currentTime = SystemClock.uptimeMillis();
        if (!categories.isEmpty() && !forceRefresh) {
            Long lastTime = lastFetchTime;
            // cached categories are reused for five minutes
            if (lastTime != null && currentTime <= lastTime + 300000L) {
                // A cached single category opens its item list again, just as a fresh response
                // would.
                if (categories.size() == 1) {
                    openVideoList();
                }
                return;
            }
        }
        // Set before the request is made, so a second call within five minutes does not send
        // another request while the map is non-empty.
        lastFetchTime = currentTime;
        RadioView videoPodcastView = RadioTelveniaApplication.getRadioResult().getVideoPodcastTab();
        // With no video podcast view or no URL, nothing is requested and the spinner is never started.
        if (videoPodcastView != null && videoPodcastView.url != null) {
            Log.d(TAG, "GetUrl " + videoPodcastView.url);
            // The spinner is started only when nothing is cached; on a forced refresh the swipe
            // gesture has already shown it.
            if (categories.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            RadioTelveniaApplication.requestJson(videoPodcastView.url, categoriesResponseListener, categoriesErrorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged each time the screen resumes, not only on first display.
        RadioTelveniaApplication.logEvent("PODCAST_video_display");
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        titleTextView.setText(R.string.video_podcast);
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
        final View view = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        this.rootView = view;

        Context context = view.getContext();
        androidx.recyclerview.widget.LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(context);
        } else {
            layoutManager = new androidx.recyclerview.widget.GridLayoutManager(context, columnCount);
        }

        // The adapter gets the static map, which may still be empty until the first response
        // arrives.
        adapter = new PodcastCategoryAdapter(categories, listener);

        recyclerView = view.findViewById(R.id.podcast_category_list_recycler_view);

        swipeRefreshLayout = view.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCategories(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // A fresh RecyclerView is inflated on each onCreateView, so this decoration is added once
        // per view.
        recyclerView.addItemDecoration(new SpacingItemDecoration());

        // Must follow the swipeRefreshLayout lookup, because fetchCategories may call
        // setRefreshing on it.
        loadCategories();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Hides the back button shown in onResume when this screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The host layout must contain this button, or the call on it throws.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }
}
