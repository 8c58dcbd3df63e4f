/*
 * Shows the podcast categories of one given view, or of the podcast tab when no view is given, in
 * a pull-to-refresh list. onCreateView builds the list, empties the shared category map and calls
 * loadCategories, which requests JSON over the network. The success callback refills that map and
 * then either hands it to the adapter or, when exactly one category came back, replaces this
 * screen with an item list inside the menu tab's child fragment manager. The map and the last
 * fetch time are static, so every instance of this fragment shares them. The host activity must
 * implement PlaybackController, which onAttach checks.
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
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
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

public class PodcastCategoryListFragment extends Fragment {

    public static final String TAG = PodcastCategoryListFragment.class.getSimpleName();

    private View rootView;
    private PlaybackController listener;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private int columns = 1;

    /**
     * Uptime in milliseconds of the last request that was started, or null before the first one;
     * being static, it outlives any single fragment instance.
     */
    private static Long lastFetchTime = null;

    private RadioView category;
    private SpacingItemDecoration decoration;

    /**
     * Category name mapped to its podcasts, kept sorted by name because it is a TreeMap; the
     * adapter is built on this same map object.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();

    public PodcastCategoryListFragment() {
    }

    public static PodcastCategoryListFragment newInstance() {
        PodcastCategoryListFragment fragment = new PodcastCategoryListFragment();
        return fragment;
    }

    /**
     * The category is stored under "param1" and read back in onCreate; a non-null category later
     * makes onCreateView force a fetch.
     */
    public static PodcastCategoryListFragment newInstanceWithCategory(RadioView category) {
        PodcastCategoryListFragment fragment = new PodcastCategoryListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the refresh spinner; both network callbacks call it, and they can arrive after the
     * layout is gone.
     */
    private void hideRefreshing() {
        if(swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * A request starts when the map is empty, a refresh is forced, no fetch has happened yet, or
     * the window since the last fetch has passed. Otherwise, if exactly one category is cached,
     * its list opens at once. Example: a fetch at uptime 1,000,000 ms blocks unforced reloads of a
     * filled map until uptime passes 1,300,000 ms.
     */
    private void loadCategories(Boolean force) {

        long currentFetchTime = SystemClock.uptimeMillis();

        // Cached categories are reused for five minutes unless a refresh is forced
        if( categories.isEmpty() || force || ( lastFetchTime == null || currentFetchTime > (lastFetchTime + 300000L))) {

            // The time is stamped before the request is sent, so a request that fails still counts
            // as a fetch for the window.
            lastFetchTime = currentFetchTime;

            RadioView radioView = category;
            // Without an explicit category, the podcast tab view from the app-wide radio result
            // supplies the URL.
            if (radioView == null) radioView = RadioTelveniaApplication.getRadioResult().getPodcastTab();

            if(radioView != null && radioView.url != null) {

                Log.d(TAG,"GetUrl " + radioView.url);

                // The spinner is turned on here only for an empty list, because a swipe refresh
                // already shows its own.
                if(categories.isEmpty()) swipeRefreshLayout.setRefreshing(true);

                RadioTelveniaApplication.requestJson(radioView.url, categoriesCallback, errorCallback);
            }
        }
        else if(categories.size()==1) {
            openPodcastList();
        }
    }

    /**
     * Replaces the contents of the shared map rather than the map itself, so the adapter, which
     * holds that same map, sees the new data.
     */
    private Response.Listener<JSONObject> categoriesCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                categories.clear();
                // If parsing throws, the map stays cleared and the list ends up empty.
                categories.putAll(Podcast.parsePodcastMap(response));
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                // With fewer categories than the adapter's column threshold, the spacing
                // decoration is removed.
                if(decoration != null && categories.size() < PodcastCategoryAdapter.COLUMN_THRESHOLD) {
                    recyclerView.removeItemDecoration(decoration);
                }
                hideRefreshing();
            }
            // A single category skips the category screen and goes straight to its items.
            if(categories.size()==1) {
                openPodcastList();
            }
            else {
                try {
                    ((PodcastCategoryAdapter) adapter).setCategoryMap(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Reaches the menu tab's wrapper through the PlaybackController, pops the top entry of its
     * child back stack, and pushes an item list for the first category (index 0) under the item
     * list's tag. A NullPointerException, such as one from a listener cleared in onDetach, is only
     * logged.
     */
    private void openPodcastList() {
        try {
            MenuWrapperFragment menu = (MenuWrapperFragment) listener.getFragment(MainActivity.menuTab);
            FragmentManager fm = menu.getChildFragmentManager();

            try {
                fm.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            FragmentTransaction transaction = fm.beginTransaction();
            PodcastItemListFragment pc = PodcastItemListFragment.newInstanceForCategories(categories,0);

            String tag = PodcastItemListFragment.TAG;
            transaction.replace(R.id.menu_wrapper_anchor, pc, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        } catch(NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * getString throws IllegalStateException when the fragment is no longer attached to a context;
     * that case is only logged, and the spinner is stopped either way.
     */
    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException  e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("PODCAST_display");
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        // The category's view title is used as the title only when it is neither empty nor the text
        // "null".
        if(category != null && !category.viewTitle.equals("") && !category.viewTitle.equals("null")) {
            titleTextView.setText(category.viewTitle);
        }
        else {
            titleTextView.setText(R.string.podcast);
        }
    }

    /**
     * The context is kept as the listener that openPodcastList and the adapter use.
     */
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
            category = (RadioView) getArguments().getSerializable("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();
        // With the default single column this is a plain vertical list; more columns would give a
        // grid.
        LinearLayoutManager layout = columns <= 1 ? new LinearLayoutManager(context) : new GridLayoutManager(context, columns);
        decoration = new SpacingItemDecoration();

        // Clearing the shared map here means the loadCategories call below always finds it empty
        // and sends a request.
        categories.clear();
        adapter = new PodcastCategoryAdapter(categories, listener);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });
        recyclerView.setLayoutManager(layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.scrollToPosition(0);

        // The adapter is attached 50 ms later on the main thread's handler, not during view
        // creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        },50);

        recyclerView.addItemDecoration(decoration);

        // A given category forces the fetch; the podcast tab is also fetched, because the map was
        // just emptied.
        loadCategories(category != null);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Hides the back button that onResume showed.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }
}
