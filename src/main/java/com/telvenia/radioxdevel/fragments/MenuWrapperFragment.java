package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MenuWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuWrapperFragment extends Fragment {

    private PlaybackController listener;

    View rootView;

    public MenuWrapperFragment() {
        // Required empty public constructor
    }

    public static MenuWrapperFragment newInstance() {
        MenuWrapperFragment fragment = new MenuWrapperFragment();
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

        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);
        // A recreated view keeps the child fragments and their back stack.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) != null) {
            return rootView;
        }

        Fragment fragment;

        // With the dashboard layout, the dashboard is shown instead of the plain section menu.
        if (MainActivity.isDashboardLayout()) {
            fragment = DashboardFragment.newInstance();
        } else {
            fragment = MenuFragment.newInstance();
        }

        // The back-stack entry and tag both use the chosen class's simple name.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commit();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
