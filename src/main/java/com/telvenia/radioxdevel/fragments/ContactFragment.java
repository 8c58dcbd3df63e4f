/*
 * Builds the contacts screen from the application's cached RadioResult: email, website and
 * WhatsApp rows, plus TikTok, Facebook, Twitter, YouTube and Instagram buttons. Each row or button
 * is hidden when its value is null, empty or the literal text "null". onAttach stores the host
 * activity as a PlaybackController, and the click handlers use it to open URLs or to swap in a
 * WebFragment. onCreateView copies the values into fields, and the listeners read those fields
 * only when clicked. Most social buttons try the matching installed app first and fall back to
 * listener.openUrl with the plain URL.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.RadioInfo;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ContactFragment extends Fragment {

    /**
     * Log tag, used when no app can handle the WhatsApp store link or the Twitter app intent.
     */
    public static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * The contact values below are filled in onCreateView, from RadioInfo for the site, email and
     * phone and from the contacts RadioView for the social links, and are read later by the click
     * listeners.
     */
    String websiteUrl;
    String emailAddress;
    String whatsappNumber;
    String facebookUrl;
    String tiktokUrl;

    View rootView;

    String twitterUrl;
    String instagramUrl;
    String youtubeUrl;

    /**
     * The host activity, set in onAttach and cleared in onDetach; handlers use it for openUrl and
     * replaceFragment.
     */
    private PlaybackController listener;

    /**
     * Sets no arguments, so the argument branch in onCreate finds none when the fragment is built
     * this way.
     */
    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first display, so returning to the screen logs the
        // event again.
        RadioTelveniaApplication.logEvent("CONTACTS_display");
    }

    public ContactFragment() {}

    public void openFacebookPage(String facebookUrl) {
        try {
            // A missing or disabled Facebook app falls back to listener.openUrl with the plain
            // URL, as the other social buttons do.
            ApplicationInfo applicationInfo = this.getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            // An installed but disabled app reports enabled == false and gets the same browser
            // fallback as a missing one.
            if (applicationInfo.enabled) {
                Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                listener.openUrl(facebookUrl);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            listener.openUrl(facebookUrl);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement PlaybackController; any other context makes attaching fail with
        // a RuntimeException.
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);
        // The title view belongs to the activity's layout, not this fragment's. requireNonNull
        // fails with a NullPointerException if the fragment has no activity at this point.
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        TextView textViewTitle = activity.findViewById(R.id.main_textview_title);
        textViewTitle.setText(R.string.contacts_main_title);

        // get the contactFragment data
        RadioResult radioResult = RadioTelveniaApplication.getRadioResult();
        // The contacts tab supplies the social URLs and the url the mail row opens; info supplies
        // the home page, email and phone.
        final RadioView radioView = radioResult.getContactsTab();
        RadioInfo radioInfo = radioResult.info;

        websiteUrl = radioInfo.homeUrl;
        emailAddress = radioInfo.email;
        whatsappNumber = radioInfo.mobilePhone;

        tiktokUrl = radioView.getTiktokUrl();
        facebookUrl = radioView.getFacebookUrl();
        twitterUrl = radioView.getTwitterUrl();
        youtubeUrl = radioView.getYoutubeUrl();
        instagramUrl = radioView.getInstagramUrl();

        LinearLayout mailLayout = rootView.findViewById(R.id.contact_mail_layout);
        LinearLayout siteLayout = rootView.findViewById(R.id.contact_site_layout);
        LinearLayout whatsappLayout = rootView.findViewById(R.id.contact_whatsapp_layout);
        LinearLayout socialsLayout = rootView.findViewById(R.id.contact_socials_layout);

        final AppCompatImageView logoImageView = rootView.findViewById(R.id.contact_radio_logo_image_view);
        AppCompatImageView mailImageView = rootView.findViewById(R.id.contact_mail_image_view);
        AppCompatTextView mailTextView = rootView.findViewById(R.id.contact_mail_text_view);
        AppCompatImageView siteImageView = rootView.findViewById(R.id.contact_site_image_view);
        final AppCompatTextView siteTextView = rootView.findViewById(R.id.contact_site_text_view);
        AppCompatImageView whatsappImageView = rootView.findViewById(R.id.contact_whatsapp_image_view);
        AppCompatTextView whatsappTextView = rootView.findViewById(R.id.contact_whatsapp_text_view);
        AppCompatImageButton facebookImageButton = rootView.findViewById(R.id.contact_facebook_image_button);
        AppCompatImageButton tiktokImageButton = rootView.findViewById(R.id.contact_tiktok_image_button);
        AppCompatImageButton twitterImageButton = rootView.findViewById(R.id.contact_twitter_image_button);
        AppCompatImageButton youtubeImageButton = rootView.findViewById(R.id.contact_youtube_image_button);
        AppCompatImageButton instagramImageButton = rootView.findViewById(R.id.contact_instagram_image_button);

        // Prefers the dedicated contacts image and falls back to the navigation logo when none was
        // loaded.
        final Bitmap logoBitmap = radioResult.getContactsBitmap();
        if (logoBitmap == null) {
            logoImageView.setImageBitmap(radioResult.getNavigationLogoBitmap());
        } else {
            logoImageView.setImageBitmap(logoBitmap);
        }

        // The separator under each row is tinted with the shared subtitle color, even for rows
        // hidden below.
        rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.subtitleColor);
        rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.subtitleColor);

        // A value counts as present only when it is non-null, not empty and not the literal string
        // "null". Every row and button below uses the same three-part test to choose between
        // wiring a listener and hiding the view.
        if (emailAddress!= null && !emailAddress.equals("null") && !emailAddress.equals("")) {
            mailTextView.setText(emailAddress);
            mailTextView.setTextColor(MainActivity.subtitleColor);
            mailImageView.setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_send_email");
                    // The mail row does not use the email address. It opens the contacts tab's url
                    // in a WebFragment, with true passed to replaceFragment, and does nothing when
                    // that url is null or "null" or the fragment is detached.
                    String url = radioView.url;
                    if (url != null && !url.equals("null")) {
                        if (listener != null) {
                            listener.replaceFragment(WebFragment.newInstanceWithUrl(url), true);
                        }
                    }
                }
            });
        } else {
            mailLayout.setVisibility(View.GONE);
        }

        if (websiteUrl!= null && !websiteUrl.equals("null") && !websiteUrl.equals("")) {
            siteTextView.setText(websiteUrl.replaceFirst("^(http[s]?://|http[s]?://)","").replaceFirst("/$", ""));
            siteTextView.setTextColor(MainActivity.subtitleColor);
            siteImageView.setColorFilter(MainActivity.iconBaseColor, PorterDuff.Mode.SRC_IN);
            // The logo opens the website too, but only when a website is present; otherwise the
            // logo gets no click listener.
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    if (websiteUrl != null && !websiteUrl.equals("null")) {
                        listener.openUrl(websiteUrl);
                    }                }});
            siteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_website");
                    if (websiteUrl != null && !websiteUrl.equals("null")) {
                        listener.openUrl(websiteUrl);
                    }
                }});
        } else {
            siteLayout.setVisibility(View.GONE);
        }

        // Only the text color is set here; the row's text is left as the layout provides it.
        if (whatsappNumber!= null && !whatsappNumber.equals("null") && !whatsappNumber.equals("")) {
            whatsappTextView.setTextColor(MainActivity.subtitleColor);
            whatsappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                        if (whatsappNumber != null && !whatsappNumber.equals("null")) {
                            RadioTelveniaApplication.logEvent("CONTACTS_whatsapp");
                            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + whatsappNumber));
                            startActivity(whatsappIntent);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                        Uri uri = Uri.parse("market://details?id=com.whatsapp");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }});
        } else {
            whatsappLayout.setVisibility(View.GONE);
        }

        // A zero optionalColor means no accent is configured and the layout's icons stay as they
        // are. Any other value swaps in the contact icons and tints all five with that color.
        if (MainActivity.optionalColor != 0) {
            facebookImageButton.setImageResource(R.drawable.ic_contact_facebook);
            facebookImageButton.setColorFilter(MainActivity.optionalColor, PorterDuff.Mode.SRC_IN);
            tiktokImageButton.setImageResource(R.drawable.ic_contact_tiktok);
            tiktokImageButton.setColorFilter(MainActivity.optionalColor, PorterDuff.Mode.SRC_IN);
            twitterImageButton.setImageResource(R.drawable.ic_contact_twitter);
            twitterImageButton.setColorFilter(MainActivity.optionalColor, PorterDuff.Mode.SRC_IN);
            youtubeImageButton.setImageResource(R.drawable.ic_contact_youtube);
            youtubeImageButton.setColorFilter(MainActivity.optionalColor, PorterDuff.Mode.SRC_IN);
            instagramImageButton.setImageResource(R.drawable.ic_contact_instagram);
            instagramImageButton.setColorFilter(MainActivity.optionalColor, PorterDuff.Mode.SRC_IN);
        }

        // The intent is restricted to the TikTok package with setPackage, so if that app cannot
        // handle the URL, startActivity throws ActivityNotFoundException and the browser fallback
        // runs.
        if (tiktokUrl != null && !tiktokUrl.equals("null") && !tiktokUrl.equals("")) {
            tiktokImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_tiktok");
                    if (AppUtils.isPackageInstalled(getContext(), "com.zhiliaoapp.musically")) {
                        Uri uri = Uri.parse(tiktokUrl);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        likeIng.setPackage("com.zhiliaoapp.musically");
                        try {
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            listener.openUrl(tiktokUrl);
                        }
                    } else {
                        listener.openUrl(tiktokUrl);
                    }
                }});
        } else {
            tiktokImageButton.setVisibility(View.GONE);
        }

        // Unlike the other buttons, Facebook's app check and fallback live in openFacebookPage.
        if (facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals("")) {
            facebookImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_facebook");
                    openFacebookPage(facebookUrl);
                }});
        } else {
            facebookImageButton.setVisibility(View.GONE);
        }

        if (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals("")) {
            twitterImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_twitter");
                    String screen_name =  StringUtils.substringAfter(twitterUrl, "twitter.com/");
                    if (AppUtils.isPackageInstalled(getContext(), "com.twitter.android")) {
                        try {
                            // getPackageInfo throws NameNotFoundException if the package is gone
                            // by click time; the catch below then falls back to the browser. The
                            // intent carries FLAG_ACTIVITY_NEW_TASK.
                            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + screen_name));
                            likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException e) {
                            Log.e(TAG, e.toString());
                            listener.openUrl(twitterUrl);
                        }
                    } else {
                        listener.openUrl(twitterUrl);
                    }
                }});
        } else {
            twitterImageButton.setVisibility(View.GONE);
        }

        if (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals("")) {
            youtubeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_youtube");
                    // YouTube makes no app attempt; the URL always goes through listener.openUrl.
                    if (youtubeUrl != null && !youtubeUrl.equals("null")) {
                        listener.openUrl(youtubeUrl);
                    }  }});
        } else {
            youtubeImageButton.setVisibility(View.GONE);
        }

        if (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals("")) {
            instagramImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logEvent("CONTACTS_instagram");
                    // Same pattern as TikTok: the intent is bound to the Instagram package, and
                    // any failure to resolve it falls back to listener.openUrl.
                    if (AppUtils.isPackageInstalled(getContext(), "com.instagram.android")) {
                        Uri uri = Uri.parse(instagramUrl);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        likeIng.setPackage("com.instagram.android");
                        try {
                            startActivity(likeIng);
                        } catch (ActivityNotFoundException e) {
                            listener.openUrl(instagramUrl);
                        }
                    } else {
                        listener.openUrl(instagramUrl);
                    }       }});
        } else {
            instagramImageButton.setVisibility(View.GONE);
        }


        // When all five social links are absent, the whole socials block is made INVISIBLE. Unlike
        // the GONE rows above, it keeps its space in the layout. Otherwise the "follow" label is
        // tinted.
        if ((facebookUrl == null || facebookUrl.equals("null") || facebookUrl.equals(""))
                &&  (tiktokUrl == null || tiktokUrl.equals("null") || tiktokUrl.equals(""))
                && (twitterUrl == null || twitterUrl.equals("null") || twitterUrl.equals(""))
                && (youtubeUrl == null || youtubeUrl.equals("null") || youtubeUrl.equals(""))
                && (instagramUrl == null || instagramUrl.equals("null") || instagramUrl.equals("")))
        {
            socialsLayout.setVisibility(View.INVISIBLE);
        }
        else {
            AppCompatTextView followTextView = rootView.findViewById(R.id.contact_follow_text_view);
            followTextView.setTextColor(MainActivity.subtitleColor);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach once the fragment leaves the activity.
        listener = null;
    }

}
