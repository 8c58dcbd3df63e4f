/*
 * Shows the station's weekly schedule as a list filtered by a weekday tab. onCreateView requests
 * the schedule JSON, at most once a minute unless a swipe-to-refresh forces it. The response
 * listener parses the JSON into the static planningCache keyed by day. updateListView then copies
 * the selected tab's day into planningItems and passes it to PlanningAdapter. Tabs are built from
 * onResume once per view, and a delayed selection opens the last chosen tab or today's.
 * planningCache and lastFetchTime are static, so every instance shares them.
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
import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlaybackController}
 * interface.
 */
public class PlanningListFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = PlanningListFragment.class.getSimpleName();

    /**
     * Maps a day key ("mon" … "sun") to that day's plannings, as returned by Planning.parseByDay.
     * Each successful response replaces it entirely, and loadDayItems reads from it.
     */
    public static HashMap<String, ArrayList<Planning>> planningCache = new HashMap<String, ArrayList<Planning>>();
    /**
     * The list instance given to the adapter. updateListView clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<Planning> planningItems = new ArrayList<Planning>();
    private RecyclerView.Adapter adapter;
    private PlaybackController listener;
    /**
     * Never changed from 1 in this class, so the linear layout manager is the one used.
     */
    private int columnCount = 1;
    private String dayKey;
    private String[] tabNames;
    /**
     * Position of the tab the user last selected, null until then. It outlives a rebuilt view, so
     * returning restores that tab instead of today's.
     */
    private Integer selectedTabId;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    View rootView;
    private TabLayout tabLayout;

    /**
     * uptimeMillis when the last request was started. It is set before sending, so a failed
     * request still counts toward the one-minute throttle.
     */
    public static Long lastFetchTime;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlanningListFragment() {
    }

    public static PlanningListFragment newInstance() {
        PlanningListFragment fragment = new PlanningListFragment();
        return fragment;
    }

    /**
     * Returns a copy of the cached list for the tab's day, or an empty list while the cache is
     * empty. If the cache is filled but lacks that key, get returns null and addAll throws
     * NullPointerException. updateListView catches it after it has already cleared its list.
     */
    private ArrayList<Planning> loadDayItems(int position){
        ArrayList<Planning> items = new ArrayList<Planning>();
        String daykey = dayKeyForTab(position);
        Log.d(TAG, "updatePlannigListView2");
        if (!planningCache.isEmpty()){
            Log.d(TAG, "updatePlannigListView3 map size " + planningCache.size());
            items.addAll(planningCache.get(daykey));
        }
        return items;
    }

    /**
     * Positions 0–6 map Monday-first to "mon" … "sun". Any other position, including −1 when no
     * tab is selected, yields "mon".
     */
    private String dayKeyForTab(int position){
        String key = "mon";
        switch (position){
            case 0:
                key = "mon";
                break;
            case 1:
                key = "tue";
                break;
            case 2:
                key = "wed";
                break;
            case 3:
                key = "thu";
                break;
            case 4:
                key = "fri";
                break;
            case 5:
                key = "sat";
                break;
            case 6:
                key = "sun";
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * Converts Calendar's Sunday-first DAY_OF_WEEK into the Monday-first tab index that
     * dayKeyForTab uses, e.g. Sunday (1) → 6 and Monday (2) → 0.
     */
    private int todayTabIndex(){
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int tabIndex = 0;
        switch(dayOfWeek){
            case Calendar.MONDAY:
                tabIndex = 0;
                break;
            case Calendar.TUESDAY:
                tabIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                tabIndex = 2;
                break;
            case Calendar.THURSDAY:
                tabIndex = 3;
                break;
            case Calendar.FRIDAY:
                tabIndex = 4;
                break;
            case Calendar.SATURDAY:
                tabIndex = 5;
                break;
            case Calendar.SUNDAY:
                tabIndex = 6;
                break;
        }
        return  tabIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);

        Context context = rootView.getContext();

        RecyclerView.LayoutManager layoutManager = null;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // On a new instance planningItems is still empty, so this call always sends a request,
        // whatever lastFetchTime says.
        fetchPlanning();

        // dayKey is still null here and is first set by updateListView.
        adapter = new PlanningAdapter(planningItems, listener, dayKey);

        recyclerView = rootView.findViewById(R.id.planning_list_recycler_view);

        // Lookup the swipe container view
        swipeRefresh = rootView.findViewById(R.id.planning_list_swipe_refresh_layout);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPlanningData(true);
            }
        });

        // The cast on the next line works for both branches, because GridLayoutManager extends
        // LinearLayoutManager.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // set the adapter after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 150 ms later on the main-thread Handler. Until then the RecyclerView has no
                // adapter and shows nothing.
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        SpacingItemDecoration decoration = new SpacingItemDecoration();
        // Add the item decoration
        recyclerView.addItemDecoration(decoration);

        // The array's length decides how many tabs setupTabs adds. Positions beyond 6 would all
        // map to "mon".
        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.planning_tab_layout);

        this.rootView = rootView;

        return rootView;
    }

    /**
     * Both listeners call this from their finally blocks, so the spinner stops after a success, a
     * parse failure or a network error.
     */
    private void stopRefreshing() {
        if(swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);

            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Reads the TabLayout's current selection, not selectedTabId, and stores the matching dayKey
     * so the adapter gets items and day together. A NullPointerException is only logged, for
     * example one from a day missing from the cache.
     */
    private void updateListView () {
        try {
            Log.d(TAG, "updatePlannigListView1");
            planningItems.clear();
            planningItems.addAll(loadDayItems(tabLayout.getSelectedTabPosition()));
            dayKey = dayKeyForTab(tabLayout.getSelectedTabPosition());
            Log.d(TAG, "updatePlannigListView4 list size " + planningItems.size());
            Log.d(TAG, "updatePlannigListView5 mDayKey " + dayKey);
            ((PlanningAdapter)adapter).updateItems(planningItems, dayKey);

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject) {
            Log.d(TAG, "Get Response " + jsonObject.toString());
            try {
                // Clearing first drops days that are absent from the new response. If parseByDay
                // throws, the cache stays empty and the list is not updated.
                planningCache.clear();
                planningCache.putAll(Planning.parseByDay(jsonObject));
                updateListView();

            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }

    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                // getString needs the fragment attached. An error arriving after detachment throws
                // IllegalStateException, which is caught here so the spinner is still stopped.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());

            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }finally {
                stopRefreshing();
            }
        }
    };

    private void fetchPlanning() {
        fetchPlanningData(false);
    }

    private void fetchPlanningData(Boolean force) {
        long currentTime = SystemClock.uptimeMillis();

        // Sends a request when the list is empty, when a swipe forces it, on the first call, or
        // once more than 60 000 ms have passed. Example: last fetch at 100 000, now 150 000, items
        // shown → skipped; at 160 001 → sent.
        if(planningItems.isEmpty() || force || lastFetchTime == null || currentTime > lastFetchTime + 60 * 1000){

            lastFetchTime = currentTime;

            RadioView radio = RadioTelveniaApplication.getRadioResult().getPlanningTab();

            // With no planning tab or no URL, nothing is requested.
            if(radio != null && radio.url != null) {
                Log.d(TAG, "GetUrl " + radio.url);
                RadioTelveniaApplication.requestJson(radio.url, responseListener, errorListener);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host reference set in onAttach.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView appBarTitle = getActivity().findViewById(R.id.main_textview_title);
        appBarTitle.setText(R.string.planning);

        RadioTelveniaApplication.logEvent("PLANNING_display");

        // Called on every resume, but it only builds tabs when the current TabLayout has none.
        setupTabs();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        // Hides the back button that onResume showed.
        backButton.setVisibility(View.GONE);
    }

    private void setupTabs(){
        // onResume runs again with the same view after each pause, and adding the tabs again would
        // duplicate them. A rebuilt view has an empty TabLayout, so the tabs are added again
        // there.
        if (tabLayout.getTabCount() > 0) return;

        // Add tabs dynamically
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);
            ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setText(tabNames[i]);
            tabLayout.addTab(tab);

            Log.d(TAG, "selected tab " + tabLayout.getSelectedTabPosition());

            // TabLayout selects the first tab added, so only tab 0 starts highlighted with accent
            // background and dimmed text. The other tabs get the inverse colours.
            if(tab.isSelected()){
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentBaseColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dimmedColor);
            }else{
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dimmedColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.accentBaseColor);
            }
        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentBaseColor);

        // The listener is added after the tabs, so the automatic selection of the first tab does
        // not call updateListView. Swapping colours on unselect and select keeps exactly one tab
        // highlighted.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Reselecting the current tab does nothing. This includes the delayed selection below
            // when it picks the tab that is already selected.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");

                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dimmedColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.accentBaseColor);

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentBaseColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.dimmedColor);
                // Remembered so a later rebuild of the view returns to this tab.
                selectedTabId = tab.getPosition();
                updateListView();

            }
        });

        // Deferred by 50 ms. Selecting a tab other than the current one fires onTabSelected, which
        // loads that day's list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedTabId = (selectedTabId != null) ? selectedTabId : todayTabIndex();
                Log.d(TAG, "mSelectedTabId " + String.valueOf(selectedTabId));
                // selectedTabId must be below the tab count, because getTabAt returns null for a
                // position past the end.
                tabLayout.getTabAt(selectedTabId).select();
            }
        }, 50);
    }
}
