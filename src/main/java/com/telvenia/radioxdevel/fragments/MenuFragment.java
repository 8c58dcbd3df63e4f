/*
 * Builds the section menu from the radio configuration returned by
 * RadioTelveniaApplication.getRadioResult(). It has seven cards, each tinted with
 * MainActivity.dimmedColor and shown only when the configuration has the matching tab. Tapping a
 * card builds that section's fragment and commits it, through showFragment and commitFragment,
 * into the parent fragment's menu_wrapper_anchor container with a back-stack entry. While the view
 * is created, the visible sections are gathered into a bit mask. When only one of last songs,
 * planning, news or video podcast is visible, that section replaces the menu at once, without a
 * back-stack entry. onResume sets the activity title through the PlaybackController host set in
 * onAttach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
 * Use the {@link MenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuFragment extends Fragment {

    /**
     * Simple class name, used as the log tag when a fragment commit fails.
     */
    public static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach. onResume asks it for the current page, so it must be set
     * before the first resume, which the attach-before-resume lifecycle order provides.
     */
    private PlaybackController listener;

    View rootView;
    AppCompatTextView jsonfeed1Text;
    AppCompatTextView jsonfeed2Text;
    CardView lastSongsCard;
    CardView planningCard;
    CardView newsCard;
    CardView podcastCard;
    CardView videoPodcastCard;
    CardView jsonfeed1Card;
    CardView jsonfeed2Card;
    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout videoPodcastLayout;
    LinearLayout jsonfeed1Layout;
    LinearLayout jsonfeed2Layout;
    AppCompatImageView lastSongsImage;
    AppCompatImageView planningImage;
    AppCompatImageView newsImage;
    AppCompatImageView podcastImage;
    AppCompatImageView videoPodcastImage;
    AppCompatImageView jsonfeed1Image;
    AppCompatImageView jsonfeed2Image;
    AppCompatTextView lastSongsText;
    AppCompatTextView planningText;
    AppCompatTextView newsText;
    AppCompatTextView podcastText;
    AppCompatTextView videoPodcastText;

    public MenuFragment() {
        // Required empty public constructor
    }

    public static MenuFragment newInstance() {
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title view belongs to the activity layout, not to this fragment's view. It is set
        // only while the host reports MainActivity.menuTab as the current page, so resuming behind
        // another page leaves the title alone.
        AppCompatTextView textViewTitle = getActivity().findViewById(R.id.main_textview_title);

        if (listener.getCurrentPage() == MainActivity.menuTab) {
            textViewTitle.setText(R.string.tab_menu_name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement PlaybackController fail attachment with a RuntimeException;
        // onResume relies on listener being non-null.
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

        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Each section has four views found by id: card, layout, icon and label. The card takes
        // the click and the visibility; the other three only get styling.
        lastSongsCard = rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = rootView.findViewById(R.id.menu_podcast_card_view);
        videoPodcastCard = rootView.findViewById(R.id.menu_video_podcast_card_view);
        jsonfeed1Card = rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonfeed2Card = rootView.findViewById(R.id.menu_jsonfeed2_card_view);

        lastSongsLayout = rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = rootView.findViewById(R.id.menu_podcast_layout_view);
        videoPodcastLayout = rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonfeed1Layout = rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonfeed2Layout = rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        lastSongsImage = rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImage = rootView.findViewById(R.id.menu_planning_imageview);
        newsImage = rootView.findViewById(R.id.menu_news_imageview);
        podcastImage = rootView.findViewById(R.id.menu_podcast_imageview);
        videoPodcastImage = rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonfeed1Image = rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonfeed2Image = rootView.findViewById(R.id.menu_jsonfeed2_imageview);

        lastSongsText = rootView.findViewById(R.id.menu_last_songs_textview);
        planningText = rootView.findViewById(R.id.menu_planning_textview);
        newsText = rootView.findViewById(R.id.menu_news_textview);
        podcastText = rootView.findViewById(R.id.menu_podcast_textview);
        videoPodcastText = rootView.findViewById(R.id.menu_video_podcast_textview);
        jsonfeed1Text = rootView.findViewById(R.id.menu_jsonfeed1_textview);
        jsonfeed2Text = rootView.findViewById(R.id.menu_jsonfeed2_textview);

        // createGradientBackground is called once per layout, not once for all seven.
        lastSongsLayout.setBackground(AppUtils.createGradientBackground());
        planningLayout.setBackground(AppUtils.createGradientBackground());
        newsLayout.setBackground(AppUtils.createGradientBackground());
        podcastLayout.setBackground(AppUtils.createGradientBackground());
        videoPodcastLayout.setBackground(AppUtils.createGradientBackground());
        jsonfeed1Layout.setBackground(AppUtils.createGradientBackground());
        jsonfeed2Layout.setBackground(AppUtils.createGradientBackground());

        // SRC_IN recolours each icon's opaque pixels with dimmedColor, matching the label colour
        // set just below.
        lastSongsImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        planningImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        newsImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        podcastImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImage.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        jsonfeed1Image.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);
        jsonfeed2Image.setColorFilter(MainActivity.dimmedColor, PorterDuff.Mode.SRC_IN);

        lastSongsText.setTextColor(MainActivity.dimmedColor);
        planningText.setTextColor(MainActivity.dimmedColor);
        newsText.setTextColor(MainActivity.dimmedColor);
        podcastText.setTextColor(MainActivity.dimmedColor);
        videoPodcastText.setTextColor(MainActivity.dimmedColor);
        jsonfeed1Text.setTextColor(MainActivity.dimmedColor);
        jsonfeed2Text.setTextColor(MainActivity.dimmedColor);

        // Each tap builds a fresh section fragment. showFragment puts it on the back stack, so
        // Back returns to this menu.
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = LastSongsFragment.newInstance();

                showFragment(fragment);
            }
        });

        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = PlanningListFragment.newInstance();

                showFragment(fragment);
            }
        });

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = NewsFragment.newInstance();

                showFragment(fragment);
            }
        });

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain podcast card opens the category list without a category, unlike the
                // two feed cards below.
                Fragment fragment = PodcastCategoryListFragment.newInstance();

                showFragment(fragment);
            }
        });

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = VideoPodcastCategoryFragment.newInstance();

                showFragment(fragment);
            }
        });

        jsonfeed1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed tab is read from the configuration at tap time, not when the card was
                // shown. It is passed as the category to the same list fragment the podcast card
                // uses.
                Fragment fragment = PodcastCategoryListFragment.newInstanceWithCategory(RadioTelveniaApplication.getRadioResult().getJsonFeedTab());

                showFragment(fragment);
            }
        });

        jsonfeed2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = PodcastCategoryListFragment.newInstanceWithCategory(RadioTelveniaApplication.getRadioResult().getSecondJsonFeedTab());

                showFragment(fragment);
            }
        });

        // Bit mask of the visible sections; a single visible section is opened directly
        int visibleSections = 0;

        // Last songs needs the tab and a non-empty url; the other six sections only need their tab
        // to be non-null. Bits: 1 last songs, 2 planning, 4 news, 8 podcast, 16 video podcast, 32
        // first feed, 64 second feed.
        if (RadioTelveniaApplication.getRadioResult().getMenuTab() != null && !RadioTelveniaApplication.getRadioResult().getMenuTab().url.equals("")) {
            lastSongsCard.setVisibility(View.VISIBLE);
            visibleSections |= 1;
        } else {
            lastSongsCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getPlanningTab() != null) {
            planningCard.setVisibility(View.VISIBLE);
            visibleSections |= 2;
        } else {
            planningCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getNewsTab() != null) {
            newsCard.setVisibility(View.VISIBLE);
            visibleSections |= 4;
        } else {
            newsCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getPodcastTab() != null) {
            podcastCard.setVisibility(View.VISIBLE);
            // Podcast, video podcast and both feed cards take their label from the tab's
            // viewTitle; last songs, planning and news keep the layout's label.
            podcastText.setText(RadioTelveniaApplication.getRadioResult().getPodcastTab().viewTitle);
            visibleSections |= 8;
        } else {
            podcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getVideoPodcastTab() != null) {
            videoPodcastCard.setVisibility(View.VISIBLE);
            videoPodcastText.setText(RadioTelveniaApplication.getRadioResult().getVideoPodcastTab().viewTitle);
            visibleSections |= 16;
        } else {
            videoPodcastCard.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getJsonFeedTab() != null) {
            jsonfeed1Card.setVisibility(View.VISIBLE);
            jsonfeed1Text.setText(RadioTelveniaApplication.getRadioResult().getJsonFeedTab().viewTitle);
            visibleSections |= 32;
        } else {
            jsonfeed1Card.setVisibility(View.GONE);
        }

        if (RadioTelveniaApplication.getRadioResult().getSecondJsonFeedTab() != null) {
            jsonfeed2Card.setVisibility(View.VISIBLE);
            jsonfeed2Text.setText(RadioTelveniaApplication.getRadioResult().getSecondJsonFeedTab().viewTitle);
            visibleSections |= 64;
        } else {
            jsonfeed2Card.setVisibility(View.GONE);
        }

        Fragment fragment = null;

        // Only the single-bit masks listed here auto-open; with just news configured, the mask is
        // 4 and NewsFragment replaces the menu. A lone podcast (8) or feed (32, 64) has no case,
        // so its one card stays shown. Any mix, such as last songs plus news (1|4 = 5), also keeps
        // the menu, and 0 leaves a menu with every card gone.
        switch (visibleSections) {
            case 1:
                fragment = LastSongsFragment.newInstance();
                // false means no back-stack entry, so Back does not return to a menu holding only
                // this one section.
                commitFragment(fragment, false);
                break;
            case 2:
                fragment = PlanningListFragment.newInstance();
                commitFragment(fragment, false);
                break;
            case 4:
                fragment = NewsFragment.newInstance();
                commitFragment(fragment, false);
                break;
            case 16:
                fragment = VideoPodcastCategoryFragment.newInstance();
                commitFragment(fragment, false);
                break;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Used by the card clicks; the back-stack entry lets Back return to the menu.
     */
    private void showFragment(Fragment fragment) {
        commitFragment(fragment, true);
    }

    /**
     * Swaps the given fragment into the wrapper's anchor through the parent fragment's child
     * manager; with no parent fragment, nothing happens. The tag and back-stack name are the
     * class's simple name, e.g. "NewsFragment".
     */
    private void commitFragment(Fragment fragment, boolean addToBackStack) {

        if (getParentFragment() != null) {
            try {
                // The wrapper fragment owns the anchor container
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();

                // replace removes whatever occupies menu_wrapper_anchor, this menu included,
                // before adding the section.
                fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                if (addToBackStack)
                    fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());

                // commit throws IllegalStateException once the host's state has been saved. That
                // case is logged and the switch is dropped, leaving the menu in place.
                fragmentTransaction.commit();

            } catch (IllegalStateException ide) {
                Log.e(TAG, ide.toString());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
