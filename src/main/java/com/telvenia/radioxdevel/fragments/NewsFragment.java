/*
 * Shows a feed's news categories in a vertical list. The feed is fetched as text, converted from
 * XML to JSON and parsed into a map from category name to items. The map and the last fetch time
 * are static, so every instance shares them. A non-forced fetch within five minutes of the
 * previous one reuses the map. When the parsed feed has exactly one category, the fragment is
 * replaced by a NewsListFragment on the menu tab's child fragment manager. Otherwise the map goes
 * to the category adapter. The Volley callbacks fill the map and stop the refresh spinner.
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
import com.telvenia.radioxdevel.adapters.NewsCategoryAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    public static final String TAG = NewsFragment.class.getSimpleName();
    /**
     * Set only through newInstanceForCategory. When null, the news tab view from the application
     * result is fetched. When set, onCreateView empties the shared map and forces a fetch.
     */
    private RadioView category;
    /**
     * Stays 1 in this class, so onCreateView always builds a LinearLayoutManager. A value above 1
     * would pick a grid.
     */
    private int columns = 1;
    private RecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * A TreeMap keeps category names sorted, so index 0 handed to NewsListFragment is the first
     * key in sorted order. The adapter constructor receives this same map object.
     */
    private static TreeMap<String, ArrayList<NewsItem>> cachedCategories = new TreeMap<>();
    private PlaybackController listener;
    // Keeps track of time of fetch to prevent fetches on tab refreshes, only one fetch within five minutes
    private static Long lastFetchTime;
    private RecyclerView.Adapter categoryAdapter;

    // Response call back
    private Response.Listener<String> responseCallback = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject json = AppUtils.xmlToJson(response);
            try {
                // The map is cleared before parsing, so a JSONException leaves it empty. An empty
                // map makes the next fetchNews call request again whatever the time.
                cachedCategories.clear();
                cachedCategories.putAll(NewsItem.parseCategorizedItems(json));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Runs whether or not parsing succeeded, so the spinner never stays on after a
                // response.
                hideRefreshing();
            }
            // Example: a feed parsed into the single key News opens that item list directly. Two
            // or more keys update the category adapter, and so does zero keys.
            boolean singleCategory = (cachedCategories.size() == 1);
            if (singleCategory) {
                showNewsList();
            } else {
                // A null adapter is caught and logged instead of crashing the callback.
                try {
                    ((NewsCategoryAdapter) categoryAdapter).updateCategories(cachedCategories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };
    // Error call back
    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString needs an attached fragment. A response arriving after detach throws
                // IllegalStateException here, and it is caught.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    public NewsFragment() {
        // Required empty public constructor
    }

    /**
     * With no arguments, category stays null and the app's news tab view is fetched.
     */
    public static NewsFragment newInstance() {
        return(new NewsFragment());
    }

    public static NewsFragment newInstanceForCategory(RadioView radioView) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        // onCreate reads this back from param1.
        args.putSerializable("param1", radioView);
        fragment.setArguments(args);
        return(fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is required because both the adapter and showNewsList use it.
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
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
        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }
        // The shared map may hold another feed's categories, so it is emptied before a category
        // fragment's adapter is built on it.
        if (category != null) {
            cachedCategories.clear();
        }
        categoryAdapter = new NewsCategoryAdapter(cachedCategories, listener);

        recyclerView = rootView.findViewById(R.id.news_category_list_recycler_view);
        swipeRefresh = rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNews(true);
            }
        });
        // The cast on the following line holds for both branches because GridLayoutManager extends
        // LinearLayoutManager.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Attaching the adapter is posted 50 ms later on the current thread's looper. The list
        // stays empty until that runnable runs after onCreateView returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(categoryAdapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new SpacingItemDecoration());

        // Category fragments always request. The general news fragment reuses a non-empty map
        // younger than five minutes.
        fetchNews(category != null);

        return(rootView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        // Change toolbar title according to category name
        AppCompatTextView pageTitle = getActivity().findViewById(R.id.main_textview_title);
        RadioTelveniaApplication.logEvent("NEWS_display");
        // Falls back to the generic news title when the category is absent, its title is empty, or
        // its title is the literal text null.
        if (category != null && !category.viewTitle.equals("") && !category.viewTitle.equals("null")) {
            pageTitle.setText(category.viewTitle);
        } else {
            pageTitle.setText(R.string.menu_news);
        }
    }

    // Opens the news list of the first category
    private void showNewsList() {
        try {
            // Uses the child manager of the menu tab's fragment obtained from the listener. A null
            // listener or fragment surfaces as the NullPointerException caught below.
            FragmentManager fragmentManager = ((MenuWrapperFragment) listener.getFragment(MainActivity.menuTab)).getChildFragmentManager();
            try {
                // Pops the top entry before pushing the list. An IllegalStateException is logged
                // and the replace still runs.
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            NewsListFragment fragment = NewsListFragment.newInstance(cachedCategories, 0);
            fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragment, NewsListFragment.TAG);
            fragmentTransaction.addToBackStack(NewsListFragment.TAG);
            // Lets the swap run from a network callback even after the activity has saved its
            // state.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Fetches feed for given view
    private void fetchNews(Boolean forceRefresh) {
        // Example: with the last fetch at uptime 1,000,000 ms, a call at 1,200,000 ms is within
        // the 1,300,000 ms limit. With a non-empty map and no force, it returns without a request.
        long time = SystemClock.uptimeMillis();

        if (!cachedCategories.isEmpty() && !forceRefresh &&
                lastFetchTime != null && (time <= (lastFetchTime + 5 * 60 * 1000))) {
            // Even on the cached path, a single-category feed still redirects to its item list.
            if (cachedCategories.size() == 1) {
                showNewsList();
            }
            return;
        }
        // Recorded before the request, so a failed request still counts as a fetch. This only
        // matters while the map is non-empty.
        lastFetchTime = time;
        RadioView radioView = category != null ? category : RadioTelveniaApplication.getRadioResult().getNewsTab();
        if (radioView != null && radioView.url != null) {
            Log.d(TAG, "GetUrl " + radioView.url);
            // The spinner is turned on here only when nothing is cached. A swipe shows its own
            // spinner.
            if (cachedCategories.isEmpty()) {
                swipeRefresh.setRefreshing(true);
            }
            RadioTelveniaApplication.requestText(radioView.url, responseCallback, errorCallback);
        }
    }

    private void hideRefreshing(){
        // Does nothing before onCreateView has bound swipeRefresh, which a late callback can hit.
        if(swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
