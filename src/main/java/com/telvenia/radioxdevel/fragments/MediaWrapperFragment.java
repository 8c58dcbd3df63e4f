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
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaWrapperFragment extends Fragment {

    private PlaybackController listener;

    View rootView;

    public MediaWrapperFragment() {
        // Required empty public constructor
    }

    public static MediaWrapperFragment newInstance() {
        MediaWrapperFragment fragment = new MediaWrapperFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host activity must implement PlaybackController; any other host fails fast at attach
        // time.
        if (!(context instanceof PlaybackController)) {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        } else {
            listener = (PlaybackController) context;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

        // A new MediaFragment is committed only while the anchor is empty: a recreated view keeps
        // the child fragments and their back stack.
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null) {
            return rootView;
        }
        Fragment fragment = MediaFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        String backStateName = MediaFragment.TAG;

        fragmentTransaction.replace(R.id.media_wrapper_anchor, fragment, backStateName);
        // Back-stacked under MediaFragment.TAG, so popping it leaves the anchor empty.
        fragmentTransaction.addToBackStack(backStateName);
        fragmentTransaction.commit();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
