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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
public class PodcastCategoryFragment2 extends Fragment {
    /**
     * The host activity is also expected to implement PlaybackController; the cast in c0 throws
     * otherwise.
     */
    public static final String TAG = PodcastCategoryFragment2.class.getSimpleName();
    private PlaybackController listener;
    private RecyclerView.f_2 adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int columnCount = 1;
    /**
     * Static, so the fetched categories outlive this fragment and are shared by every instance
     * until the process ends.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    /**
     * Uptime in milliseconds of the last request start; null until the first fetch.
     */
    private static Long lastFetchTime = null;
    private View rootView;

    private c.a.b.p.b_2<JSONObject> categoriesResponseListener = new c.a.b.p.b_2<JSONObject>() {
        @Override
        public void a(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                // The map is cleared before parsing, so a parse failure leaves it empty rather
                // than stale.
                categories.clear();
                categories.putAll(Podcast.parsePodcastMap(response));
            } catch (JSONException | IllegalStateException xxx) {
                Log.e(TAG, xxx.toString());
            } finally {
                // The spinner is stopped whether or not parsing succeeded.
                stopRefreshing();
            }
            // With exactly one category the list screen is skipped and its videos open directly.
            if (categories.size() == 1) {
                openVideoList();
            } else {
                // The adapter is null until the view is created; a response arriving earlier is
                // only logged.
                try {
                    ((PodcastCategoryAdapter) adapter).setCategoryMap(categories);
                } catch (NullPointerException xxx) {
                    Log.e(TAG, xxx.toString());
                }
            }
        }
    };
    private c.a.b.p.a_2 categoriesErrorListener = new c.a.b.p.a_2() {
        @Override
        public void a(c.a.b.u error) {
            try {
                // J may throw IllegalStateException once the fragment is detached, hence the
                // catch.
                Log.d(TAG, PodcastCategoryFragment2.this.J(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException xxx) {
                Log.e(TAG, xxx.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Replaces the menu wrapper's content with the video list for the first category and adds it
     * to the back stack, so back returns here.
     */
    private void openVideoList() {
        try {
            androidx.fragment.app.i fragmentManager = ((MenuWrapperFragment) listener.getFragment(MainActivity.menuTab)).o();
            try {
                // Pops any existing back-stack entry first, so list screens do not pile up on
                // repeated single-category loads.
                fragmentManager.h();
            } catch (IllegalStateException xxx) {
                Log.e(TAG, xxx.toString());
            }
            androidx.fragment.app.o ft =
                    fragmentManager.a();
            // Index 0 is the only valid choice, since this runs when there is one category.
            PodcastListFragment2 newFrag = PodcastListFragment2.newInstanceForCategories(categories, 0);
            ft.n(R.id.menu_wrapper_anchor, newFrag, PodcastListFragment2.TAG);
            ft.e(PodcastListFragment2.TAG);
            ft.g();
        } catch (NullPointerException xxx) {
            Log.e(TAG, xxx.toString());
        }
    }

    public PodcastCategoryFragment2() {
    }

    public static PodcastCategoryFragment2 newInstance() {
        PodcastCategoryFragment2 fragment = new PodcastCategoryFragment2();
        return fragment;
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException xxx) {
                Log.e(TAG, xxx.toString());
            }
        }
    }

    private void loadCategories() {
        fetchCategories(false);
    }

    /**
     * Fetches the category map from the selected radio's URL unless a fresh cache exists;
     * forceRefresh skips the cache check.
     */
    private void fetchCategories(Boolean forceRefresh) {
        long currentTime = SystemClock.uptimeMillis();
        if (!categories.isEmpty() && !forceRefresh) {
            Long lastTime = lastFetchTime;
            // cached categories are reused for five minutes
            if (lastTime != null && currentTime <= lastTime + 300000L) {
                if (categories.size() == 1) {
                    openVideoList();
                }
                return;
            }
        }
        // Recorded before the request is sent, so a failed request still counts as a fetch for the
        // five-minute window.
        lastFetchTime = currentTime;
        RadioView selectedRadio = RadioTelveniaApplication.getInstance().getSelectedRadio();
        // With no selected radio or no URL, nothing is requested and the spinner is never started.
        if (selectedRadio != null && selectedRadio.url != null) {
            Log.d(TAG, "GetUrl " + selectedRadio.url);
            // The spinner is shown only when nothing is cached; a refresh over existing data
            // starts no spinner here.
            if (categories.isEmpty()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            RadioTelveniaApplication.requestJsonObject(selectedRadio.url, categoriesResponseListener, categoriesErrorListener);
        }
    }

    @Override
    public void A0() {
        super.A0();

        RadioTelveniaApplication.logEvent("PODCAST_video_display");
        AppCompatImageButton backImageButton = i().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = i().findViewById(R.id.main_textview_title);
        titleTextView.setText(R.string.video_podcast);
    }

    @Override
    public void c0(Context context) {
        super.c0(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            // Fails at attach time so a wrong host is caught before any listener use.
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void f0(Bundle savedInstanceState) {
        super.f0(savedInstanceState);

        if (n() != null) {
            n().getString("param1");
            n().getString("param2");
        }
    }

    @Override
    public View j0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        this.rootView = view;

        Context context = view.getContext();
        androidx.recyclerview.widget.LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(context);
        } else {
            layoutManager = new androidx.recyclerview.widget.GridLayoutManager(context, columnCount);
        }

        // The adapter is built on the shared static map, so cached categories show at once.
        adapter = new PodcastCategoryAdapter(categories, listener);

        recyclerView = (RecyclerView) view.findViewById(R.id.podcast_category_list_recycler_view);

        swipeRefreshLayout = view.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.j() {
            @Override
            public void a() {
                fetchCategories(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.G2(LinearLayoutManager.VERTICAL);
        layoutManager.D1(0);

        // The adapter is attached 50 ms later instead of at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.i(new SpacingItemDecoration());

        // Must run after swipeRefreshLayout is assigned, because fetchCategories calls it when the
        // cache is empty.
        loadCategories();

        return view;
    }

    @Override
    public void n0() {
        super.n0();
        // Dropped on detach so the fragment holds no reference to the activity.
        listener = null;
    }

    /**
     * Hides the back button shown in A0 when this screen leaves the foreground.
     */
    @Override
    public void v0() {
        super.v0();
        AppCompatImageButton backImageButton = i().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }
}
