/*
 * Builds the user area around a tab bar. onCreateView loads the tab names and calls setupTabs,
 * which chooses what to show from the application's radio result. Without live audio or audio
 * metadata, the tab bar is hidden and only settings is placed in the anchor container. Otherwise
 * one custom tab is built per name, favorites is shown first, and a listener swaps favorites and
 * settings in that container as tabs are selected, with the selected and unselected tabs trading
 * MainActivity's accent and dimmed colours.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.Objects;

public class UserFragment extends Fragment {

    public static final String logTag = UserFragment.class.getSimpleName();
    View rootView;

    private TabLayout tabLayout;
    private String tabNames[];
    private PlaybackController listener;

    /**
     * Needs tabLayout and tabNames set and a non-null radio result; onCreateView calls it only
     * after assigning both. Fragments are placed through the activity's FragmentManager.
     */
    private void setupTabs(){

        if ( !RadioTelveniaApplication.getRadioResult().hasAudioLive() ||
                !RadioTelveniaApplication.getRadioResult().hasAudioMetadataEnabled()) {
            tabLayout.setVisibility(View.GONE);

            // display Settings fragment

            Fragment fragment = SettingsFragment.newInstance();
            FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG);
            // Like the Favorites path below, this may run after the state is saved.
            fragmentTransaction.commitAllowingStateLoss();
            return;
        }

        // Each tab's tag is its index, and after addTab its position equals that index.
        for (int i = 0; i < tabNames.length; i++) {

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);

            TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
            textView.setText(tabNames[i]);

            tabLayout.addTab(tab);

            // TabLayout selects the first tab added, so tab 0 gets the selected look and tab 1 the
            // unselected one; tabs past index 1 keep the layout's default colours.
            if (tab.getPosition() == 0) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentBaseColor);
                TextView fragmentNameTextView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                fragmentNameTextView.setTextColor(MainActivity.dimmedColor);
            } else if (tab.getPosition() == 1) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dimmedColor);
                TextView fragmentNameTextView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                fragmentNameTextView.setTextColor(MainActivity.accentBaseColor);
            }
        }

        // display Favorites fragment

        Fragment fragment = FavoritesFragment.newInstance();
        FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.user_fragment_anchor_point, fragment, FavoritesFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();

        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentBaseColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(logTag, "Tab onTabUnselected");

                // Reverses the selected colouring: dimmed background, accent text.
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.dimmedColor);
                TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                textView.setTextColor(MainActivity.accentBaseColor);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                Log.d(logTag, "Tab onTabSelected");

                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.accentBaseColor);
                TextView textView = tab.getCustomView().findViewById(R.id.tab_view_textview);
                textView.setTextColor(MainActivity.dimmedColor);

                Fragment fragment = null;
                FragmentManager fragmentManager = null;
                FragmentTransaction fragmentTransaction = null;

                // Positions 0 and 1 map to favorites and settings; any other position only
                // recolours. These use commit(), which throws IllegalStateException if the
                // activity state is already saved, and each selection creates a new fragment
                // instance.
                if (tab.getPosition() == 0) {

                    fragment = FavoritesFragment.newInstance();
                    fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.user_fragment_anchor_point, fragment, FavoritesFragment.TAG);
                    fragmentTransaction.commit();
                }
                else if (tab.getPosition() == 1) {

                    fragment = SettingsFragment.newInstance();
                    fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.user_fragment_anchor_point, fragment, SettingsFragment.TAG);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Only the upper bound is checked; getTabAt returns null for a negative index, so index must
     * be at least 0. In the settings-only layout there are no tabs, so nothing happens, and
     * reselecting the current tab reaches the empty onTabReselected.
     */
    public void selectTab(int index) {
        if (index < tabLayout.getTabCount()) {
            tabLayout.getTabAt(index).select();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PlaybackController, or attaching throws a RuntimeException.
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
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_user, container,false);

        TextView appNameTextView = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        // The array's length sets how many tabs setupTabs creates, so it must be loaded before
        // that call.
        tabNames = getResources().getStringArray(R.array.user_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.user_tab_layout);

        setupTabs();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
