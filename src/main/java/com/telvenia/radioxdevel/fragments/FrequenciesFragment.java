/*
 * Shows the radio's frequency list in a swipe-to-refresh RecyclerView, and shows the host's back
 * button and title while the fragment is visible. onCreateView builds the adapter around the
 * frequencies list and then calls fetchFrequencies. That call either keeps the cached list or
 * requests the frequencies tab URL as JSON. responseListener refills that same list and hands it
 * to the adapter, and both listeners stop the refresh spinner. The static lastRefreshTime is
 * shared by every instance, while the list belongs to one instance.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.FrequencyAdapter;
import com.telvenia.radioxdevel.adapters.SpacingItemDecoration;
import com.telvenia.radioxdevel.model.RadioFrequency;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FrequenciesFragment extends Fragment {
    public static final String TAG = FrequenciesFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; it is handed to FrequencyAdapter in onCreateView,
     * which therefore has to run while the fragment is attached.
     */
    private PlaybackController radioInterface;
    /**
     * Same list object the adapter is built on; responseListener clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<RadioFrequency> frequencies = new ArrayList<>();
    View rootView;

    /**
     * Fixed at 1 here, so onCreateView picks a LinearLayoutManager.
     */
    private int columns = 1;

    public static FrequenciesFragment newInstance() {
        return new FrequenciesFragment();
    }

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so the one-minute window is shared by all instances; while it is null the cache
     * check is skipped and a fetch always happens.
     */
    public static Long lastRefreshTime;

    // Cache in memoria scadenza di un minuto con refresh manuale
    private void fetchFrequencies(Boolean forceRefresh) {
        // The request is skipped only when the list has items, the call is not forced and the last
        // fetch started at most 60,000 ms ago on the uptime clock. For example, lastRefreshTime
        // 10,000 and now 70,000 give limit 70,000 and return early, while now 70,001 fetches
        // again.
        long now = SystemClock.uptimeMillis();
        Long limitMillis;

        if ((!frequencies.isEmpty()) && (!forceRefresh)) {
            if (lastRefreshTime != null) {
                limitMillis = lastRefreshTime + 60 * 1000;
                if (now <= limitMillis) return;
            }
        }

        // Stamped before the request is sent, so the window counts from the attempt whether or not
        // a response arrives.
        lastRefreshTime = now;

        RadioView radioView = RadioTelveniaApplication.getRadioResult().getFrequenciesTab();
        // With no tab or no URL nothing is requested and neither listener runs.
        if (radioView != null && radioView.url != null) {
            Log.d(TAG, "GetUrl "+radioView.url);
            RadioTelveniaApplication.requestJson(
                    radioView.url,
                    responseListener,
                    errorListener
            );
        }
    }

    /**
     * Shared last step of both listeners; the null check covers a callback that arrives before
     * onCreateView has found the layout.
     */
    private void hideRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            try { swipeRefreshLayout.setRefreshing(false); }
            catch (NullPointerException error) { Log.e(TAG, error.toString()); }
        }
    }

    private void loadFrequencies() {
        fetchFrequencies(false);
    }

    /**
     * If parsing throws, the list stays empty after clear, and the adapter below is still given
     * it.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Get Response " + response.toString());
            try {
                frequencies.clear();
                frequencies.addAll(RadioFrequency.parseFrequencies(response));
            }
            catch (JSONException error) { Log.e(TAG, error.toString()); }
            finally { hideRefreshIndicator(); };

            // The cast holds because onCreateView only assigns a FrequencyAdapter; a null adapter,
            // before any view exists, is caught and logged.
            try {((FrequencyAdapter) adapter).replaceItems(frequencies); }
            catch (NullPointerException error) { Log.e(TAG, error.toString()); }
        }
    };

    /**
     * getString throws IllegalStateException when the fragment has no context, which is why that
     * exception is caught; the spinner is hidden either way.
     */
    private  Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException error2) { Log.e(TAG, error2.toString()); }
            finally { hideRefreshIndicator(); };
        }
    };

    /**
     * Shows the host's back button and sets the title; onPause hides the button again, so the two
     * stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        titleTextView.setText(R.string.frequencies);
    }

    @Override
    public void onPause() {
        super.onPause();

        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Throws at attach time when the host does not implement PlaybackController, since the adapter
     * is handed that reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController)
            radioInterface = (PlaybackController) context;
        else throw new RuntimeException(context.toString()+ " must implement RadioTelveniaInterface");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
           getArguments().getString("param1");
           getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frequence, container, false);
        AppCompatImageView logo_imageview = rootView.findViewById(R.id.frequence_radio_logo_image_view);
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        logo_imageview.setImageBitmap(radioResult.getNavigationLogoBitmap());

        Context context = rootView.getContext();
        RecyclerView.LayoutManager layoutManager;

        // Any value of 1 or less, including 0 or negatives, gives a single-column list.
        if (columns <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columns);
        }

        // Built over the possibly empty list; later data reaches it through replaceItems.
        adapter = new FrequencyAdapter(frequencies, radioInterface);

        recyclerView = rootView.findViewById(R.id.frequence_list_recycler_view);

        swipeRefreshLayout = rootView.findViewById(R.id.frequence_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forced fetch that ignores the one-minute window.
                fetchFrequencies(true);
            }
        });

        // The casts that follow work in both branches because GridLayoutManager extends
        // LinearLayoutManager.
        recyclerView.setLayoutManager(layoutManager);
        ((LinearLayoutManager)layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager)layoutManager).scrollToPosition(0);

        // Adapter impostato con un breve ritardo
        final Handler handler = new Handler();
        // Posted on a Handler of the creating thread, so the adapter is attached about 150 ms
        // after the view is returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        recyclerView.addItemDecoration(new SpacingItemDecoration());

        // Runs after the adapter exists, so a response can reach replaceItems; inside the cache
        // window nothing is fetched and the kept list is shown.
        loadFrequencies();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        radioInterface = null;
    }
}
