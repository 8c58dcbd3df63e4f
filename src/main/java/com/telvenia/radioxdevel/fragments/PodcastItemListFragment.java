/*
 * Lists the podcasts of one category in a pull-to-refresh list. It is built either from a category
 * map plus the index of the chosen category, or directly from a list of podcasts. With a map, the
 * list comes from the key at that index in the map's sorted key order, and a title row shows the
 * category name. A refresh only rebuilds the list from the map already held and sends no network
 * request. The host must implement PlaybackController, which is passed to the adapter.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastItemListFragment extends Fragment {

    public static final String TAG = PodcastItemListFragment.class.getSimpleName();

    private View rootView;
    private PlaybackController listener;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private int columns = 1;

    private TreeMap<String, ArrayList<Podcast>> categories;
    private Integer selectedIndex;
    /**
     * Starts empty and is either replaced by the passed list in onCreate or refilled from the map
     * by updatePodcastList; the adapter is built on this same list object.
     */
    private ArrayList<Podcast> podcasts = new ArrayList<>();

    private AppCompatTextView categoryTitle;

    private static final Long CACHE_EXPIRY = Long.valueOf("60");

    public PodcastItemListFragment() {
    }

    /**
     * Only "param3" is set, so onCreate leaves the map null and the index at 0, and the passed
     * list is shown as is.
     */
    public static PodcastItemListFragment newInstanceForPodcasts(ArrayList<Podcast> podcasts) {
        PodcastItemListFragment fragment = new PodcastItemListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param3", podcasts);
        fragment.setArguments(args);
        return fragment;
    }

    public static PodcastItemListFragment newInstanceForCategories(TreeMap<String, ArrayList<Podcast>> categories, int selectedIndex) {
        PodcastItemListFragment fragment = new PodcastItemListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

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
     * Hides the title row first; then, with a non-empty map and an index, copies the podcasts of
     * the key at that position into the list. Example: with keys "B" and "A" and index 0, the
     * TreeMap orders them A, B, so category "A" is shown. The title row reappears for any category
     * except one named "Podcast". With no map, the list is left untouched and only the spinner
     * stops.
     */
    private void updatePodcastList() {
        Log.d(TAG,"updatePodcastListFromMap 1");
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        if(categories != null) {
            Log.d(TAG,"updatePodcastListFromMap 2");
            podcasts.clear();
            if(!categories.isEmpty() && selectedIndex  != null) {
                Log.d(TAG,"updatePodcastListFromMap 3");
                // The index must be below the number of keys, or the array access throws.
                String category = (String)categories.keySet().toArray()[selectedIndex];
                podcasts.addAll(categories.get(category));
                if(!category.equals("Podcast")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    categoryTitle.setText(category);
                }
                // On the first call from onCreateView the adapter does not exist yet; the
                // resulting NullPointerException is only logged, and the adapter is then built on
                // the list that is already filled.
                try {
                    ((PodcastAdapter)adapter).updateItems(podcasts);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG,"updatePodcastListFromMap "+categories.keySet().toArray()[selectedIndex]+" "+selectedIndex);
            }
        }
        hideRefreshing();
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
            categories = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param1");
            // getInt returns 0 when the key is absent.
            selectedIndex = getArguments().getInt("param2");
            if(getArguments().getSerializable("param3")!=null)
                podcasts = (ArrayList<Podcast>) getArguments().getSerializable("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        categoryTitle = rootView.findViewById(R.id.podcast_list_category_title_textview);
        Context context = rootView.getContext();
        LinearLayoutManager layout = columns <= 1 ? new LinearLayoutManager(context) : new GridLayoutManager(context, columns);

        // Runs before the adapter is created, so the adapter starts with the filled list.
        updatePodcastList();

        adapter = new PodcastAdapter(podcasts, listener);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updatePodcastList();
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

        recyclerView.addItemDecoration(new SpacingItemDecoration());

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
