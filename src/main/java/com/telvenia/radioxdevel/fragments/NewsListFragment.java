/*
 * Shows the news items of one category, chosen by index from a sorted map of category name to
 * items passed in its arguments. onCreate restores the map and index. onCreateView builds the
 * adapter on the items list and fills it through refreshList. refreshList copies the selected
 * category's items into that list and shows a title bar for any category other than News. Pull to
 * refresh only repeats this copy from the same map and makes no network request.
 */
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
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.model.NewsItem;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsListFragment extends Fragment {

    public static final String TAG = NewsListFragment.class.getSimpleName();
    private int columns = 1;
    /**
     * Initialized here so the adapter never receives null. It is replaced when a param3 argument
     * holds a list. refreshList clears and refills this same list.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.Adapter newsAdapter;
    /**
     * Ordered by key, and selectedIndex counts positions in that key order.
     */
    private TreeMap<String, ArrayList<NewsItem>> categories;
    private Integer selectedIndex;
    private PlaybackController listener;

    static {
        Long.valueOf("60").longValue();
    }

    public NewsListFragment() {
        // Required empty public constructor
    }

    /**
     * Example: keys Local and News with index 0 select Local, because the TreeMap sorts Local
     * first.
     */
    public static NewsListFragment newInstance(TreeMap<String, ArrayList<NewsItem>> categories, int index) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories);
        args.putInt("param2", index);
        fragment.setArguments(args);
        return(fragment);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // An unchecked cast that relies on the caller having stored a TreeMap under param1.
            categories = (TreeMap<String, ArrayList<NewsItem>>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
            if (getArguments().getSerializable("param3") != null) {
                items = (ArrayList<NewsItem>) getArguments().getSerializable("param3");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        // columns stays 1 here, so the linear manager is always used, and the cast on the
        // following line holds for either branch.
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }
        newsAdapter = new NewsAdapter(items, listener);
        // Runs before recyclerView and swipeRefresh are looked up. This works because refreshList
        // reads its views from rootView and hideRefreshing skips a null swipeRefresh.
        refreshList();
        recyclerView = rootView.findViewById(R.id.news_list_recycler_view);
        // Used pull/hold spinner
        swipeRefresh = rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-reads the same map passed in arguments, so a swipe shows no new items unless
                // that map changed.
                refreshList();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached 50 ms after the view is returned, posted on the current thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(newsAdapter);
            }
        }, 50);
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
        RadioTelveniaApplication.logEvent("NEWS_display_list");
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
    }

    private void refreshList() {
        // Starts hidden and is shown again only for a category other than News.
        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);
        if (categories != null) {
            // Cleared before the emptiness check, so an empty map leaves an empty list.
            items.clear();
            if(!categories.isEmpty() && items != null) {
                // selectedIndex must be below the number of keys. A larger index throws
                // ArrayIndexOutOfBoundsException.
                String category = (String) categories.keySet().toArray()[selectedIndex];
                items.addAll(categories.get(category));
                // News is treated as the unnamed default and gets no title bar. Any other key
                // becomes the visible title.
                if (!category.equals("News")) {
                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                    ((AppCompatTextView) rootView.findViewById(R.id.news_list_category_title_textview)).setText(category);
                }
                // Passes the same list the adapter was built with.
                try {
                    ((NewsAdapter) newsAdapter).updateItems(items);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // Always stops the spinner, even when categories is null.
        hideRefreshing();
    }

    private void hideRefreshing() {
        // Hide spinner
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
