/*
 * Lists chart songs with cover, title, artist, album and chart position, and starts playback when
 * a row is tapped. Rows are counted and bound straight from the list given to the constructor, not
 * from a copy. A tap on a song with non-empty media wraps it as a Podcast and goes through
 * playPreview, which stops the player, waits if the player's position lock is held, then sets the
 * current podcast and switches to the play tab. Songs with empty media are handed to the host's
 * openTrack instead.
 */
package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartHolder> {
    private final PlaybackController host;

    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Held by reference, so the rows show whatever the caller's list holds when the adapter next
     * redraws.
     */
    private final ArrayList<Song> chartSongs;

    public ChartAdapter(ArrayList<Song> result,PlaybackController host) {

        this.chartSongs=result;
        this.host=host;

        songs.addAll(chartSongs);
    }

    /**
     * Requires the play tab to hold a PlayFragment; the cast fails for any other fragment.
     */
    private void playPreview(final Podcast podcast){
        PlayFragment pFrag=(PlayFragment)host.getFragment(MainActivity.playTab);
        pFrag.stopAllPlayback();
        pFrag.autoPlayOnResume=true;

        int delay=0;

        // switch tabs later if the player still holds its position lock
        if(pFrag.positionLock.tryLock()){
            // The lock was taken only to test it, so it is released at once and delay stays 0.
            pFrag.positionLock.unlock();
        }else {
            // tryLock does not block, so instead of waiting on the UI thread the tab switch is
            // posted 1100 ms later.
            delay=1100;
        }

        // Handler() binds to the calling thread's Looper; clicks arrive on the main thread, so the
        // runnable runs there after delay milliseconds.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The podcast is stored in the application-wide field first, so it is already set
                // when the play tab is selected and the pages rebuilt.
                RadioTelveniaApplication.currentPodcast = podcast;
                host.selectTab(MainActivity.playTab);
                host.rebuildPages();
            }
        }, delay);
    }

    @Override
    public int getItemCount() {

        return chartSongs.size();
    }

    @Override
    public void onBindViewHolder(final ChartHolder holder, final int position) {
        holder.bind(chartSongs.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no host the tap does nothing; otherwise an analytics event is logged before
                // either path runs.
                if(host!=null){
                    RadioTelveniaApplication.logEvent("CHARTS_song_preview");
                    // Non-empty media goes through playPreview; empty media is passed to the
                    // host's openTrack.
                    if(!holder.song.media.equals("")) {
                        playPreview(Podcast.Builder.fromSource(holder.song).build());
                    }else {
                        host.openTrack(holder.song,true);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning false leaves the long press unconsumed, so the row's click listener
                // can still fire on release.
                return false;
            }
        });
    }

    @Override
    public ChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new ChartHolder(view);
    }

    public class ChartHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatImageView cover;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatTextView positionView;
        final LinearLayout positionLayout;

        Song song;

        ChartHolder(View view){
            super(view);
            itemView=view;

            cover = view.findViewById(R.id.song_cover);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.artist_name);
            labelView = view.findViewById(R.id.label_name);


            AppCompatImageButton optionImg = view.findViewById(R.id.optional_img);
            positionLayout = view.findViewById(R.id.favorite_item_pos_layout);
            AppCompatImageView trendImg = view.findViewById(R.id.favorite_item_trend_imageview);
            positionView = view.findViewById(R.id.favorite_item_pos_textview);

            // Chart rows show the position column of the shared favorite-item layout.
            positionLayout.setVisibility(View.VISIBLE);

            positionView.setTextColor(MainActivity.subtitleColor);

            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.subtitleColor);
            labelView.setTextColor(MainActivity.subtitleColor);
        }

        void bind(Song song){
            this.song=song;

            String imgUrl = song.image;
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd"; // Hack to force Picasso onErrorHandler
            }

            RequestCreator creator = Picasso.with(itemView.getContext()).load(imgUrl);

            // fit() waits until the cover view is measured and resizes the image to its bounds.
            creator.fit();
            creator.transform(AppUtils.createScaleTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(R.mipmap.ic_launcher);
            creator.into(cover);

            titleView.setText(song.title);
            artistView.setText(song.artist);

            // The text "null" is treated like a missing album, and the else branch clears text a
            // recycled holder kept from an earlier song.
            if(song.album!=null && !song.album.equals("")&&!song.album.equals("null")) {
                labelView.setText(song.album);
            }else {
                labelView.setText("");
            }

            // A null or empty position is shown as blank, which also clears the value left by a
            // recycled holder.
            if(song.position !=null && !song.position.equals("")) {
                positionView.setText(song.position);

            }else {
                positionView.setText("");
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }
}
