/*
 * Builds an information screen for the current radio: its logo, on-device name, an app version
 * label, privacy and cookie links, and a row of provider logos. onCreateView reads everything from
 * the application's RadioResult and the static colors on MainActivity, and tints icons, text and
 * divider lines with them. It also wires click handlers that log an analytics event and pass a URL
 * to the host through PlaybackController. What the logo row shows and does depends on the
 * brandType string in the radio info. The host reference is set in onAttach and cleared in
 * onDetach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioResult;

import java.util.Objects;

public class InfoFragment extends Fragment {
    View rootView;

    /**
     * Read only from click handlers; null after onDetach.
     */
    private PlaybackController radioInterface;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not only the first display.
        RadioTelveniaApplication.logEvent("INFO_display");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every link on this screen is opened through PlaybackController.openUrl, so the host
        // must implement it.
        if (context instanceof PlaybackController)
            radioInterface = (PlaybackController) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // Writes into the host activity's title view, not this fragment's layout; requireNonNull
        // throws a NullPointerException if no activity is attached at this point.
        AppCompatTextView titleTextView = Objects.requireNonNull(getActivity()).findViewById(R.id.main_textview_title);
        titleTextView.setText(R.string.info_main_title);

        LinearLayout infoPrivacyLayout = rootView.findViewById(R.id.info_privacy_layout);
        LinearLayout infoCookieLayout = rootView.findViewById(R.id.info_cookie_layout);
        LinearLayout infoBrandLayout = rootView.findViewById(R.id.info_brand_layout);
        final AppCompatImageView radioLogo = rootView.findViewById(R.id.info_radio_logo);
        final TextView radioName = rootView.findViewById(R.id.info_radio_name);
        final TextView appVersion = rootView.findViewById(R.id.info_app_version);
        TextView infoPrivacyTextView = rootView.findViewById(R.id.info_privacy_text_view);
        TextView infoCookieTextView = rootView.findViewById(R.id.info_cookie_text_view);
        TextView poweredTextView = rootView.findViewById(R.id.info_powered_text_view);
        ImageView infoPrivacyImageView = rootView.findViewById(R.id.info_privacy_image_view);
        ImageView infoCookieImageView = rootView.findViewById(R.id.info_cookie_image_view);
        AppCompatImageButton telveniaImageButton = rootView.findViewById(R.id.info_telvenia_image_button);
        AppCompatImageButton earoneImageButton = rootView.findViewById(R.id.info_earone_image_button);
        AppCompatImageButton streamSolutionImageButton = rootView.findViewById(R.id.info_stream_solution_image_button);
        // Final so the listeners below can use it; they read its info fields when clicked, not
        // when the view is built.
        final RadioResult radioResult = RadioTelveniaApplication.getRadioResult();

        radioLogo.setImageBitmap(radioResult.getNavigationLogoBitmap());
        radioName.setText(radioResult.getNameOnDevice());
        // The label resource is followed by a fixed text written in the code, not a value read
        // from the installed package.
        appVersion.setText( getString(R.string.info_app_version) + " 2.0.1:116" );
        // SRC_IN keeps each icon's shape and paints it in the base icon color.
        infoPrivacyImageView.setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
        infoCookieImageView.setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
        radioName.setTextColor(MainActivity.subtitleColor);
        appVersion.setTextColor(MainActivity.subtitleColor);
        infoPrivacyTextView.setTextColor(MainActivity.subtitleColor);
        infoCookieTextView.setTextColor(MainActivity.subtitleColor);
        poweredTextView.setTextColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.info_radio_name_line).setBackgroundColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.info_app_version_line).setBackgroundColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.info_privacy_line).setBackgroundColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.info_cookie_line).setBackgroundColor(MainActivity.subtitleColor);

        radioLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the URL check, so a click is counted even when no
                // link opens.
                String url = radioResult.info.homeUrl;

                RadioTelveniaApplication.logEvent("CONTACTS_website");

                // Both a real null and the literal text "null" mean no link; the click then does
                // nothing and shows no error.
                if (url == null || url.equals("null")) {
                    return;
                }

                radioInterface.openUrl(url);
            }
        });

        infoPrivacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the logo, the event is logged whether or not a URL is set.
                RadioTelveniaApplication.logEvent("INFO_privacy");
                String privacyUrl = radioResult.info.privacyUrl;

                if (privacyUrl == null || privacyUrl.equals("null")) {
                    return;
                }

                radioInterface.openUrl(privacyUrl);
            }
        });

        infoCookieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("INFO_cookie");
                String cookieUrl = radioResult.info.cookieUrl;

                // Same null and "null" rule as the other two links.
                if (cookieUrl == null || cookieUrl.equals("null")) {
                    return;
                }

                radioInterface.openUrl(cookieUrl);
            }
        });

        // "0" nasconde i loghi, "2" li rende anche cliccabili
        if (radioResult.info.brandType.equals("0")) {
            // INVISIBLE keeps the row's space in the layout, so the views around it do not shift.
            infoBrandLayout.setVisibility(View.INVISIBLE);
        }
        else {
            // Any other value, such as "1", shows the three tinted logos but gives them no click
            // handlers.
            infoBrandLayout.setVisibility(View.VISIBLE);

            // Each logo drawable is loaded and tinted in the subtitle color before it is set on
            // its button.
            Drawable telveniaDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_telvenia);
            telveniaDrawable.setColorFilter(MainActivity.subtitleColor, PorterDuff.Mode.SRC_IN);
            telveniaImageButton.setImageDrawable(telveniaDrawable);

            Drawable earoneDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_earone);
            earoneDrawable.setColorFilter(MainActivity.subtitleColor, PorterDuff.Mode.SRC_IN);
            earoneImageButton.setImageDrawable(earoneDrawable);

            Drawable streamolutionDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.logo_streamsolution);
            streamolutionDrawable.setColorFilter(MainActivity.subtitleColor, PorterDuff.Mode.SRC_IN);
            streamSolutionImageButton.setImageDrawable(streamolutionDrawable);

            if (radioResult.info.brandType.equals("2")) {
                // Each button opens a fixed URL from string resources, not one taken from the
                // radio info.
                telveniaImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radioInterface.openUrl(getString(R.string.info_url_telvenia));
                    }
                });

                earoneImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radioInterface.openUrl(getString(R.string.info_url_earone));
                    }
                });

                streamSolutionImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radioInterface.openUrl(getString(R.string.info_url_streamsolution));
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host activity after detaching.
        radioInterface = null;
    }
}
