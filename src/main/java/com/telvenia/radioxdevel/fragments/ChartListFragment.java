package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.ChartAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * chart item fragment implementation
 * shows a list of podcast items contained in a chart
 */
public class ChartListFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * param3 may hold a ready item list; newInstance never sets it.
	 */
	private static final String ARG_PARAM3 = "param3";
	/**
	 * log tag
	 */
	public static final String TAG = ChartListFragment.class.getSimpleName();

	/**
	 * stores the chart map
	 */
	private TreeMap<String, ArrayList<Song>> chartMap;
	/**
	 * stores the selected chart index
	 */
	private Integer selectedIndex;
	/**
	 * stores the current chart item list
	 */
	private ArrayList<Song> chartItems = new ArrayList<>();

	static {
		// The parsed value is discarded.
		Long.valueOf("60").longValue();
	}

	private int columnCount = 1;
	/**
	 * stores a implementation of the playback controller interface
	 */
	private PlaybackController listener;
	/**
	 * stores the category title
	 */
	private AppCompatTextView titleTextView;
	/**
	 * stores the recyclerview
	 */
	private RecyclerView recyclerView;
	/**
	 * handle the adapter for the recyclerview
	 */
	private RecyclerView.Adapter adapter;

	private View rootView;

	/**
	 * controller for refreshing
	 */
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * empty constructor
	 */
	public ChartListFragment() {
	}

	/**
	 * creates a new ChartListFragment instance
	 *
	 * @param chartMap map with the list of charts and all their items
	 * @param index selected index
	 * @return new ChartListFragment
	 */
	public static ChartListFragment newInstance(TreeMap<String, ArrayList<Song>> chartMap, int index) {
		ChartListFragment fragment = new ChartListFragment();
		Bundle args = new Bundle();
	    // The TreeMap is Serializable, but its Song lists must be too, or saving fragment state
	    // fails.
	    args.putSerializable(ARG_PARAM1, chartMap);
		args.putInt(ARG_PARAM2, index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * stop refresh animation on errors and answers
	 */
	private void hideRefreshing(){
		if (swipeRefreshLayout != null){
			try {
				swipeRefreshLayout.setRefreshing(false);
			} catch (NullPointerException npe){
				Log.e(TAG, npe.toString());
			}
		}
	}

	/**
	 * Updates the chart item list view to match the current channel selection.
	 */
	private void updateChartList() {
		Log.d(TAG, "updateChartListFromMap 1");
		// The title row is hidden first and shown again only for a named chart other than
		// "charts".
		rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
		// Without a map the existing items stay and only the title row is hidden.
		if (chartMap != null) {
			Log.d(TAG, "updateChartListFromMap 2");
			// The list is cleared in place because the adapter holds this same list instance.
			chartItems.clear();

			if (!chartMap.isEmpty() &&
					selectedIndex != null) {
				Log.d(TAG, "updateChartListFromMap 3");
				// The index is taken in TreeMap key order, so index 0 is the alphabetically first
				// chart; an index past the last key throws.
				String currentChart = (String) chartMap.keySet().toArray()[selectedIndex];
				// A key mapped to null makes addAll throw.
				chartItems.addAll(chartMap.get(currentChart));

				if(!currentChart.equals("charts")){
					rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
					// Needs titleTextView, which onCreateView sets before the first call.
					titleTextView.setText(currentChart);
				}
				Log.d(TAG, "updateChartListFromMap " + chartMap.keySet().toArray()[selectedIndex] + " " + selectedIndex);
			}
		}
		// Called from both onCreateView and a swipe refresh; the refresh only rebuilds from the
		// held map and does not refetch.
		hideRefreshing();
	}

	/**
	 * shows the back button on start
	 */
	@Override
	public void onResume() {
	    super.onResume();

        RadioTelveniaApplication.logEvent("CHARTS_display");

		// show back button
        if(chartMap.size() > 1) {
            AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
            backButton.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Applies the playbackcontroller
	 *
	 * @param context context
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

	/**
	 * gets the chart map, the selected chart index and the chart item list
	 *
	 * @param savedInstanceState method parameter
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Unchecked cast; anything other than this map type under param1 throws a
			// ClassCastException here.
			chartMap = (TreeMap<String, ArrayList<Song>>) getArguments().getSerializable(ARG_PARAM1);
			// getInt yields 0 when the key is missing, so selectedIndex is never null once
			// arguments exist.
			selectedIndex = getArguments().getInt(ARG_PARAM2);

			// An item list passed as param3 replaces the initial empty list, and updateChartList
			// then fills it in place.
			if(getArguments().getSerializable(ARG_PARAM3) != null){
				chartItems = (ArrayList<Song>) getArguments().getSerializable(ARG_PARAM3);
			}
		}
    }

	/**
	 * creates the recyclerview, sets its adapter, initializes the refresh controller
	 *
	 * @param inflater inflater
	 * @param container container
	 * @param savedInstanceState method parameter
	 * @return podcast list view
	 */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleTextView = rootView.findViewById(R.id.podcast_list_category_title_textview);

        // Set the adapter
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
		if (columnCount <= 1) {
			layoutManager = new LinearLayoutManager(context);
		} else {
			layoutManager = new GridLayoutManager(context, columnCount);
		}
		// Must run before the adapter is built so the adapter gets the filled list; it needs
		// rootView and titleTextView already set.
		updateChartList();
        // The adapter wraps chartItems itself, which updateChartList later clears and refills in
        // place.
        adapter = new ChartAdapter(chartItems, listener);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateChartList();
            }

        });


		recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The adapter is attached 50 ms later, after the view is returned.
				recyclerView.setAdapter(adapter);
			}
		}, 50);
		recyclerView.addItemDecoration(new SpacingItemDecoration());
		return rootView;
	}


    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps its own reference to the controller; only this field is cleared.
        listener = null;
    }

	/**
	 * hides backbutton on stop
	 */
	@Override
    public void onPause() {
        super.onPause();

        // hide back button
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        // Hidden on every pause, even when onResume left it hidden for a single chart.
        backButton.setVisibility(View.GONE);
    }

}
