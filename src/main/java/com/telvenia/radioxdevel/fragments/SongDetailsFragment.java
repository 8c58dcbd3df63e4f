/*
 * Shows the details of one song. The Song given to newInstance goes into the arguments, is read
 * back in onCreate, and is drawn by updateViews once onCreateView has bound the views. On resume
 * the fragment either draws that song directly or sends a Volley JSON request for fresh song info.
 * The success listener swaps in the parsed Song and redraws. The error listener redraws the old
 * data and requests again, with the shared requestCount limiting how many requests these retries
 * can send.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SongDetailsFragment extends Fragment {

    public static final String logTag = SongDetailsFragment.class.getSimpleName();

    View rootView;

    LinearLayout
            albumContainer,
            labelContainer,
            movimentiContainer,
            performersContainer,
            positionContainer,
            radiodateContainer;

    AppCompatImageView backgroundImageView;
    AppCompatTextView
            artistTextView,
            titleTextView,
            albumTextView,
            labelTextView,
            movimentiTextView,
            performersTextView,
            positionTextView,
            radiodateTextView;

    /**
     * Counts every call to loadSongInfo on this instance, including refused ones, and is never
     * reset, so the cap also covers repeated resumes.
     */
    int requestCount = 0;

    private Song songInfo;
    /**
     * Boxed and unboxed in onResume, so the fragment must be created through newInstance before it
     * resumes.
     */
    private Boolean fetchOnResume;

    private PlaybackController listener;

    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            Log.d(logTag, "Get Response " + response.toString());

            // A JSONException from parsing or a NullPointerException is logged here instead of
            // reaching Volley.
            try {

                // fromJson may return null; songInfo then keeps its old value, but the views are
                // still redrawn from it.
                Song song = Song.fromJson(response);
                if ( song != null ){
                    songInfo = song;
                }
                updateViews();

            }
            catch (NullPointerException | JSONException ex) {
                Log.e(logTag, ex.toString());
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // getString throws IllegalStateException once the fragment is detached, and a null
            // songInfo throws NullPointerException; either is logged and ends the retry chain.
            try {
                Log.d(logTag, getString(R.string.connection_error_msg) + error.toString());
                updateViews();

                // Retries with the song still held; each retry passes through loadSongInfo's
                // counter, so repeated failures stop once it refuses calls.
                loadSongInfo(songInfo.artist, songInfo.title);
            }
            catch (NullPointerException | IllegalStateException ex){
                Log.e(logTag, ex.toString());
            }
        }
    };

    /**
     * "2021-03-05" parses with the US input pattern and comes back as "05 March 2021" under an
     * English default locale, because the output pattern uses the device locale. If parsing fails,
     * the input is returned unchanged.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String input){

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = inputFormat.parse(input);

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMMM yyyy");
            String output = outputFormat.format(date);

            input = output;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return input;
    }

    /**
     * Maps null, "" and the literal string "null" to "n/a"; updateViews treats "n/a" as the marker
     * for a missing field, so a field whose real value is "n/a" is hidden too.
     */
    private String valueOrNa(String input){
        if ( input == null || input.equals("") || input.equals("null") ){
            return "n/a";
        }
        return input;
    }

    public SongDetailsFragment() {
    }

    /**
     * onCreate reads the same "param1" and "param2" keys, so both places must change together; the
     * Song must be Serializable.
     */
    public static SongDetailsFragment newInstance(Song song, Boolean fetchOnResume) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", song);
        args.putBoolean("param2", fetchOnResume);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing while songInfo is null. coverUrl must be non-null; an empty URL skips Picasso,
     * and the catch covers other paths Picasso rejects.
     */
    private void updateViews(){
        if ( songInfo != null ){
            if (!songInfo.coverUrl.equals("")){
                RequestCreator requestCreator = null;
                try {
                    requestCreator = Picasso.with(getContext()).load(songInfo.coverUrl);
                    requestCreator.transform(AppUtils.createScaleTransformation());
                    requestCreator.into(backgroundImageView);
                } catch (IllegalArgumentException e){
                    Log.e(logTag, e.toString());
                }
            }

            // A row is set to GONE when its value maps to "n/a", so the layout collapses; artist
            // and title have no container and always show.
            albumContainer.setVisibility(valueOrNa(songInfo.album).equals("n/a") ? View.GONE : View.VISIBLE);
            labelContainer.setVisibility(valueOrNa(songInfo.label).equals("n/a") ? View.GONE : View.VISIBLE);
            movimentiContainer.setVisibility(valueOrNa(songInfo.movements).equals("n/a") ? View.GONE : View.VISIBLE);
            performersContainer.setVisibility(valueOrNa(songInfo.performers).equals("n/a") ? View.GONE : View.VISIBLE);
            positionContainer.setVisibility(valueOrNa(songInfo.curPosition).equals("n/a") ? View.GONE : View.VISIBLE);
            radiodateContainer.setVisibility(valueOrNa(songInfo.radioDate).equals("n/a") ? View.GONE : View.VISIBLE);

            artistTextView.setText(valueOrNa(songInfo.artist));
            titleTextView.setText(valueOrNa(songInfo.title));
            albumTextView.setText(valueOrNa(songInfo.album));
            labelTextView.setText(valueOrNa(songInfo.label));
            movimentiTextView.setText(valueOrNa(songInfo.movements));
            performersTextView.setText(valueOrNa(songInfo.performers));

            String position = valueOrNa(songInfo.curPosition);
            if (!position.equals("n/a")){
                // Position "3" is shown as "#3"; the "n/a" marker stays bare.
                position = "#" + position;
            }
            positionTextView.setText(position);

            String radioDate = valueOrNa(songInfo.radioDate);
            if (!radioDate.equals("n/a")) {
                radioDate = formatDate(radioDate);
            }
            radiodateTextView.setText(valueOrNa(radioDate));
        }
    }

    /**
     * The URL is logged before the cap check. Trace: the first call sees 0 and the second sees 1,
     * and both send; the third sees 2 and returns, as does every later call, since the
     * post-increment keeps raising the count.
     */
    private void loadSongInfo(String artist, String title){

        String songInfoUrl =  UrlBuilder.buildSongInfoUrl(artist, title);
        Log.d(logTag, "buildUrlSongInfo " + songInfoUrl);

        // at most three requests per fragment
        if (requestCount++ > 1){
            return;
        }

        RadioTelveniaApplication.requestJson(songInfoUrl, successListener, errorListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With fetching on, nothing is drawn until a response arrives, and once the cap is reached
        // a resume redraws nothing. songInfo must be non-null on this path.
        if (fetchOnResume){
            loadSongInfo(songInfo.artist, songInfo.title);
        }
        else{
            updateViews();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            songInfo = (Song) getArguments().getSerializable("param1");
            fetchOnResume = getArguments().getBoolean("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);

        // init ui components
        albumContainer = rootView.findViewById(R.id.album_container);
        // These bindings must exist before updateViews runs; the lifecycle calls onCreateView
        // before onResume, where updateViews is first reached.
        labelContainer = rootView.findViewById(R.id.label_container);
        movimentiContainer = rootView.findViewById(R.id.movimenti_container);
        performersContainer = rootView.findViewById(R.id.performers_container);
        positionContainer = rootView.findViewById(R.id.position_container);
        radiodateContainer = rootView.findViewById(R.id.radiodate_container);
        backgroundImageView = rootView.findViewById(R.id.song_details_bg_image_view);
        artistTextView = rootView.findViewById(R.id.song_details_artist_text_view);
        titleTextView = rootView.findViewById(R.id.song_details_title_text_view);
        albumTextView = rootView.findViewById(R.id.song_details_album_text_view);
        labelTextView = rootView.findViewById(R.id.song_details_label_text_view);
        movimentiTextView = rootView.findViewById(R.id.song_details_movimenti_text_view);
        performersTextView = rootView.findViewById(R.id.song_details_performers_text_view);
        positionTextView = rootView.findViewById(R.id.song_details_position_text_view);
        radiodateTextView = rootView.findViewById(R.id.song_details_radiodate_text_view);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
