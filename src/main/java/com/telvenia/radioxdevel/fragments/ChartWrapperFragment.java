package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.PlaybackController;

/**
* Wrapper fragment for a chart list (chart index) or chart item list (chart items)
*
*/
public class ChartWrapperFragment extends Fragment {
    /**
     * Argument keys read in onCreate; their values are discarded.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Stores the playback controller
     */
    private PlaybackController listener;
    /**
     * Stores the rootview
     */
    View rootView;

    /**
     * empty constructor
     */
    public ChartWrapperFragment() {
    }

    /**
     * creates a new ChartWrapperFragment instance
     *
     * @return new ChartWrapperFragment
     */
    public static ChartWrapperFragment newInstance () {
        ChartWrapperFragment fragment = new ChartWrapperFragment();
        return fragment;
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
     * Initialize the fragment and get the argument parameters
     *
     * @param savedInstanceState saved fragment state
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
     * Inflates the view and adds a ChartCategoryFragment into the root view
     *
     * @param inflater rootview inflater
     * @param container overview container
     * @param savedInstanceState saved state
     * @return rootView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart_wrapper, container, false);

        // A recreated view keeps the child fragments and their back stack.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) != null) {
            return rootView;
        }
        // Uses the child fragment manager; ChartCategoryFragment later reaches this same manager
        // through getChildFragmentManager() to replace the category index.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        ChartCategoryFragment categoryFragment = ChartCategoryFragment.newInstance();
        // Tagged and placed on the back stack under MenuFragment.TAG rather than the category
        // fragment's own tag.
        fragmentTransaction.replace(R.id.chart_wrapper_anchor, categoryFragment, MenuFragment.TAG);
        fragmentTransaction.addToBackStack(MenuFragment.TAG);
        // Committed asynchronously.
        fragmentTransaction.commit();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



}
