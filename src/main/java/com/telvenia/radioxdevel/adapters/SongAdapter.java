/*
 * Lists songs with cover, title, artist and album, and hands a tapped song to the host only when
 * its success flag is true. Covers come either from each song's coverUrl or, when the
 * three-argument constructor turns on cover lookup, from a search request sent with the song's
 * artist and title through RadioTelveniaApplication.requestJson. The reply is parsed into a Song
 * that replaces the holder's song and supplies the cover address. Each request remembers which
 * song it was sent for, and replies that arrive after the holder has been bound to another song
 * are dropped. Building the adapter takes the application's Wi-Fi lock.
 */
package com.telvenia.radioxdevel.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {

    private final PlaybackController host;

    private ArrayList<Song> songs = new ArrayList<>();
    private final ArrayList<Song> chartSongs;
    /**
     * Set only by a constructor; bind uses it to choose between loading coverUrl directly and
     * searching for a cover.
     */
    private Boolean useCoverLookup=false;

    private static final String TAG= "c";

    public SongAdapter(ArrayList<Song> result,PlaybackController host) {

        // Every construction takes the application's Wi-Fi lock.
        RadioTelveniaApplication.getInstance().acquireWifiLock();
        this.chartSongs=result;
        this.host=host;

        songs.addAll(chartSongs);
    }

    /**
     * Builds the same state as the two-argument constructor, plus the lookup switch.
     */
    public SongAdapter(ArrayList<Song> result,PlaybackController host,Boolean useCoverLookup) {

        RadioTelveniaApplication.getInstance().acquireWifiLock();

        this.chartSongs=result;
        this.host=host;

        songs.addAll(chartSongs);


        this.useCoverLookup=useCoverLookup;
    }

    @Override
    public int getItemCount() {

        return songs.size();
    }

    /**
     * Refreshes the copy that rows are counted and bound from.
     */
    public void replaceSongs(ArrayList<Song> newSongs){
        songs.clear();
        songs.addAll(newSongs);
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(final SongHolder holder, final int position) {

        holder.bind(songs.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // success is a boxed Boolean, so null is checked before unboxing, and a null
                    // or false flag makes the tap do nothing; after a lookup, the flag tested is
                    // the one in the parsed reply.
                    if (holder.song.success != null && holder.song.success) {
                        host.openTrack(holder.song, true);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning false leaves the long press unconsumed, so the click listener can
                // still fire on release.
                return false;
            }
        });
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new SongHolder(view);
    }

    public class SongHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatImageView cover;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;

        Song song;

        SongHolder(View view){
            super(view);
            itemView=view;

            cover = view.findViewById(R.id.song_cover);
            titleView = view.findViewById(R.id.song_title);
            artistView = view.findViewById(R.id.artist_name);
            labelView = view.findViewById(R.id.label_name);
            AppCompatImageButton optionImg = view.findViewById(R.id.optional_img);

            titleView.setTextColor(MainActivity.accentColor);
            artistView.setTextColor(MainActivity.subtitleColor);
            labelView.setTextColor(MainActivity.subtitleColor);
        }

        /**
         * Shared by every request this holder sends; it writes the parsed Song into the holder, so
         * later taps and toString use the reply's fields.
         */
        private Response.Listener<JSONObject> coverResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get Response " + response.toString());

                try {
                    Song responseSong= Song.fromJson(response);
                    if (responseSong != null) {
                        song=responseSong;
                        String songImg=responseSong.coverUrl;
                        // A cover address of "null" or "" leaves the current image as it is; a
                        // null coverUrl throws NullPointerException here, which the catch below
                        // handles.
                        if (!songImg.equals("null") && !songImg.equals("")) {

                            RequestCreator creator=Picasso.with(itemView.getContext()).load(responseSong.coverUrl);
                            creator.fit();

                            creator.transform(AppUtils.createScaleTransformation());
                            creator.placeholder(R.drawable.grey_background);
                            creator.error(R.mipmap.ic_launcher);
                            creator.into(cover);
                        }

                    }

                } catch (NullPointerException|JSONException ex) {
                    // Both parse failures and missing fields end with the launcher icon.
                    cover.setImageResource(R.mipmap.ic_launcher);
                    Log.e(TAG,ex.toString());
                }
            }
        };

        private Response.ErrorListener coverErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                cover.setImageResource(R.mipmap.ic_launcher);
            }
        };

        /**
         * Each bind sends a new request; a late answer for a song the holder no longer shows is
         * dropped.
         */
        private void loadCoverFromSearch(String artist, String title){
            fetchCoverUrl(artist,title);
        }

        /**
         * build the search url, and fire the request
         */
        private void fetchCoverUrl(String artist, String title) {
            String url = UrlBuilder.buildSearchUrl(artist, title);
            Log.d(TAG,"GetUrl "+url);
            // Captured before sending; a reference comparison with song when the reply arrives
            // tells whether the holder has been rebound in the meantime.
            final Song requested = song;
            RadioTelveniaApplication.requestJson(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (song == requested) coverResponseListener.onResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (song == requested) coverErrorListener.onErrorResponse(error);
                }
            });

        }

        void bind(Song song){
            this.song=song;

            String imgUrl=song.coverUrl;

            // Without lookup, coverUrl is used directly; in lookup mode it is ignored.
            if(!useCoverLookup){
                // The text "null" counts as no cover, and the launcher icon is set directly
                // without a Picasso request.
                if(imgUrl==null || imgUrl.equals("null")||imgUrl.equals("")){
                    cover.setImageResource(R.mipmap.ic_launcher);
                }else {

                    RequestCreator creator=Picasso.with(itemView.getContext()).load(song.coverUrl);
                    creator.fit();

                    creator.transform(AppUtils.createScaleTransformation());
                    creator.placeholder(R.drawable.grey_background);
                    creator.error(R.mipmap.ic_launcher);
                    creator.into(cover);
                }
            }else {
                // A new search is sent on every bind, including rebinds of the same song after
                // scrolling.
                loadCoverFromSearch(song.artist,song.title);
            }

            titleView.setText(song.title);
            artistView.setText(song.artist);

            // The else branch clears album text a recycled holder kept from an earlier song.
            if(song.album!=null && !song.album.equals("")&&!song.album.equals("null")) {
                labelView.setText(song.album);
            }else {
                labelView.setText("");
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + song.title + "'";
        }
    }
}
