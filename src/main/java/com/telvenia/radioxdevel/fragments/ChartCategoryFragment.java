package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.telvenia.radioxdevel.adapters.CategoryAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * category index fragment implementation
 * shows a list of all charts
 */
public class ChartCategoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * log tag
     */
    public static final String TAG = ChartCategoryFragment.class.getSimpleName();
	/**
	 * list of charts
	 */
	private static TreeMap<String, ArrayList<Song>> categoryCache = new TreeMap<>();
	/**
	 * last refresh timestamp
	 */
	private static Long lastFetchTime;

	/**
	 * Stays 1, so the layout manager is always a vertical LinearLayoutManager.
	 */
	private int columnCount = 1;
	/**
	 * reference to the interface for starting playback and loading fragments
	 */
    private PlaybackController listener;
	/**
	 * holds the category list
	 */
    private RecyclerView recyclerView;
	/**
	 * handle the view adapter
	 */
    private RecyclerView.Adapter adapter;

    private View rootView;

	/**
	 * refresh controller
	 */
    private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * success listener
	 */
	private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
		/**
		 * Populates the the parsed categories to the chart map and hands it over to the adapter again
		 * if the category list only contains a single chart -> switches to the chart item list fragment
		 *
		 * @param response server response
		 */
		@Override
		public void onResponse(JSONObject response) {
			try {

				// The static cache is shared by all instances and emptied only once the new parse
				// has succeeded, so a parse error keeps the categories already shown.
				TreeMap<String, ArrayList<Song>> charts = Song.parseCharts(
						response);
				categoryCache.clear();
				categoryCache.putAll(charts);

			} catch (JSONException jse) {
				Log.e(TAG, jse.toString());
			} finally {
				// The spinner stops whether parsing succeeded or failed.
				hideRefreshing();
			}

			// A single category skips the index and opens its item list directly.
			if(categoryCache.size() == 1){
				// With a null listener after detach this ends in a logged NullPointerException and
				// nothing is shown.
				showChartFragment();
			} else {
				// adapter is null until onCreateView has run; the NullPointerException is caught
				// and the update skipped.
				try {
					((CategoryAdapter) adapter).updateCategories(categoryCache);
				}catch(NullPointerException npe){
					Log.e(TAG, npe.toString());
				}
			}
		}
	};

	/**
	 * errorListener class
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		/**
		 * Logs errors in the response
		 *
		 * @param error error object
		 */
        @Override
		public void onErrorResponse(VolleyError error) {
            try {
                // getString() throws once the fragment is detached; that is caught so the spinner still
                // stops.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            }catch(NullPointerException | IllegalStateException npe){
                Log.e(TAG, npe.toString());
            }finally{
				hideRefreshing();
			}
        }
    };

	/**
	 * shows the chart item fragment
	 */
	private void showChartFragment(){
		// The cast requires the chart tab to hold a ChartWrapperFragment; any other fragment there
		// throws a ClassCastException, which is not caught.
		try {
			// The list fragment is placed in the chart tab's wrapper, using the wrapper's child
			// fragment manager.
			FragmentManager supportFragmentManager = ((ChartWrapperFragment) listener.getFragment(MainActivity.chartTab)).getChildFragmentManager();
			try {
				// Pops the back stack first so repeated calls don't stack several list fragments;
				// the pop can throw after state is saved.
				supportFragmentManager.popBackStack();
			} catch (IllegalStateException ex){
				Log.e(TAG, ex.toString());
			}
			FragmentTransaction supportFragmentTransaction = supportFragmentManager.beginTransaction();
			// Index 0 is the first key in sorted order, the only one when this runs with a single
			// category.
			Fragment fragment = ChartListFragment.newInstance(categoryCache, 0);
			supportFragmentTransaction.replace(R.id.chart_wrapper_anchor, fragment, ChartListFragment.TAG);
			supportFragmentTransaction.addToBackStack(ChartListFragment.TAG);
			// Committed asynchronously, and named on the back stack so back returns to the
			// previous entry.
			supportFragmentTransaction.commitAllowingStateLoss();
		}catch(NullPointerException npe){
			Log.e(TAG, npe.toString());
		}
	}

	/**
	 * empty constructor
	 */
	public ChartCategoryFragment() {
    }

	/**
	 * creates a new ChartCategoryFragment instance
	 *
	 * @return ChartCategoryFragment
	 */
	public static ChartCategoryFragment newInstance() {
		ChartCategoryFragment fragment = new ChartCategoryFragment();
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
	 * update controller
	 */
    private void loadCategories(){

        fetchCategories(false);
    }

	/**
	 * fetch charts from endpoint if necessary
	 *
	 * @param force force reload
	 */
	private void fetchCategories(Boolean force){
		// Uptime rather than wall time, so the 5-minute window is measured against the same clock
		// as lastFetchTime.
		long ms = SystemClock.uptimeMillis();
		// Refetches when the cache is empty, refresh is forced, or more than 300000 ms (5 minutes)
		// of uptime have passed since the last fetch.
		if(categoryCache.isEmpty() || force || (lastFetchTime == null || ms > ((lastFetchTime+(1000 * 60 * 5))))){ //5 minutes cache time for all categories
			// The timestamp is set before the request, so a failed request still blocks refetching
			// until the window passes.
			lastFetchTime = ms;

			RadioView radioView = RadioTelveniaApplication.getRadioResult().getChartTab();

			// Without a radio view url nothing is requested and no spinner is shown.
			if (radioView != null && radioView.url != null) {
				Log.d(TAG, "GetUrl " + radioView.url);

				// The spinner is shown only on an empty cache; cached content refreshes quietly.
				if(categoryCache.isEmpty()) {
					swipeRefreshLayout.setRefreshing(true);
				}
				RadioTelveniaApplication.requestJson(radioView.url, successListener, errorListener);
			}
		} else if (categoryCache.size() == 1){
			// A fresh cache with one category opens its list again on each call without
			// refetching.
			showChartFragment();
		}
	}

	/**
	 * apply interface controller
	 *
	 * @param context application context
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
	 * onCreate event
	 * get parameter values
	 *
	 * @param savedInstanceState method parameter
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }


	/**
	 * inflates the view, sets up the adapter, sets the refresh event listener, sets the adapter to the list
	 * and loads the categories into the adapter
	 *
	 * @param inflater inflater
	 * @param container container
	 * @param savedInstanceState method parameter
	 * @return root view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // The adapter is given the static cache itself, so the clear and putAll in onResponse
        // change what it holds.
        adapter = new CategoryAdapter(categoryCache, listener);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A forced fetch ignores the cache window; the swipe gesture already shows the
                // spinner, and the response or error hides it.
                fetchCategories(true);
            }

        });

		recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
		// The adapter is attached 50 ms later, after this view is returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				recyclerView.setAdapter(adapter);
			}
		}, 50);
		// Each onCreateView inflates a new RecyclerView, so every list gets exactly one
		// decoration.
		recyclerView.addItemDecoration(new SpacingItemDecoration());

		// Must run after swipeRefreshLayout is assigned, since fetchCategories may call
		// setRefreshing on it.
		loadCategories();
		return rootView;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds the activity.
        listener = null;
    }

}
