/*
 * Shows a dashboard with a top "on air" block and a grid of up to fifteen buttons, each tied to
 * one entry of the first channel's views by the numeric index in its tag. onCreateView picks a
 * layout from the theme's layoutType and fills the top block from fields cached earlier or from a
 * fallback. It wires each button and label, then posts fetchFeed 200 ms later. The planning
 * response refills the shared PlanningListFragment.planningCache and starts a background loop that
 * posts refreshOnAirInfo to the main thread every 10 seconds. That runs while the host reports the
 * menu tab as current, until onDetach clears listener. Navigation goes through openFragment, which
 * swaps content in the parent fragment's child manager.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.model.RadioChannel;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    public static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Held by the single background refresh thread for as long as its loop runs; startAutoRefresh
     * uses tryLock on it so that repeated feed responses can't start a second loop.
     */
    public Lock refreshLock = new ReentrantLock();

    View rootView;
    LinearLayout topLayout;
    /**
     * fallbackBitmap is picked in onCreateView from the layout type. topBitmap is filled by
     * imageTarget, or set to the fallback by refreshOnAirInfo, and outlives the view, so a rebuilt
     * view can show it at once.
     */
    Bitmap fallbackBitmap, topBitmap;
    AppCompatImageView topImageView;
    AppCompatTextView topNameView, topTimeView, onAirView;
    /**
     * Read from the current theme in onCreateView. The values 1, 2 and 3 choose which top views
     * get styled and filled. Any other value inflates the first layout but fills no top text.
     */
    Integer layoutType;

    /**
     * Cached by refreshOnAirInfo for a recreated view. dateRangeText is only written for layout 2,
     * and onCreateView restores the texts only when both strings are non-null.
     */
    String onAirText, dateRangeText;

    /**
     * One shared params object, copied from the A1 wrapper. getButtonClickListener applies it to
     * every button's parent, so they all get the same flex basis.
     */
    FlexboxLayout.LayoutParams buttonLayoutParams;

    /**
     * Each button and label carries a string tag holding an integer. That integer indexes the
     * first channel's view list, and A1 to E3 give a grid of at most fifteen entries.
     */
    LinearLayout buttonLayoutA1;
    AppCompatImageButton buttonA1, buttonA2, buttonA3;
    AppCompatImageButton buttonB1, buttonB2, buttonB3;
    AppCompatImageButton buttonC1, buttonC2, buttonC3;
    AppCompatImageButton buttonD1, buttonD2, buttonD3;
    AppCompatImageButton buttonE1, buttonE2, buttonE3;

    AppCompatTextView textViewA1, textViewA2, textViewA3;
    AppCompatTextView textViewB1, textViewB2, textViewB3;
    AppCompatTextView textViewC1, textViewC2, textViewC3;
    AppCompatTextView textViewD1, textViewD2, textViewD3;
    AppCompatTextView textViewE1, textViewE2, textViewE3;

    /**
     * The host activity, cast in onAttach and cleared in onDetach. The refresh loop checks it for
     * null to know when to stop.
     */
    private PlaybackController listener;

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must parse as an integer; the number is passed unchanged to playChannel as a
            // view index.
            Integer tag = Integer.valueOf((String) v.getTag());
            playChannel(tag);
        }
    };

    /**
     * Serves both the "Feed" and "News" view types.
     */
    View.OnClickListener newsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Integer tag = Integer.valueOf((String) v.getTag());
            // The tag is used here as a list index into the first channel's views.
            RadioView radioView = RadioTelveniaApplication.getRadioResult().getTabAt(tag);
            NewsFragment newsFragment = NewsFragment.newInstanceForCategory(radioView);
            openFragment(newsFragment);
        }
    };

    /**
     * Serves both the "JsonFeed" and "Podcast" view types.
     */
    View.OnClickListener podcastClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Integer tag = Integer.valueOf((String) v.getTag());
            RadioView radioView = RadioTelveniaApplication.getRadioResult().getTabAt(tag);
            Log.d(TAG, "podcastListener " + tag + " " + radioView.toString());
            PodcastCategoryListFragment podcastFragment = PodcastCategoryListFragment.newInstanceWithCategory(radioView);
            openFragment(podcastFragment);
        }
    };

    /**
     * Uses no tag, so every button mapped to "VideoPodcast" opens the same category screen.
     */
    View.OnClickListener videoPodcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VideoPodcastCategoryFragment videoPodcastFragment = VideoPodcastCategoryFragment.newInstance();
            openFragment(videoPodcastFragment);
        }
    };

    /**
     * Registered for the "Menu" view type.
     */
    View.OnClickListener lastSongsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LastSongsFragment lastSongsFragment = LastSongsFragment.newInstance();
            openFragment(lastSongsFragment);
        }
    };

    /**
     * Switches the host's tab instead of pushing a fragment.
     */
    View.OnClickListener mediaTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.selectTab(MainActivity.mediaTab);
        }
    };

    View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.selectTab(MainActivity.chartTab);
        }
    };

    View.OnClickListener planningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment planningFragment = PlanningListFragment.newInstance();
            openFragment(planningFragment);
        }
    };

    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the resolved view's url in a web screen, with the view's title.
            Integer tag = Integer.valueOf((String) v.getTag());
            RadioView radioView = RadioTelveniaApplication.getRadioResult().getTabAt(tag);
            Fragment fragment = WebFragment.newInstance(radioView.url, radioView.viewTitle);
            openFragment(fragment);
        }
    };

    View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = FrequenciesFragment.newInstance();
            openFragment(fragment);
        }
    };

    /**
     * Only logs. getString throws IllegalStateException once the fragment has no context, so a
     * late error after detach is caught instead of crashing. The planning cache and the top block
     * stay as they were.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) +  error.toString());
            }
            catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Picasso keeps targets only weakly, so this one lives in a field. A load that succeeds stores
     * the bitmap for the next onCreateView, and a failed load leaves topBitmap unchanged.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            topBitmap = bitmap;
        }
        @Override
        public void onBitmapFailed(Drawable drawable) {
        }
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PlaybackController; otherwise the fragment fails on
        // attach with a RuntimeException.
        listener = (context instanceof PlaybackController) ? (PlaybackController) context : null;
        if (listener == null) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layouts 1 and 3 share fragment_dashboard and layout 2 uses fragment_dashboard_2. Any
        // other value also falls back to fragment_dashboard.
        layoutType = RadioTelveniaApplication.getRadioResult().getCurrentTheme().layoutType;
        Integer layoutId = null;
        switch (layoutType) {
            case 1:
                layoutId = R.layout.fragment_dashboard;
                break;
            case 2:
                layoutId = R.layout.fragment_dashboard_2;
                break;
            case 3:
                layoutId = R.layout.fragment_dashboard;
                break;
            default:
                layoutId = R.layout.fragment_dashboard;
                break;
        }

        // Inflated with attachToRoot false; the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(layoutId, container, false);

        RadioTheme radioTheme = RadioTelveniaApplication.getRadioResult().getCurrentTheme();

        topLayout = rootView.findViewById(R.id.dashboard_top_layout);
        LinearLayout gridLayout = rootView.findViewById(R.id.dashboard_bottom_layout);
        topImageView = rootView.findViewById(R.id.dashboard_top_imageview);
        topNameView = rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeView = rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirView = rootView.findViewById(R.id.dashboard_onair_textview);

        // Define buttons
        FlexboxLayout buttonsLayout = rootView.findViewById(R.id.dashboard_buttons_layout);

        buttonLayoutA1 = rootView.findViewById(R.id.dashboard_layout_button_a1);
        LinearLayout buttonLayoutA2 = rootView.findViewById(R.id.dashboard_layout_button_a2);
        LinearLayout buttonLayoutA3 = rootView.findViewById(R.id.dashboard_layout_button_a3);
        LinearLayout buttonLayoutB1 = rootView.findViewById(R.id.dashboard_layout_button_b1);
        LinearLayout buttonLayoutB2= rootView.findViewById(R.id.dashboard_layout_button_b2);
        LinearLayout buttonLayoutB3 = rootView.findViewById(R.id.dashboard_layout_button_b3);
        LinearLayout buttonLayoutC1 = rootView.findViewById(R.id.dashboard_layout_button_c1);
        LinearLayout buttonLayoutC2 = rootView.findViewById(R.id.dashboard_layout_button_c2);
        LinearLayout buttonLayoutC3 = rootView.findViewById(R.id.dashboard_layout_button_c3);
        LinearLayout buttonLayoutD1 = rootView.findViewById(R.id.dashboard_layout_button_d1);
        LinearLayout buttonLayoutD2 = rootView.findViewById(R.id.dashboard_layout_button_d2);
        LinearLayout buttonLayoutD3 = rootView.findViewById(R.id.dashboard_layout_button_d3);

        LinearLayout buttonLayoutE1 = rootView.findViewById(R.id.dashboard_layout_button_e1);
        LinearLayout buttonLayoutE2 = rootView.findViewById(R.id.dashboard_layout_button_e2);
        LinearLayout buttonLayoutE3 = rootView.findViewById(R.id.dashboard_layout_button_e3);

        buttonA1 = rootView.findViewById(R.id.dashboard_button_a1);
        buttonA2 = rootView.findViewById(R.id.dashboard_button_a2);
        buttonA3 = rootView.findViewById(R.id.dashboard_button_a3);

        buttonB1 = rootView.findViewById(R.id.dashboard_button_b1);
        buttonB2 = rootView.findViewById(R.id.dashboard_button_b2);
        buttonB3 = rootView.findViewById(R.id.dashboard_button_b3);

        buttonC1 = rootView.findViewById(R.id.dashboard_button_c1);
        buttonC2 = rootView.findViewById(R.id.dashboard_button_c2);
        buttonC3 = rootView.findViewById(R.id.dashboard_button_c3);

        buttonD1 = rootView.findViewById(R.id.dashboard_button_d1);
        buttonD2 = rootView.findViewById(R.id.dashboard_button_d2);
        buttonD3 = rootView.findViewById(R.id.dashboard_button_d3);

        buttonE1 = rootView.findViewById(R.id.dashboard_button_e1);
        buttonE2 = rootView.findViewById(R.id.dashboard_button_e2);
        buttonE3 = rootView.findViewById(R.id.dashboard_button_e3);

        textViewA1 = rootView.findViewById(R.id.dashboard_textview_a1);
        textViewA2 = rootView.findViewById(R.id.dashboard_textview_a2);
        textViewA3 = rootView.findViewById(R.id.dashboard_textview_a3);

        textViewB1 = rootView.findViewById(R.id.dashboard_textview_b1);
        textViewB2 = rootView.findViewById(R.id.dashboard_textview_b2);
        textViewB3 = rootView.findViewById(R.id.dashboard_textview_b3);

        textViewC1 = rootView.findViewById(R.id.dashboard_textview_c1);
        textViewC2 = rootView.findViewById(R.id.dashboard_textview_c2);
        textViewC3 = rootView.findViewById(R.id.dashboard_textview_c3);

        textViewD1 = rootView.findViewById(R.id.dashboard_textview_d1);
        textViewD2 = rootView.findViewById(R.id.dashboard_textview_d2);
        textViewD3 = rootView.findViewById(R.id.dashboard_textview_d3);

        textViewE1 = rootView.findViewById(R.id.dashboard_textview_e1);
        textViewE2 = rootView.findViewById(R.id.dashboard_textview_e2);
        textViewE3 = rootView.findViewById(R.id.dashboard_textview_e3);


        // Opens the detail of the program running now, keyed by today's key. Nothing happens when
        // getCurrentProgram finds none: empty cache, no entry for today, or no slot matching the
        // current time.
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open current Planning
                Planning planning = getCurrentProgram();
                if (planning != null) {
                    PlanningDetailFragment planningDetailFragment = PlanningDetailFragment.newInstance(planning, PlayFragment.getTodayKey());
                    openFragment(planningDetailFragment);
                }
            }
        });

        // Layout 3 falls back to the theme's grid top bitmap, and every other layout to the
        // default audio cover.
        if (layoutType == 3) {
            fallbackBitmap = radioTheme.getGridTopBitmap();
        }
        else {
            fallbackBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        }

        if (layoutType == 1) {
            onAirView.setBackgroundColor(AppUtils.adjustAlpha(MainActivity.playBarColor, 0.7f));
            onAirView.setTextColor(MainActivity.dimmedColor);
            onAirView.setSelected(true);
        }
        else if (layoutType == 2) {
            topNameView.setTextColor(MainActivity.subtitleColor);
            topTimeView.setTextColor(MainActivity.subtitleColor);
        }
        else if (layoutType == 3) {
            // Hide the on-air label
            onAirView.setVisibility(View.INVISIBLE);
        }

        // A non-null topBitmap comes from an earlier refresh in this fragment instance, so the
        // rebuilt view shows the last program image before the first new refresh runs.
        if (topBitmap != null) {
            topImageView.setImageBitmap(topBitmap);
            if (onAirText != null && dateRangeText != null) {
                if (layoutType == 1) {
                    onAirView.setText(onAirText);
                }
                else if (layoutType == 2) {
                    topNameView.setText(onAirText);
                    topTimeView.setText(dateRangeText);
                }

            }
        }
        else {
            // Without a cached image the generic texts are shown: "on air now" for layout 1,
            // device name and slogan for layout 2, and nothing for layout 3.
            topImageView.setImageBitmap(fallbackBitmap);
            if (layoutType == 1) {
                onAirView.setText(getString(R.string.dashboard_on_air_now));
            }
            else if (layoutType == 2) {
                topNameView.setText(RadioTelveniaApplication.getRadioResult().getNameOnDevice());
                topTimeView.setText(RadioTelveniaApplication.getRadioResult().getSlogan());
            }
        }

        // Has to run before the getButtonClickListener calls below, because they apply
        // buttonLayoutParams to each button wrapper.
        buttonLayoutParams = new FlexboxLayout.LayoutParams(buttonLayoutA1.getLayoutParams());

        Integer gridItemsForRow = radioTheme.gridItemsForRow;
        // The share is cut to a whole percent before being turned into a fraction. For example, 3
        // items per row gives 100/3 = 33.33, which becomes 33 and then 0.33, and 4 items gives
        // 0.25.
        float buttonsPercentageWidth = (int) (100.0F / gridItemsForRow) / 100.0F;
        buttonLayoutParams.setFlexBasisPercent(buttonsPercentageWidth);

        // Each call can also hide the button's wrapper, when its index has no view or the view
        // type is unknown, and then sets a null listener.
        buttonA1.setOnClickListener(getButtonClickListener(buttonA1));
        buttonA2.setOnClickListener(getButtonClickListener(buttonA2));
        buttonA3.setOnClickListener(getButtonClickListener(buttonA3));

        buttonB1.setOnClickListener(getButtonClickListener(buttonB1));
        buttonB2.setOnClickListener(getButtonClickListener(buttonB2));
        buttonB3.setOnClickListener(getButtonClickListener(buttonB3));

        buttonC1.setOnClickListener(getButtonClickListener(buttonC1));
        buttonC2.setOnClickListener(getButtonClickListener(buttonC2));
        buttonC3.setOnClickListener(getButtonClickListener(buttonC3));

        buttonD1.setOnClickListener(getButtonClickListener(buttonD1));
        buttonD2.setOnClickListener(getButtonClickListener(buttonD2));
        buttonD3.setOnClickListener(getButtonClickListener(buttonD3));

        buttonE1.setOnClickListener(getButtonClickListener(buttonE1));
        buttonE2.setOnClickListener(getButtonClickListener(buttonE2));
        buttonE3.setOnClickListener(getButtonClickListener(buttonE3));

        // A label whose index has no view gets empty text, and its parent is hidden inside
        // getButtonText.
        textViewA1.setText(getButtonText(textViewA1));
        textViewA2.setText(getButtonText(textViewA2));
        textViewA3.setText(getButtonText(textViewA3));

        textViewB1.setText(getButtonText(textViewB1));
        textViewB2.setText(getButtonText(textViewB2));
        textViewB3.setText(getButtonText(textViewB3));

        textViewC1.setText(getButtonText(textViewC1));
        textViewC2.setText(getButtonText(textViewC2));
        textViewC3.setText(getButtonText(textViewC3));

        textViewD1.setText(getButtonText(textViewD1));
        textViewD2.setText(getButtonText(textViewD2));
        textViewD3.setText(getButtonText(textViewD3));

        textViewE1.setText(getButtonText(textViewE1));
        textViewE2.setText(getButtonText(textViewE2));
        textViewE3.setText(getButtonText(textViewE3));

        textViewA1.setTextColor(MainActivity.subtitleColor);
        textViewA2.setTextColor(MainActivity.subtitleColor);
        textViewA3.setTextColor(MainActivity.subtitleColor);

        textViewB1.setTextColor(MainActivity.subtitleColor);
        textViewB2.setTextColor(MainActivity.subtitleColor);
        textViewB3.setTextColor(MainActivity.subtitleColor);

        textViewC1.setTextColor(MainActivity.subtitleColor);
        textViewC2.setTextColor(MainActivity.subtitleColor);
        textViewC3.setTextColor(MainActivity.subtitleColor);

        textViewD1.setTextColor(MainActivity.subtitleColor);
        textViewD2.setTextColor(MainActivity.subtitleColor);
        textViewD3.setTextColor(MainActivity.subtitleColor);

        textViewE1.setTextColor(MainActivity.subtitleColor);
        textViewE2.setTextColor(MainActivity.subtitleColor);
        textViewE3.setTextColor(MainActivity.subtitleColor);

        // Load the planning feed shortly after the view is built
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The force flag skips the 60-second cache check, so every newly built
                        // view requests the planning feed again.
                        fetchFeed(true);
                    }
                }, 200);

        return rootView;
    }

    /**
     * Parses the button's tag and looks up that entry of the first channel's views. It applies the
     * shared flex params to the button's parent and sets the view's icon when one exists. The view
     * type then picks the click listener. For example, tag "4" with only three views ends in the
     * catch: the wrapper is hidden and null is returned.
     */
    private View.OnClickListener getButtonClickListener(AppCompatImageButton button) {

        Integer tag = Integer.valueOf((String) button.getTag());

        ArrayList<RadioChannel> radioChannels = RadioTelveniaApplication.getRadioResult().getChannels();
        // The channel lookup is outside the try, so an empty channel list throws
        // IndexOutOfBoundsException out of onCreateView instead of hiding the button.
        RadioChannel radioChannel = radioChannels.get(0);
        ArrayList<RadioView> radioViews = radioChannel.getViews();
        RadioView radioView = null;

        try {
            ((View) button.getParent()).setLayoutParams(buttonLayoutParams);
            radioView = radioViews.get(tag);
            // Set button image
            Bitmap bitmap = radioView.getRadioIconBitmap();
            if (bitmap != null) {
                button.setImageBitmap(bitmap);
            }
        } catch (IndexOutOfBoundsException e) {
            // Hide parent view
            ((View) button.getParent()).setVisibility(View.GONE);
            return null;
        }

        Log.d(TAG, "getButtonAction " + tag + " " + radioView.viewType);

        // Matching is exact and case-sensitive. Several types share a listener: both live types
        // play, "Feed"/"News" open news and "JsonFeed"/"Podcast" open podcasts.
        switch (radioView.viewType) {
            case "AudioLive":
            case "VideoLive":
                // Go to Play tab
                return playClickListener;
            case "Menu":
                return lastSongsClickListener;
            case "MediaTab":
                return mediaTabClickListener;
            case "Chart":
                return chartClickListener;
            case "Planning":
                return planningClickListener;
            case "Html":
                return htmlClickListener;
            case "Feed":
                return newsClickListener;
            case "Frequencies":
                return frequenciesClickListener;
            case "VideoPodcast":
                return videoPodcastClickListener;
            case "JsonFeed":
                return podcastClickListener;
            case "News":
                return newsClickListener;
            case "Podcast":
                return podcastClickListener;

            default:
                ((View) button.getParent()).setVisibility(View.GONE);
                return null;
        }
    }

    /**
     * Returns the title of the view at the label's tag index in the first channel. A missing
     * channel list, a null entry or an index out of range hides the label's parent and returns an
     * empty string.
     */
    private String getButtonText(AppCompatTextView textView) {

        // Parsing happens outside the try, so a non-numeric tag is not turned into a hidden label.
        Integer tag = Integer.valueOf((String) textView.getTag());

        try {
            ArrayList<RadioChannel> radioChannels = RadioTelveniaApplication.getRadioResult().getChannels();
            RadioChannel radioChannel = radioChannels.get(0);
            ArrayList<RadioView> radioViews = radioChannel.getViews();
            RadioView radioView = radioViews.get(tag);
            return radioView.viewTitle;
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            // Hide parent view
            ((View) textView.getParent()).setVisibility(View.GONE);
            return "";
        }
    }

    /**
     * Does nothing when the host has no PlayFragment. Otherwise it switches to the play tab and
     * resolves the view by index only when the delayed task runs.
     */
    private void playChannel(Integer index) {
        PlayFragment playFragment = (PlayFragment) listener.getFragment(MainActivity.playTab);
        if (playFragment != null) {
            listener.selectTab(MainActivity.playTab);
            // The channel is picked on the main thread 300 ms after the tab switch is requested.
            // An index past the end of the view list is only logged.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<RadioChannel> radioChannels = RadioTelveniaApplication.getRadioResult().getChannels();
                                RadioChannel radioChannel = radioChannels.get(0);
                                ArrayList<RadioView> radioViews = radioChannel.getViews();
                                RadioView radioView = radioViews.get(index);
                                playFragment.selectChannel(radioView);
                            } catch (IndexOutOfBoundsException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }, 300);
        }
    }

    /**
     * Clears the shared cache before parsing, so a JSONException leaves it empty rather than
     * stale, and getCurrentProgram then returns null. Every successful response calls
     * startAutoRefresh, and the lock keeps the loop count at one.
     */
    private Response.Listener<JSONObject> mJsonResponseListener
        = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            Log.d(TAG, "Get Response " + jsonObject.toString());
            try {
                PlanningListFragment.planningCache.clear();
                PlanningListFragment.planningCache.putAll(Planning.parseByDay(jsonObject));
                startAutoRefresh();
            }
            catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Picks today's list from the shared cache and returns the first program whose slot holds the
     * current time. It returns null for an empty cache or when no slot matches.
     */
    private Planning getCurrentProgram() {

        if (!PlanningListFragment.planningCache.isEmpty()) {
            List<Planning> plannings = PlanningListFragment.planningCache.get(PlayFragment.getTodayKey());
            // A cache without today's day gives null as well.
            if (plannings == null) {
                return null;
            }
            // The "HH:mm" format is zero-padded, so plain string comparison orders times
            // correctly. For example, "09:30" sorts before "10:00". Both ends count as inside the
            // slot. When one program ends at the time the next starts, the first one in the list
            // wins. A slot that ends after midnight runs on to the end of the day.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
            // The clock is read in the Europe/Rome zone whatever the device's zone is. Example:
            // the slot 22:00–01:00 matches at 23:30, because "01:00" sorts before "22:00". It does
            // not match at 00:30, because "00:30" sorts before "22:00".
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            String currentDateandTime = sdf.format(new Date());
            for (Planning planning: plannings) {
                String hourStart = planning.hourStart;
                String hourEnd = planning.hourEnd;
                if (currentDateandTime.compareTo(hourStart) >= 0 && (currentDateandTime.compareTo(hourEnd) <= 0 || hourEnd.compareTo(hourStart) < 0)) {
                    return planning;
                }
            }
        }
        return null;
    }

    /**
     * Starts a new thread on each call. Only the thread that wins the lock loops, and the others
     * end at once.
     */
    private void startAutoRefresh() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only one refresh loop may run. The loop holds the lock until the fragment is
                // detached, and any later thread started by another feed response meanwhile fails
                // tryLock and exits at once.
                if (refreshLock.tryLock()) {
                    try {
                        // listener is checked once per pass, so the loop can go on for up to 10
                        // seconds after onDetach before it ends.
                        while (listener != null) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread, because the fragment may
                                    // have been detached between posting and running.
                                    if (listener != null && listener.getCurrentPage() == MainActivity.menuTab) {
                                        // Update OnAir label
                                        refreshOnAirInfo();
                                    }
                                }
                            };
                            mainHandler.post(runnable);
                            try {
                                // An interrupt only shortens this wait; it is logged and the loop
                                // goes on.
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    }
                    finally {
                        refreshLock.unlock();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Works in two passes over the current program. The first loads its image into the live image
     * view and updates the visible texts. The second loads the same image into imageTarget and
     * stores the texts in fields for a rebuilt view. A null program throws NullPointerException in
     * each pass, and each catch falls back to the fallback image with name, slogan or generic
     * texts.
     */
    @SuppressLint("SetTextI18n")
    private void refreshOnAirInfo() {

        Planning currentPlanning = getCurrentProgram();

        try {
            RequestCreator builder = Picasso.with(getContext()).load(currentPlanning.image);
            builder.transform(AppUtils.createScaleTransformation());
            builder.into(topImageView);

            if (layoutType == 1) {
                String newTitle = getString(R.string.dashboard_on_air_now) + ": " + currentPlanning.title.toUpperCase();
                // The label is only rewritten when the new text differs from what is shown.
                if (!this.onAirView.getText().toString().equals(newTitle)) {
                    this.onAirView.setText(getString(R.string.dashboard_on_air_now) + ": " + currentPlanning.title.toUpperCase());
                }
            }
            else if (layoutType == 2) {
                this.topNameView.setText(currentPlanning.title);
                // The date-range string resource is formatted with the slot's start and end hours.
                this.topTimeView.setText(getString(R.string.dashboard_date_range, currentPlanning.hourStart, currentPlanning.hourEnd));
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            topImageView.setImageBitmap(fallbackBitmap);

            if (layoutType == 1) {
                this.onAirView.setText(getString(R.string.dashboard_on_air_now) );
            }
            else if (layoutType == 2) {
                this.topNameView.setText(RadioTelveniaApplication.getRadioResult().getNameOnDevice());
                this.topTimeView.setText(RadioTelveniaApplication.getRadioResult().getSlogan());
            }
        }

        // Keep the image and texts for a recreated view
        try {
            RequestCreator builder = Picasso.with(getContext()).load(currentPlanning.image);
            builder.transform(AppUtils.createScaleTransformation());
            builder.into(imageTarget);
            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now) + ": " + currentPlanning.title.toUpperCase();
            }
            else if (layoutType == 2) {
                onAirText = currentPlanning.title;
                dateRangeText = getString(R.string.dashboard_date_range, currentPlanning.hourStart, currentPlanning.hourEnd);
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            // On failure the fallback becomes topBitmap. The next onCreateView then takes its
            // cached branch and shows the fallback with whatever texts were stored.
            topBitmap = fallbackBitmap;

            if (layoutType == 1) {
                onAirText = getString(R.string.dashboard_on_air_now);
            }
            else if (layoutType == 2) {
                onAirText = RadioTelveniaApplication.getRadioResult().getNameOnDevice();
                dateRangeText = RadioTelveniaApplication.getRadioResult().getSlogan();
            }
        }
    }

    /**
     * With force false and a non-empty cache, a fetch within the last 60 seconds is skipped.
     * Example: last fetch at 30000 ms and now 80000 ms gives 50000 ≤ 60000, so no request. At
     * 95000 ms the gap is 65000, so it fetches again.
     */
    private void fetchFeed(Boolean force) {

        // uptimeMillis does not advance during deep sleep, so time asleep does not count toward
        // the 60-second window.
        long currentFetchTime = SystemClock.uptimeMillis();

        if (!PlanningListFragment.planningCache.isEmpty() && !force) {
            Long lastFetch = PlanningListFragment.lastFetchTime;
            if (lastFetch != null) {
                long timeSinceLastFetch = currentFetchTime - lastFetch;
                long cacheTimeoutMillis = 60000;
                if (timeSinceLastFetch <= cacheTimeoutMillis) {
                    return;
                }
            }
        }

        // The time is stored before the request is sent, so a request that later fails still
        // counts as the last fetch.
        PlanningListFragment.lastFetchTime = currentFetchTime;

        RadioView radioView = RadioTelveniaApplication.getRadioResult().getPlanningTab();

        // Without a planning tab or its url, no request goes out, so the cache is not refreshed
        // and this path starts no refresh loop.
        if (radioView != null) {

            String url = radioView.url;

            if (url != null) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, mJsonResponseListener, errorListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        RadioTelveniaApplication.logEvent("DASHBOARD_display");

        // The title view lives in the host activity's layout. It is only set to the device name
        // when the menu tab is the current page.
        AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
        if (listener.getCurrentPage() == MainActivity.menuTab) {
            textView.setText(RadioTelveniaApplication.getRadioResult().getNameOnDevice());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A null listener ends the background refresh loop at its next check and blocks pending
        // posted refreshes.
        listener = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a tablet, the top block is hidden in landscape and shown again in portrait. On a
        // phone, its visibility is left unchanged.
        if (listener.isTablet() && topLayout != null) {
            // The orientation is read from the fragment's current resources, not from newConfig.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                topLayout.setVisibility(View.GONE);
            }
            else {
                topLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs 150 ms later on the main thread and replaces the content of menu_wrapper_anchor in the
     * parent's child fragment manager. The class's simple name is used as both tag and back-stack
     * name. Without a parent fragment nothing happens. A commit after the state is saved throws
     * IllegalStateException, which is logged, and the navigation is dropped.
     */
    private void openFragment(final Fragment fragment) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                        transaction.addToBackStack(fragment.getClass().getSimpleName());
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, 150);
    }
}
