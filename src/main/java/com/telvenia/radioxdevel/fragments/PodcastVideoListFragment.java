/*
 * Shows the videos of one podcast category, picked by index from a category list passed in the
 * fragment arguments, in a vertical RecyclerView with pull-to-refresh. newInstance stores the list
 * and the index, onCreate reads them back, and onCreateView fills the videos list through
 * updateVideoList before building the VideoAdapter on it. A refresh does not fetch anything: it
 * copies the selected category's videos again from the same arguments and stops the spinner.
 * onResume and onPause show and hide the host activity's back button and set its title.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.adapters.VideoAdapter;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.VideoPodcast;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link PlaybackController}
 * interface.
 */
public class PodcastVideoListFragment extends Fragment {
    public static final String TAG = PodcastVideoListFragment.class.getSimpleName();

    static {
        Long.valueOf("60").longValue();
    }

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int columnCount = 1;
    private PlaybackController listener;
    /**
     * Cleared and refilled in place by updateVideoList rather than replaced, so the list instance
     * passed to the adapter stays the same.
     */
    private ArrayList<VideoPodcast> videos = new ArrayList<>();
    private View rootView;
    private AppCompatTextView titleView;
    /**
     * Read from the arguments in onCreate; null if the fragment was created without arguments.
     */
    private ArrayList<Podcast> categories;
    /**
     * Index into categories of the category to show; an Integer so that null marks a fragment
     * created without arguments.
     */
    private Integer selectedIndex;

    public PodcastVideoListFragment() {
    }

    /**
     * The keys "param1" and "param2" must match those read back in onCreate; the category list
     * travels as a Serializable.
     */
    public static PodcastVideoListFragment newInstance(ArrayList<Podcast> podcastCategories, int selectedIndex) {
        PodcastVideoListFragment fragment = new PodcastVideoListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", podcastCategories);
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On the first onCreateView pass, updateVideoList runs before the layout is looked up, so the
     * field is still null here and nothing happens.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Needs rootView and titleView, so it can only run once onCreateView has set them. For
     * example, with three categories and selectedIndex 1 titled "News", videos becomes category
     * 1's videos and the title row shows "News"; a category titled "Podcast" keeps the row hidden.
     */
    private void updateVideoList() {
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");
        this.rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        Log.d(TAG, "updatePodcastVideoListFromSubList 2");
        // With an empty category list or a null index, the list is left empty and the title row
        // stays hidden.
        this.videos.clear();
        if (!categories.isEmpty() && selectedIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            Podcast category = categories.get(selectedIndex);
            this.videos.addAll(category.getVideos());
            if (!category.title.equals("Podcast")) {
                this.rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                this.titleView.setText(category.title);
            }
        }

        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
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
            categories = (ArrayList<Podcast>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        this.rootView = view;

        titleView = view.findViewById(R.id.podcast_list_category_title_textview);

        Context context = view.getContext();
        androidx.recyclerview.widget.LinearLayoutManager layoutManager;
        // columnCount is 1 in this class, so the linear branch is taken; GridLayoutManager extends
        // LinearLayoutManager, which lets one variable hold either.
        if (columnCount <= 1) {
            layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(context);
        } else {
            layoutManager = new androidx.recyclerview.widget.GridLayoutManager(context, columnCount);
        }

        // Runs before the adapter is created so that the adapter starts with the filled list.
        updateVideoList();
        adapter = new VideoAdapter(videos, listener);

        recyclerView = view.findViewById(R.id.podcast_list_recycler_view);

        swipeRefreshLayout = view.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateVideoList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // A Handler created here uses the main looper, so the adapter is attached on the UI thread
        // 50 ms after the view is returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the back-button change made in onResume.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }
}
