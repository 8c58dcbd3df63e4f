/*
 * Shows the user's favorite songs in a RecyclerView. A SongAdapter sits over a static list that is
 * copied from RadioTelveniaApplication.getFavoriteSongs(). Swiping an item left removes the song,
 * reloads the list, updates the player notification, asks the host to rebuild its pages and shows
 * a snackbar whose undo puts the song back at its old position. refreshFavorites and
 * setTouchHelperEnabled use views and the swipe helper that onCreateView creates, so they need it
 * to have run first. The host activity must implement PlaybackController.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.SongAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    public static final String TAG = FavoritesFragment.class.getSimpleName();

    /**
     * The list is static, shared by every instance; each onCreateView builds this instance's
     * adapter on it. The adapter holds the host activity, so it is not static.
     */
    private static ArrayList<Song> favorites = new ArrayList<>();
    /**
     * Created in each onCreateView over the shared list, but set on the RecyclerView only after a
     * 50 ms delay.
     */
    private RecyclerView.Adapter adapter;


    /**
     * Nothing here changes it from 1, so a LinearLayoutManager is used; values above 1 would
     * select a GridLayoutManager.
     */
    private int spanCount = 1;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView;
    private PlaybackController listener;

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }
    public FavoritesFragment() {
    }

    /**
     * Passing false detaches the swipe helper from the list, turning swipe removal off.
     */
    public void setTouchHelperEnabled(Boolean status){
        if(status){
            // ItemTouchHelper ignores a second attach to the RecyclerView it is already on, so
            // repeated true calls are harmless. A null Boolean would throw when unboxed.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    public void refreshFavorites() {
        // Refills the same list instance the adapter was built on instead of replacing it, then
        // hands it to replaceSongs.
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
        if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
        // A NullPointerException from the adapter call is logged and not rethrown.
        try {
            ((SongAdapter) adapter).replaceSongs(favorites);
        }
        catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Same contract as ContactFragment: a host that is not a PlaybackController makes
        // attaching fail.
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
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Created and attached in onCreateView; null until then.
     */
    ItemTouchHelper itemTouchHelper;
    // swipe to the left removes a song from the favorites
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The song and its position are read before refreshFavorites reloads the list, so the
            // undo can restore the song at the index it held. For example, swiping row 2 lets the
            // undo re-add that song at 2.
            final Song song = favorites.get(viewHolder.getAdapterPosition());
            final Integer position = viewHolder.getAdapterPosition();
            // Nothing is refreshed or offered for undo unless the removal reports success.
            if (song.removeFromFavorites(getContext())) {
                refreshFavorites();
                listener.updatePlayerNotification();
                // Spaces and a bar are appended to the message, and the text is aligned to the
                // end: with TEXT_ALIGNMENT_TEXT_END from API 23 (M), or with Gravity.RIGHT on
                // older versions.
                final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.song_removed)+ "        |", Snackbar.LENGTH_LONG);
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                } else {
                    textView.setGravity(Gravity.RIGHT);
                }
                snackbar.setAction(R.string.undo_snack_msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The host activity, cast from listener, serves as the Context for
                        // re-adding; the list and pages are rebuilt only if the insert succeeds.
                        if (song.addToFavoritesAt(((Context) listener), position)) {
                            refreshFavorites();
                            listener.rebuildPages();
                        }
                    }
                });
                snackbar.show();
                // The host's pages are rebuilt right after the removal, and rebuilt again if the
                // user undoes it.
                listener.rebuildPages();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        if (RadioTelveniaApplication.getFavoriteSongs().isEmpty()) {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either; the
        // vertical orientation set below applies to both.
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The shared list is reloaded before the new adapter is built on it, so the adapter starts
        // with current data.
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
        adapter = new SongAdapter(favorites, listener);

        recyclerView = rootView.findViewById(R.id.favorite_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.favorite_list_swipe_refresh_layout);
        // Pull-to-refresh reloads the favorites and then stops the spinner at once, since the
        // reload finishes before returning.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFavorites();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // The no-argument Handler posts to the current thread's looper; the adapter is attached 50
        // ms later, and until then the list shows no items.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Each onCreateView adds one decoration to its freshly inflated RecyclerView.
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
