/*
 * Shows two cards, one for photos and one for WhatsApp contact, each given a gradient background
 * and tinted with MainActivity.dimmedColor when the view is created. A tap on the photo card logs
 * an event and swaps PhotoFragment into the parent fragment's media_wrapper_anchor container, with
 * a back-stack entry. A tap on the WhatsApp card logs an event. It then either opens a chat link
 * for the station's mobile number or, when the app is missing, shows a toast and opens its store
 * page. The host activity must implement PlaybackController, and the fragment must sit inside a
 * parent fragment whose layout holds that anchor.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaFragment extends Fragment {
    /**
     * Simple class name, used as the log tag here. MediaWrapperFragment uses it as both the
     * fragment tag and the back-stack name when it commits this fragment.
     */
    public static final String TAG = MediaFragment.class.getSimpleName();

    /**
     * Host activity, cast to PlaybackController in onAttach.
     */
    private PlaybackController listener;

    View rootView;

    CardView photoCard;
    CardView whatsappCard;
    LinearLayout photoLayout;
    LinearLayout whatsappLayout;
    AppCompatImageView photoImage;
    AppCompatImageView whatsappImage;
    AppCompatTextView photoText;
    AppCompatTextView whatsappText;

    public MediaFragment() {
        // Required empty public constructor
    }

    public static MediaFragment newInstance() {
        MediaFragment fragment = new MediaFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement PlaybackController fails attachment with a
        // RuntimeException, so the cast in the else branch cannot throw.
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

        rootView = inflater.inflate(R.layout.fragment_media, container, false);

        photoCard = rootView.findViewById(R.id.media_photo_card_view);
        whatsappCard = rootView.findViewById(R.id.media_whatsapp_card_view);

        photoLayout = rootView.findViewById(R.id.media_photo_layout_view);
        whatsappLayout = rootView.findViewById(R.id.media_whatsapp_layout_view);

        photoImage = rootView.findViewById(R.id.media_photo_imageview);
        whatsappImage = rootView.findViewById(R.id.media_whatsapp_imageview);

        photoText = rootView.findViewById(R.id.media_photo_textview);
        whatsappText = rootView.findViewById(R.id.media_whatsapp_textview);


        photoLayout.setBackground(AppUtils.createGradientBackground());
        whatsappLayout.setBackground(AppUtils.createGradientBackground());

        // SRC_IN keeps each icon's alpha and replaces its colour with dimmedColor, so icons and
        // labels share one tint.
        photoImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        whatsappImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);

        photoText.setTextColor(MainActivity.dimmedColor);
        whatsappText.setTextColor(MainActivity.dimmedColor);

        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("MEDIA_selfie");

                // The wrapper fragment owns the anchor container
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();

                PhotoFragment fragment = PhotoFragment.newInstance();

                String backStateName = PhotoFragment.TAG;

                // Replacing inside the parent's container removes this fragment from
                // media_wrapper_anchor. The back-stack entry named PhotoFragment.TAG lets Back
                // restore it.
                fragmentTransaction.replace(R.id.media_wrapper_anchor, fragment, backStateName);
                fragmentTransaction.addToBackStack(backStateName);
                fragmentTransaction.commit();
            }
        });

        whatsappCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("MEDIA_whatsapp");

                if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {

                    Intent whatsappIntent;

                    String phoneNumber = RadioTelveniaApplication.getRadioResult().info.mobilePhone;
                    // A null number, or the literal text "null", skips the chat link, so the tap
                    // only logs its event.
                    if (phoneNumber != null && !phoneNumber.equals("null")) {

                        // A plus sign is put before the stored digits, e.g. 4412345 yields
                        // send?phone=+4412345; the number is otherwise used unchanged.
                        whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phoneNumber));

                        startActivity(whatsappIntent);
                    }

                } else {
                    Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();

                    // The market: link opens the store listing. If no app handles it,
                    // ActivityNotFoundException is caught and logged, leaving the toast as the
                    // only feedback.
                    Uri uri = Uri.parse("market://details?id=com.whatsapp");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException anfe) {
                        Log.e(TAG, anfe.toString());
                    }

                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
