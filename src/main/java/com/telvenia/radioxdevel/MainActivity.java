/*
 * Runs the app's main screen: a tab pager whose layout depends on which optional sections the
 * loaded radio configuration has, a full-screen fragment container that covers the pager, a play
 * bar with volume control and a level meter, and a banner area fed either by a custom banner list
 * or by AdMob. Playback state is read from the BASS stream handle owned by PlayFragment. It is
 * pushed out through a process-wide media session, a media-style notification and, in car mode,
 * local broadcasts for the Android Auto service. onCreate must run configureTabs before the pager
 * adapter exists, since the page count and every tab comparison use the static tab indices it
 * sets. Static fields hold the theme colors, volume levels, tab indices and the last values sent
 * to the media session, so other classes and later instances share them. Background threads drive
 * the meter and the banner rotation, each guarded by its own lock so only one copy of each runs.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.un4seen.bass.BASS;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.model.RadioBanner;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioTheme;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FavoritesFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.InfoFragment;
import com.telvenia.radioxdevel.fragments.MediaFragment;
import com.telvenia.radioxdevel.fragments.MediaWrapperFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.ChartCategoryFragment;
import com.telvenia.radioxdevel.fragments.SongDetailsFragment;
import com.telvenia.radioxdevel.fragments.UserFragment;
import com.telvenia.radioxdevel.fragments.WebFragment;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PlaybackController {

	public static final String logTag = MainActivity.class.getSimpleName();

	/**
	 * Stream-music volume range and level, read in onCreate and updated by the seek bar listener
	 * and the volume keys. They are static so other classes and the notification read the same
	 * values.
	 */
	public static Integer maxVolume;
	public static Integer currentVolume;
	public static Integer lastVolume = 1;
	/**
	 * Default tab indices for the five-tab layout. configureTabs overwrites all five on each
	 * onCreate, and -1 marks a tab the layout leaves out, so comparing it with a real position
	 * never matches.
	 */
	public static int menuTab = 0;
	public static int mediaTab = 1;
	public static int playTab = 2;
	public static int chartTab = 3;
	public static int accountTab = 4;
	/**
	 * Position selected at start and returned to by back navigation; set near the end of onCreate.
	 */
	public static int defaultTab;
	public static Integer defaultTabId = 2;
	public static final Boolean autoPlayDefault = true;
	/**
	 * The meter defaults to the same value as autoplay when its preference is unset.
	 */
	private static final Boolean meterDefault = autoPlayDefault;
	/**
	 * Pixel height of the custom banner image, computed in setupBanner before any banner turnover
	 * starts.
	 */
	public static int bannerHeight = 0;
	public static AudioManager audioManager;
	/**
	 * Theme colors parsed by applyColorTheme; static so fragments and the notification builder can
	 * read them.
	 */
	public static int toolbarBackgroundColor;
	public static int toolbarTextColor;
	public static int statusBarColor;
	public static int accentColor;
	public static int subtitleColor;
	public static int navigationColor;
	public static int tabBarColor;
	public static int selectedTabColor;
	public static int playBarColor;
	public static int highlightColor;
	public static int meterBackgroundColor;
	public static int meterForegroundColor;
	public static int accentBaseColor;
	public static int lightAccentColor;
	public static int dimmedColor;
	public static int iconBaseColor;
	public static int darkIconColor;
	public static int optionalColor;
	/**
	 * Set in onPause and cleared in onResume; exposed through isInBackground.
	 */
	private Boolean inBackground = false;
	private static NotificationManagerCompat notificationManager;
	/**
	 * One session for the whole process: initMediaSession creates it only while it is null, so
	 * later activity instances reuse it together with the callback set by the first.
	 */
	private static MediaSessionCompat mediaSession;
	/**
	 * Most recent activity from onCreate, returned by getInstance for the media session callback.
	 */
	private static MainActivity instance;
	/**
	 * Last title, artist and album written to the media session; updateMediaSession compares
	 * against them to skip unchanged metadata.
	 */
	private static String currentTitle = "";
	private static String currentArtist = "";
	private static String currentAlbum = "";
	/**
	 * Last playback state sent. Starting at -1, which matches neither state, makes the first
	 * updatePlaybackState call always send.
	 */
	private static int lastPlaybackState = -1;
	private SharedPreferences preferences;
	private FragmentPagerAdapter pagerAdapter;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private FrameLayout fragmentContainer;
	private AppCompatImageButton backButton;
	private AppCompatImageButton mailButton;
	private AppCompatImageButton freqButton;
	private AppCompatImageView toolbarLogo;
	private AppCompatImageButton infoButton;
	private AppCompatImageButton volumeButton;
	private AppCompatSeekBar volumeSeekBar;
	private LinearLayout meterView;
	private LinearLayout playBar;
	private LinearLayout volumeLayout;
	private LinearLayout infoLayout;
	private ProgressBar leftMeter;
	private ProgressBar rightMeter;
	private TextView titleView;
	private RadioResult appConfig;
	private Context appContext;
	private Toolbar toolbar;
	/**
	 * Keeps refreshTabs, which rebuildPages calls again, from adding a second tab listener.
	 */
	private Boolean tabListenerAttached = false;
	private AdView adView;
	/**
	 * True while a hide thread from showVolumeBar is running, so a second one is not started.
	 */
	private Boolean volumeHideScheduled = false;
	/**
	 * Polled by the meter loop; startMeter clears it and stopMeter sets it.
	 */
	private Boolean meterStopRequested = false;
	/**
	 * Uptime in ms of the last volume change. The hide thread waits until 3000 ms past this value,
	 * so each change pushes the hide back.
	 */
	private long lastVolumeChangeTime;
	public Boolean adLoaded;
	/**
	 * Custom banners parsed from the banner URL; an empty list means AdMob is used instead.
	 */
	private List<RadioBanner> banners = new ArrayList<>();
	/**
	 * Link opened by a banner click. It takes pendingBannerLink only when that banner's image has
	 * loaded, so a click matches the image on screen.
	 */
	private String bannerLink;
	private String pendingBannerLink;
	/**
	 * levelLock lets at most one meter loop run and bannerLock at most one banner rotation; later
	 * threads find the lock taken and return at once.
	 */
	Lock levelLock = new ReentrantLock();
	Lock bannerLock = new ReentrantLock();

	/**
	 * Back navigation for the back button and back key. Inside the pager, a menu, media or chart
	 * tab pops its child back stack when its anchor shows a non-root fragment and that stack has
	 * more than one entry; any other case goes to returnToDefaultTab. With the full-screen
	 * container shown, its back stack is popped when it holds more than one entry; otherwise the
	 * container is closed and the pager restored. For example, showFragment adds nothing to the
	 * back stack, so after showFragment alone one back press closes the container.
	 */
	private void goBack() {
		FragmentManager fm;
		int fragmentPoint;

		if (viewPager.getVisibility() != View.GONE) {
			int tabIndex = viewPager.getCurrentItem();

			if (tabIndex == menuTab || tabIndex == mediaTab || tabIndex == chartTab) {
				if (tabIndex == menuTab) {
					fragmentPoint = R.id.menu_wrapper_anchor;
				} else if (tabIndex == mediaTab) {
					fragmentPoint = R.id.media_wrapper_anchor;
				} else if (tabIndex == chartTab) {
					fragmentPoint = R.id.chart_wrapper_anchor;
				} else {
					fragmentPoint = -1;
				}

				Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(fragmentPoint);

				// Reaching a root fragment (MenuFragment, MediaFragment, ChartCategoryFragment)
				// ends the inner navigation, so back goes to the default tab instead of popping.
				if (!(fragment instanceof MenuFragment) &&
						!(fragment instanceof MediaFragment) &&
						!(fragment instanceof ChartCategoryFragment) &&
						(getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 1)) {
					fm = getCurrentFragment().getChildFragmentManager();
				} else {
					returnToDefaultTab();
					return;
				}
			} else {
				returnToDefaultTab();
				return;
			}
		} else {
			fm = getSupportFragmentManager();

			if (fm.getBackStackEntryCount() > 1) {
				// Pop the top state off the back stack.
			} else {
				// Closing the container: the pager is shown again and the toolbar title and back
				// button are restored for the current tab.
				viewPager.setVisibility(View.VISIBLE);
				fragmentContainer.setVisibility(View.GONE);
				updateTitle(viewPager.getCurrentItem());
				backButton.setVisibility(View.GONE);

				// The back button stays visible only if the current tab's wrapper still shows a
				// non-root fragment; on the menu tab DashboardFragment also counts as a root.
				if (viewPager.getCurrentItem() == menuTab) {
					Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);

					if (fragment != null && !(fragment instanceof MenuFragment) && !(fragment instanceof DashboardFragment)) {
						backButton.setVisibility(View.VISIBLE);
					}
				} else if (viewPager.getCurrentItem() == mediaTab) {
					Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);

					if (fragment != null && !(fragment instanceof MediaFragment)) {
						backButton.setVisibility(View.VISIBLE);
					}
				} else if (viewPager.getCurrentItem() == chartTab) {
					Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);

					if (fragment != null && !(fragment instanceof ChartCategoryFragment)) {
						backButton.setVisibility(View.VISIBLE);
					}
				}

				// replaceFragment slid the play bar in, so it is hidden again when the pager comes
				// back on the play tab.
				if (getCurrentFragment() instanceof PlayFragment) {
					hidePlayBar();
				}

				return;
			}
		}

		// Reached only from the two pop cases; fm is either the current tab's child manager or the
		// activity's own manager.
		fm.popBackStack();
	}

	/**
	 * Back from any tab other than defaultTab switches to it; back on defaultTab itself goes on to
	 * exitOrGoHome.
	 */
	private void returnToDefaultTab() {
		int tabIndex = viewPager.getCurrentItem();

		if (tabIndex != defaultTab) {
			viewPager.setCurrentItem(defaultTab);
			backButton.setVisibility(View.GONE);
		} else {
			exitOrGoHome();
		}
	}

	/**
	 * Sends metadata to the media session only while Bluetooth A2DP is on, creating the audio
	 * manager and session here if they are still null. Position -1 is passed through to the
	 * playback state.
	 */
	private void sendBluetoothMetadata(String artist, String title, String album) {
		if (audioManager == null) {
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		}
		if (mediaSession == null) {
			initMediaSession();
		}
		if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
			updateMediaSession(title, artist, album, 0, -1, 0);
		}
	}

	private void setupBanner() {
		String url = RadioTelveniaApplication.getRadioResult().getBannersUrl();

		// 0.15625 times AppUtils.dpToPx of the smallest screen width in dp; for example, if that
		// returns 720, bannerHeight is (int) 112.5 = 112.
		bannerHeight = (int)(.15625 * AppUtils.dpToPx(this, getResources().getConfiguration().smallestScreenWidthDp));

		// No banner URL means AdMob; otherwise the banner list is requested, and its listeners
		// fall back to AdMob on an error or an empty list.
		if ((url == null) || (url.equals(""))) {
			initAdMob();
		} else {
			loadBannerUrl();
		}
	}

	private void exitOrGoHome() {
		int playState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

		// A stream that is stopped or paused and not buffering just sends the app to the home
		// screen. Any playing or buffering stream asks first through the dialog.
		if (BASS.BASS_ACTIVE_STOPPED == playState || BASS.BASS_ACTIVE_PAUSED == playState) {
			if (!PlayFragment.isBuffering) {
				// Sends the app to the home screen without finishing the activity.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);
				return;
			}
		}
		showExitDialog();
	}

	/**
	 * The channel id "429" must match the one given to NotificationCompat.Builder in
	 * buildNotification. notificationManager has to be set before this runs, as onCreate does.
	 */
	private void createNotificationChannel() {
		// Notification channels exist only from Android O; earlier versions post without one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		String name = appConfig.getNameOnDevice();
		String description = appConfig.getSlogan();
		NotificationChannel channel = new NotificationChannel("429", name, NotificationManager.IMPORTANCE_LOW);
		channel.setDescription(description);
		notificationManager.createNotificationChannel(channel);
	}

	private void showExitDialog() {
		// No dialog is built for an activity that is already finishing.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.exit_dialog_msg);
			// OK logs the exit event and finishes the activity.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RadioTelveniaApplication.logEvent("APP_exit");
					finish();
				}
			});

			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// The neutral button logs the background event and goes to the home screen without
			// finishing the activity.
			builder.setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RadioTelveniaApplication.logEvent("APP_background");
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startActivity(startMain);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Classifies the configuration by which of three tab groups it has: any of the menu, planning,
	 * news, podcast or video podcast tabs counts as the menu group, while the chart and media tabs
	 * each count alone. All eight combinations map to a name, with "basic" only when none is
	 * present; for example, menu and media without chart gives "menu_3nd_media". With no
	 * configuration loaded it returns an empty string, which none of the is*Version methods match.
	 */
	public static String getAppVersionType() {
		String appVersion = "";

		RadioResult config = RadioTelveniaApplication.getRadioResult();

		if (config != null) {

			Boolean hasMenuTab = false;
			Boolean hasChartTab = false;
			Boolean hasMediaTab = false;

			if (config.getMenuTab() != null || config.getPlanningTab() != null || config.getNewsTab() != null || config.getPodcastTab() != null || config.getVideoPodcastTab() != null) {
				hasMenuTab = true;
			}

			if (config.getChartTab() != null) {
				hasChartTab = true;
			}

			if (config.getMediaTab() != null) {
				hasMediaTab = true;
			}

			Log.d(logTag, "getAppVersionType tabs: menuTab " + hasMenuTab + ", chartTab " + hasChartTab + ", mediaTab " + hasMediaTab);

			if (hasMenuTab && hasChartTab && hasMediaTab) {
				appVersion = "pro";
			} else if (hasMenuTab && hasChartTab && !hasMediaTab) {
				appVersion = "menu_3nd_chart";
			} else if (!hasMenuTab && hasChartTab && !hasMediaTab) {
				appVersion = "menu_chart";
			} else if (hasMenuTab && !hasChartTab && !hasMediaTab) {
				appVersion = "menu";
			} else if (!hasMenuTab && !hasChartTab && hasMediaTab) {
				appVersion = "media";
			} else if (hasMenuTab && !hasChartTab && hasMediaTab) {
				appVersion = "menu_3nd_media";
			} else if (!hasMenuTab && hasChartTab && hasMediaTab) {
				appVersion = "chart_3nd_media";
			} else {
				appVersion = "basic";
			}

			Log.d(logTag, "getAppVersionType " + appVersion);
		}

		return appVersion;
	}

	/**
	 * Null until the first onCreate sets it.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Maps a tab position to its icon. For the menu tab in layout type 0, each present source adds
	 * a bit (menu with URL 1, planning 2, news 4, podcast 8, video podcast 16). Exactly one source
	 * picks its own icon, while any mix, no source or a dashboard layout falls to the generic menu
	 * icon; for example, planning plus news gives 6 and the menu icon. A position that matches no
	 * tab throws.
	 */
	private int getTabIcon(int id) {
		if (id == menuTab) {
			int tabs = 0;

			if (appConfig.getCurrentTheme().layoutType == 0) {
				// A menu tab counts only when its URL is non-empty.
				if ((appConfig.getMenuTab() != null) &&
						(!RadioTelveniaApplication.getRadioResult().getMenuTab().url.equals(""))) {
					tabs++;
				}
				if (appConfig.getPlanningTab() != null) {
					tabs += 2;
				}
				if (appConfig.getNewsTab() != null) {
					tabs += 4;
				}
				if (appConfig.getPodcastTab() != null) {
					tabs += 8;
				}
				if (appConfig.getVideoPodcastTab() != null) {
					tabs += 16;
				}
			}

			switch (tabs) {
				case 16:    // stand alone video podcast tab
					return R.drawable.ic_ms_video_podcast;

				case 8:     // stand alone podcast tab
					return R.drawable.ic_ms_headphone;

				case 4:     // stand alone news
					return R.drawable.ic_ms_globe;

				case 2:    // singular planning tab
					return R.drawable.ic_ms_calendar;

				case 1:    // url tab present
					return R.drawable.ic_ms_timer;

				default:    // nothing case and generic menu tab
					return R.drawable.ic_ms_menu;
			}
		} else if (id == mediaTab) {
			return R.drawable.ic_photo_filter;
		} else if (id == playTab) {
			return R.drawable.ic_play_circle_outline_white_24dp;
		} else if (id == chartTab) {
			return R.drawable.ic_chart_24dp;
		} else if (id == accountTab) {
			// The account tab shows a user icon only with live audio and metadata enabled,
			// otherwise a settings icon; updateTitle uses the same test for its title.
			if (appConfig.hasAudioLive() && appConfig.hasAudioMetadataEnabled()) {
				return R.drawable.ic_account_circle_white_24dp;
			} else {
				return R.drawable.ic_settings_24dp;
			}
		}

		throw new IllegalArgumentException("No icon id for the given tab id");
	}

	@SuppressLint("SourceLockedOrientationActivity")
	private void initAdMob() {
		// hasBanners ignores its argument and reports whether banners are loaded. AdMob is
		// skipped whenever custom banners are present.
		if (hasBanners("initAdMob")) {
			return;
		}

		// Ads start only when the configuration has a Google ad unit id, which is what hasGoogleAdId checks
		// here.
		if (!hasGoogleAdId()) {
			return;
		}

		// Tablets are locked to portrait while ads show; onCreate already locks phones.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));

		adView = findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);

		// On phones the play screen logo is sized to the ad result: resizeLogoForBanner(0) when no
		// ad shows, resizeLogoDefault once one has loaded.
		adView.setAdListener(new AdListener() {
			                                 @Override
			                                 public void onAdFailedToLoad(int errorCode) {
				                                 super.onAdFailedToLoad(errorCode);
				                                 Log.d(logTag, "initAdMob onAdFailedToLoad " + errorCode);
				                                 adView.setVisibility(View.GONE);
				                                 adLoaded = false;
				                                 if (!isTablet()) {
					                                 PlayFragment fragment = (PlayFragment)getFragment(playTab);

					                                 if (fragment != null) {
						                                 fragment.resizeLogoForBanner(0);
					                                 }
				                                 }
			                                 }

			                                 @Override
			                                 public void onAdLoaded() {
				                                 super.onAdLoaded();
				                                 Log.d(logTag, "initAdMob onAdLoaded");
				                                 adView.setVisibility(View.VISIBLE);
				                                 adLoaded = true;
				                                 if (!isTablet()) {
					                                 PlayFragment fragment = (PlayFragment)getFragment(playTab);
					                                 if (fragment != null) {
						                                 fragment.resizeLogoDefault();
					                                 }
				                                 }
			                                 }
		                                 }
		);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		adView.loadAd(adRequest);
	}

	/**
	 * Parses the theme's color strings into the static color fields; Color.parseColor throws
	 * IllegalArgumentException on a string it cannot read. Must run before onCreate tints any
	 * view.
	 */
	private void applyColorTheme() {
		RadioTheme colors = appConfig.getCurrentTheme();

		toolbarBackgroundColor = Color.parseColor(colors.headerBackgroundColor);
		// The status bar uses the header color passed through AppUtils.darkenColor with factor
		// 0.8.
		statusBarColor = AppUtils.darkenColor(toolbarBackgroundColor, 0.8f);

		toolbarTextColor = Color.parseColor(colors.headerTextColor);
		accentColor = Color.parseColor(colors.listViewTextColor1);
		subtitleColor = Color.parseColor(colors.listViewTextColor2);
		navigationColor = Color.parseColor(colors.listViewTextColor3);

		tabBarColor = Color.parseColor(colors.bottomBarBackgroundColor);
		selectedTabColor = Color.parseColor(colors.bottomBarTintColor);

		playBarColor = Color.parseColor(colors.playerBackgroundColor);
		highlightColor = Color.parseColor(colors.playerTintColor);

		meterBackgroundColor = Color.parseColor(colors.meterBackgroundColor);
		meterForegroundColor = Color.parseColor(colors.meterColor);

		accentBaseColor = Color.parseColor(colors.segmentedControlColor);
		lightAccentColor = AppUtils.darkenColor(accentBaseColor, 1.5f);
		dimmedColor = Color.parseColor(colors.segmentedControlTextColor);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Compared in lower case, so any casing of "light" counts.
			setLightStatusBar(this, colors.statusBarStyle.toLowerCase().equals("light"));
		}

		iconBaseColor = Color.parseColor(colors.settingsTintColor);
		darkIconColor = AppUtils.darkenColor(iconBaseColor, 2f);

		// optionalColor is assigned only for a non-black social color; otherwise the static field
		// keeps its earlier value.
		if (!colors.socialMonoColor.equals("#000000")) {
			optionalColor = Color.parseColor(colors.socialMonoColor);
		}
	}

	private void initMediaSession() {
		if (mediaSession == null) {
			// Created once per process, with flags that route media buttons and transport controls
			// to MediaSessionCallback.
			mediaSession = new MediaSessionCompat(this, getPackageName());
			mediaSession.setCallback(new MediaSessionCallback());
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
					MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSession.setActive(true);
		}
	}

	/**
	 * Each check recomputes getAppVersionType, which reads the configuration and logs on every
	 * call.
	 */
	public static Boolean isBasicVersion() {
		return (getAppVersionType().equals("basic"));
	}

	public static Boolean isChart3ndMediaVersion() {
		return (getAppVersionType().equals("chart_3nd_media"));
	}

	public static Boolean isMenuChartVersion() {
		return (getAppVersionType().equals("menu_chart"));
	}

	/**
	 * Any layout type of 1 or more is treated as the dashboard layout.
	 */
	public static Boolean isDashboardLayout() {
		return (RadioTelveniaApplication.getRadioResult().getCurrentTheme().layoutType >= 1);
	}

	public static Boolean isMediaVersion() {
		return (getAppVersionType().equals("media"));
	}

	public static Boolean isMenu3ndChartVersion() {
		return (getAppVersionType().equals("menu_3nd_chart"));
	}

	public static Boolean isMenu3ndMediaVersion() {
		return (getAppVersionType().equals("menu_3nd_media"));
	}

	public static Boolean isMenuVersion() {
		return (getAppVersionType().equals("menu"));
	}

	private void slidePlayBarIn() {
		// In video mode the play bar is left as it is.
		if (PlayFragment.isVideoMode()) {
			return;
		}

		// On start the meter moves down by its own height and the bar becomes visible; once the
		// bar reaches its place the meter slides back. setListener replaces any listener that
		// hidePlayBar left on the bar's animator.
		playBar.animate().translationY(0).setListener(new AnimatorListenerAdapter() {

			                                              @Override
			                                              public void onAnimationEnd(Animator animation) {
				                                              meterView.animate().translationY(0);
			                                              }

			                                              @Override
			                                              public void onAnimationStart(Animator animation) {
				                                              super.onAnimationStart(animation);
				                                              meterView.animate().translationY(meterView.getHeight());
				                                              playBar.setVisibility(View.VISIBLE);

			                                              }
		                                              }
		);
	}

	/**
	 * Shows the volume slider in the play bar in place of the info row. A hide thread polls every
	 * 250 ms until 3000 ms pass with no change, then swaps the rows back on the UI thread. With
	 * toggle true, a press while the slider is visible hides it at once; with toggle false, a
	 * visible slider is left as it is.
	 */
	private void showVolumeBar(Boolean toggle) {
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);

		if (volumeLayout.getVisibility() != View.VISIBLE) {
			volumeLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			// Starting the window here keeps the slider up for at least 3 s even without a change.
			lastVolumeChangeTime = SystemClock.uptimeMillis();

			if (volumeHideScheduled) {
				return;
			}

			volumeHideScheduled = true;

			new Thread() {
				public void run() {
					try {
						// The loop re-reads lastVolumeChangeTime on each pass, so a change at 2.9
						// s keeps the slider up until 5.9 s.
						while (SystemClock.uptimeMillis() < lastVolumeChangeTime + 3000) {
							Thread.sleep(250);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								volumeLayout.setVisibility(View.GONE);
								infoLayout.setVisibility(View.VISIBLE);
							}
						});
						// Cleared after posting the hide, so the next showVolumeBar can start a
						// new thread.
						volumeHideScheduled = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (toggle) {
			volumeLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hidePlayBar() {
		// Moves the bar down by twice its height and marks it gone as the animation starts,
		// putting the meter back at rest. The volume slider is also swapped back to the info row.
		playBar.animate().translationY(playBar.getHeight() * 2).setListener(new AnimatorListenerAdapter() {
			                                                                    @Override
			                                                                    public void onAnimationStart(Animator animation) {
				                                                                    super.onAnimationStart(animation);
				                                                                    meterView.animate().translationY(0);
				                                                                    playBar.setVisibility(View.GONE);

			                                                                    }
		                                                                    }
		);

		volumeLayout.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * This method notifies the Android Auto service about changes of the displayed data
	 *
	 * @param title  The title used for the notification
	 * @param artist The artist used for the notification
	 * @param album  The album used for the notification
	 */
	private void sendAndroidAutoUpdate(String title, String artist, String album) {
		// Verify if the title was changed
		if (!title.equals(MyAndroidAutoMusicService.mediaTitle) ||
				!artist.equals(MyAndroidAutoMusicService.mediaSubtitle) ||
				!album.equals(MyAndroidAutoMusicService.mediaAlbum)) {
			// The service's static fields hold the last values sent, so a broadcast goes out only
			// when one of them changes.
			MyAndroidAutoMusicService.mediaTitle = title;
			MyAndroidAutoMusicService.mediaSubtitle = artist;
			MyAndroidAutoMusicService.mediaAlbum = album;
			// notify the metadata change
			Intent intent =
					new Intent(
							"AndroidAutoNotifyIntentFilter").setAction(
							"AndroidAutoIntentActionUpdateCover");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}

		// Verify if the state was changed
		int state;
		// Paused and stopped map to STATE_PAUSED; every other BASS state counts as playing.
		int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

		if (BASS.BASS_ACTIVE_PAUSED == streamState || BASS.BASS_ACTIVE_STOPPED == streamState) {
			state = PlaybackStateCompat.STATE_PAUSED;
		} else {
			state = PlaybackStateCompat.STATE_PLAYING;
		}

		// Send the state if it was changed
		if (state != MyAndroidAutoMusicService.carPlaybackState) {
			MyAndroidAutoMusicService.carPlaybackState = state;
			Intent intent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateState");
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
	}

	/**
	 * This method gathers the different bits of information to be displayed in the MediaSession
	 *
	 * @param title  The track title
	 * @param artist The artist name
	 * @param album  The album
	 * @param played Not used
	 * @param position The position passed to the playback state
	 * @param offset Not used
	 */
	private void updateMediaSession(String title,
	                                String artist,
	                                String album,
	                                long played,
	                                long position,
	                                long offset) {
		// Metadata is rebuilt only when one of the three strings differs from the cached copy; the
		// playback state below is checked on every call.
		if (!title.equals(currentTitle) ||
				!artist.equals(currentArtist) ||
				!album.equals(currentAlbum)) {
			currentTitle = title;
			currentArtist = artist;
			currentAlbum = album;

			MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder()
					.putString(MediaMetadata.METADATA_KEY_TITLE, title)
					.putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
					.putString(MediaMetadata.METADATA_KEY_ALBUM, album);

			// ART and DISPLAY_ICON use the station logo, while ALBUM_ART prefers the current cover
			// and falls back to that logo.
			if (PlayFragment.defaultLogo != null) {
				metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultLogo)
						.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultLogo);
			}

			if (PlayFragment.coverBitmap != null) {
				metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap);
			} else if (PlayFragment.defaultLogo != null) {
				metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultLogo);
			}

			mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metaDataBuilder.build()));
		}

		updatePlaybackState(position);
	}

	/**
	 * Sets the toolbar text for a tab position; a position that matches no tab leaves it empty.
	 * The play tab prefers the current station name over the configured device name.
	 */
	private void updateTitle(int pos) {
		String title = "";

		if (pos == menuTab) {
			if (isDashboardLayout()) {
				title = RadioTelveniaApplication.getRadioResult().getNameOnDevice();
			} else {
				title = getString(R.string.tab_menu_name);
			}
		} else if (pos == mediaTab) {
			title = getString(R.string.tab_media_name);
		} else if (pos == playTab) {
			if (PlayFragment.stationName != null && !PlayFragment.stationName.equals("")) {
				title = PlayFragment.stationName;
			} else {
				title = appConfig.getNameOnDevice();
			}
		} else if (pos == chartTab) {
			title = getString(R.string.tab_chart_name);
		} else if (pos == accountTab) {
			if (appConfig.hasAudioLive() && appConfig.hasAudioMetadataEnabled()) {
				title = getString(R.string.tab_user_name);
			} else {
				title = getString(R.string.tab2_name);
			}
		}

		titleView.setText(title);
	}

	private void createPagerAdapter() {
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
	}

	/**
	 * Tints the indeterminate drawable in place.
	 */
	public static void setSpinnerColor(ProgressBar spinner, int color) {
		spinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A "light" status bar style clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and any other style sets
	 * it; all other visibility flags are kept.
	 */
	private static final void setLightStatusBar(Activity activity, boolean status) {
		View decorView = activity.getWindow().getDecorView();
		int flags = decorView.getSystemUiVisibility();

		if (status) {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}

		activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * Lays out the tabs for the version type. In every layout the tabs present take consecutive
	 * positions from 0 and accountTab is last, which SectionsPagerAdapter.getCount relies on; for
	 * example, "media" gives media 0, play 1, account 2 and three pages. Any unmatched type,
	 * including the empty string from a missing configuration, gets the full five-tab layout.
	 */
	private void configureTabs() {
		// define the tab display depending on the saved configuration
		if (isBasicVersion()) {
			menuTab = -1;
			mediaTab = -1;
			playTab = 0;
			chartTab = -1;
			accountTab = 1;
		} else if (isMenuVersion()) {
			menuTab = 0;
			mediaTab = -1;
			playTab = 1;
			chartTab = -1;
			accountTab = 2;
		} else if (isMenuChartVersion()) {
			menuTab = -1;
			mediaTab = -1;
			playTab = 0;
			chartTab = 1;
			accountTab = 2;
		} else if (isMenu3ndChartVersion()) {
			menuTab = 0;
			mediaTab = -1;
			playTab = 1;
			chartTab = 2;
			accountTab = 3;
		} else if (isMediaVersion()) {
			menuTab = -1;
			mediaTab = 0;
			playTab = 1;
			chartTab = -1;
			accountTab = 2;
		} else if (isMenu3ndMediaVersion()) {
			menuTab = 0;
			mediaTab = 1;
			playTab = 2;
			chartTab = -1;
			accountTab = 3;
		} else if (isChart3ndMediaVersion()) {
			menuTab = -1;
			mediaTab = 0;
			playTab = 1;
			chartTab = 2;
			accountTab = 3;
		} else {
			menuTab = 0;
			mediaTab = 1;
			playTab = 2;
			chartTab = 3;
			accountTab = 4;
		}
	}

	private void setupTabs() {
		refreshTabs(0);
	}

	/**
	 * Reapplies every tab icon and tint for the selected position pos, hides the play bar when pos
	 * is the play tab or there is no live audio, sets the title, and attaches the tab listener
	 * once.
	 */
	private void refreshTabs(int pos) {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			// getTabIcon receives the tab index i, which is compared against the static tab
			// indices.
			tabLayout.getTabAt(i).setIcon(getTabIcon(i));

			// select the selected tab and deselect the others
			if (i == pos) {
				tabLayout.getTabAt(i).getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
			} else {
				tabLayout.getTabAt(i).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
			}
		}

		// show or hide the play bar depending on the active tab
		if (pos == playTab || !appConfig.hasAudioLive()) {
			playBar.setVisibility(View.GONE);
		}

		updateTitle(pos);

		// handle the click on the tab
		if (!tabListenerAttached) {
			tabListenerAttached = true;

			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				// Reselecting runs the same handler, so tapping the current tab also closes the
				// container and pops its wrapper back to the root.
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					onTabSelected(tab);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					try {
						tab.getIcon().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), PorterDuff.Mode.SRC_IN);
					} catch (NullPointerException npe) {
						Log.e(logTag, npe.toString());
					}
				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					int fragmentPoint;

					// Picking any tab closes the full-screen container.
					if (viewPager.getVisibility() == View.GONE) {
						viewPager.setVisibility(View.VISIBLE);
						fragmentContainer.setVisibility(View.GONE);
						backButton.setVisibility(View.GONE);
					}

					try {
						tab.getIcon().setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN);
					} catch (NullPointerException npe) {
						Log.e(logTag, npe.toString());
					}

					// The play tab has its own controls, so the play bar hides there and slides in
					// on every other tab.
					if (tab.getPosition() == playTab) {
						hidePlayBar();
					} else {
						slidePlayBarIn();
					}

					if (tab.getPosition() == menuTab || tab.getPosition() == mediaTab || tab.getPosition() == chartTab) {
						if (tab.getPosition() == menuTab) {
							fragmentPoint = R.id.menu_wrapper_anchor;
						} else if (tab.getPosition() == mediaTab) {
							fragmentPoint = R.id.media_wrapper_anchor;
						} else if (tab.getPosition() == chartTab) {
							fragmentPoint = R.id.chart_wrapper_anchor;
						} else {
							fragmentPoint = -1;
						}

						FragmentManager fm;

						fm = getCurrentFragment().getChildFragmentManager();

						int posInStack = fm.getBackStackEntryCount();
						Fragment fragment = fm.findFragmentById(fragmentPoint);

						if (fragment != null && !(fragment instanceof MenuFragment) &&
								!(fragment instanceof MediaFragment) &&
								!(fragment instanceof ChartCategoryFragment)) {

							// Pop all the way back to the wrapper fragment, the root of the inner stack.
							if (posInStack > 1) {
								// posInStack - 1 pops leave one entry, the wrapper's root; for
								// example, 3 entries give 2 pops. popBackStack is asynchronous, so
								// the pops run after this handler returns.
								for (int i = 1; i < posInStack; ++i) {
									fm.popBackStack();
								}
							}
						}
					}
					updateTitle(tab.getPosition());
				}
			});
		}
	}

	/**
	 * Maps the BASS stream state to PAUSED or PLAYING and sends a new playback state only when it
	 * differs from lastPlaybackState. setActions gets the larger action set for a podcast or for
	 * more than one live channel. PAUSED is sent with speed 0 and PLAYING with speed 1, both at
	 * the given position.
	 */
	private void updatePlaybackState(long position) {
		int stateType;
		int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

		if (BASS.BASS_ACTIVE_PAUSED == streamState || BASS.BASS_ACTIVE_STOPPED == streamState) {
			stateType = PlaybackStateCompat.STATE_PAUSED;
		} else {
			stateType = PlaybackStateCompat.STATE_PLAYING;
		}

		if (stateType != lastPlaybackState) {
			lastPlaybackState = stateType;

			PlaybackState.Builder builder = new PlaybackState.Builder();
			builder.setActions(PlayFragment.isPodcast() || RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().size() > 1 ? 54 : 6);

			if (android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED == stateType) {
				builder.setState(PlaybackStateCompat.STATE_PAUSED, position, 0);
				Log.d(logTag, "mediasession STATE_PAUSED");
			} else {
				builder.setState(PlaybackStateCompat.STATE_PLAYING, position, 1);
				Log.d(logTag, "mediasession STATE_PLAYING");
			}

			mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(builder.build()));
		}
	}

	/**
	 * Handles media buttons and transport controls. Each action is posted to the main looper so
	 * the fragment methods run on the UI thread. Previous and next are dropped while the fragment
	 * reports an episode or channel switch in progress.
	 */
	private final class MediaSessionCallback extends MediaSessionCompat.Callback {
		@Override
		public void onSkipToPrevious() {
			// play previous
			PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragment(playTab);

			if (playFragment != null) {
				// Podcasts rewind or go back an episode; live radio steps one channel back.
				if (PlayFragment.isPodcast() && !playFragment.episodeSwitching) {
					final PlayFragment fragment = playFragment;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fragment.rewindOrPrevious();
						}
					});
				} else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchLocked) {
					final PlayFragment fragment = playFragment;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fragment.switchChannel(-1);
						}
					});
				}
			}
		}

		@Override
		public void onSkipToQueueItem(long pos) {
		}

		@Override
		public void onStop() {
			Log.d(logTag, "onStop");
		}

		@Override
		public void onCustomAction(String mediaId, Bundle extras) {
		}

		@Override
		public void onPause() {
			// pause
			int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
			// Pause acts while the stream is active, or when the isBuffering flag is set, even though
			// BASS reports stopped or paused.
			if ((state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
				final PlayFragment fragment = (PlayFragment)getFragment(playTab);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						fragment.playPause(true);
					}
				});
			}
		}

		@Override
		public void onPlay() {
			// play
			int state = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
			// Play acts only when the stream is not active and the isBuffering flag is clear. This is
			// the exact complement of the pause condition, so at most one of the two handlers
			// fires for a given state.
			if ((state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering) {
				final PlayFragment fragment = (PlayFragment)getFragment(playTab);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						fragment.playPause(true);
					}
				});
			}
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			Log.d(logTag, "onPlayFromMediaId " + mediaId);
			// mediaId is read as a decimal index into the live channel list; for example, "2"
			// selects the third channel.
			PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragment(playTab);
			if (playFragment != null) {
				playFragment.selectChannel(RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().get(Integer.valueOf(mediaId)));
			}
		}

		@Override
		public void onSeekTo(long position) {
		}

		/**
		 * Mirrors onSkipToPrevious: the next episode for podcasts, one channel forward for live
		 * radio.
		 */
		@Override
		public void onSkipToNext() {
			// play next
			PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragment(playTab);
			if (playFragment != null) {
				if (PlayFragment.isPodcast() && !playFragment.episodeSwitching) {
					final PlayFragment fragment = playFragment;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fragment.skipEpisode(1);
						}
					});
				} else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchLocked) {
					final PlayFragment fragment = playFragment;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fragment.switchChannel(1);
						}
					});
				}
			}
		}
	}

	/**
	 * Fallback page for a pager position that matches no tab; it shows position + 1 as its section
	 * number.
	 */
	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
			TextView textView = rootView.findViewById(R.id.section_label);

			if (getArguments() != null) {
				textView.setText(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)));
			}
			return rootView;
		}
	}

	/**
	 * Builds one fragment per tab position and tracks the primary page for getCurrentFragment,
	 * which stays null until the pager first sets one.
	 */
	class SectionsPagerAdapter extends FragmentPagerAdapter {
		private Fragment currentFragment;

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// accountTab is the last position in every layout, so this gives the page count.
			return accountTab + 1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged, called from rebuildPages, re-instantiate
			// every page instead of keeping it in place.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Tabs show only icons, set in refreshTabs; setupWithViewPager takes these empty
			// titles.
			return "";
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (getCurrentFragment() != object) {
				currentFragment = ((Fragment)object);
			}
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == menuTab) {
				return MenuWrapperFragment.newInstance();
			} else if (position == mediaTab) {
				return MediaWrapperFragment.newInstance();
			} else if (position == playTab) {
				return PlayFragment.newInstance();
			} else if (position == chartTab) {
				return ChartWrapperFragment.newInstance();
			} else if (position == accountTab) {
				return UserFragment.newInstance();
			} else {
				return PlaceholderFragment.newInstance(position + 1);
			}
		}

		Fragment getCurrentFragment() {
			return currentFragment;
		}
	}

	@Override
	public Boolean isTablet() {
		Log.d(logTag, "isTablet " + getResources().getBoolean(R.bool.isTablet));
		return getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public void showFragment(Fragment fragment) {
		replaceFragment(fragment, false);
	}

	@Override
	public void openUrl(String url) {
		// Ignores null, the literal text "null" and empty strings. PlayVideoActivity is told it
		// was not playing before the viewer opens.
		if ((url != null) && (!url.equals("null")) && (!url.equals(""))) {
			PlayVideoActivity.setWasPlaying(false);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	public void logFacebookEvent(String eventName) {
		// Logs only when the Facebook login scheme resource is non-empty; event names get the
		// "Android - " prefix.
		if (!getString(R.string.fb_login_protocol_scheme).equals("")) {
			AppEventsLogger logger = AppEventsLogger.newLogger(this, getString(R.string.facebook_app_id));
			logger.logEvent("Android - " + eventName);
			Log.d(logTag, "fbLogAppEvent " + eventName);
		}
	}

	public Fragment getCurrentFragment() {
		return ((SectionsPagerAdapter)pagerAdapter).getCurrentFragment();
	}

	@Override
	public Boolean hasBanners(String caller) {
		return (banners != null && !banners.isEmpty());
	}

	/**
	 * Shows a fragment over the pager. When the container is hidden, a fragment left in it is
	 * removed and the container takes the pager's place; when it is already visible, a fragment of
	 * the same class as the one shown is ignored. The tag is the simple class name, and only
	 * addToBackStack true lets goBack pop back to the previous fragment.
	 */
	@Override
	public void replaceFragment(Fragment fragment, Boolean addToBackStack) {
		final String tag;

		FragmentManager manager = getSupportFragmentManager();
		Fragment existing = manager.findFragmentById(R.id.main_anchor_point);

		if (fragmentContainer.getVisibility() != View.VISIBLE) {
			if (existing != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(existing);
				transaction.commit();
			}

			viewPager.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
		} else {
			if (existing != null && existing.getClass().equals(fragment.getClass())) {
				return;
			}
		}

		backButton.setVisibility(View.VISIBLE);

		tag = fragment.getClass().getSimpleName();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
		transaction.replace(R.id.main_anchor_point,
				fragment,
				tag
		);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();

		// The play bar slides in over the container; goBack hides it again if the pager comes back
		// on the play tab.
		slidePlayBarIn();
	}

	@Override
	public Fragment getFragment(int tabPosition) {
		// The tag is built from the id number R.id.pager and the tab position, in the
		// "android:switcher:<id>:<position>" form that FragmentPagerAdapter uses. The number must
		// equal the id the adapter saw for the pager, or every lookup returns null.
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tabPosition);
	}

	@Override
	public Boolean isMeterEnabled() {
		// Falls back to meterDefault when the key is unset.
		return preferences.getBoolean(getString(R.string.sp_key_settings_meter), meterDefault);
	}

	@Override
	public void startMeter() {
		// Starts a thread that waits 100 ms, then runs one metering loop under levelLock. A second
		// call while a loop runs finds the lock taken, and its thread ends without metering.
		// stopMeter, called from onPause, ends the loop.
		if (!isMeterEnabled()) {
			return;
		}

		//This meter will tick while listening to the radio
		meterStopRequested = false;

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.e(logTag, e.toString());
				}
				//Once the player is in state PLAYING
				if (levelLock.tryLock()) {
					try {
						// This waits up to 20 × 250 ms = 5 s for the channel to report playing.
						// After that it meters anyway.
						for (int numTries = 0; numTries < 20; numTries++) { 
							if (BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING) {
								break;	
							} else {
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									Log.e(logTag, e.toString());
								}
							}
						}

						// The handle is read once here; the loop then meters this handle until it
						// stops playing or a stop is requested.
						int chan = PlayFragment.getStreamHandle();
						final ProgressBar mleft = findViewById(R.id.db_level_progress_bar_left);
						final ProgressBar mright = findViewById(R.id.db_level_progress_bar_right);
						leftMeter = mleft;
						rightMeter = mright;
						// 1000 steps, so a BASS level in 0..1 scales to progress; for example,
						// 0.42 becomes 420.
						mleft.setMax(1000);
						mright.setMax(1000);
						double c = 0;
						do {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Log.e(logTag, e.toString());
							}

							float[] level = new float[2];

							// Reads the left and right levels over a 0.02 s window into level[0]
							// and level[1].
							BASS.BASS_ChannelGetLevelEx(chan, level, 0.02f, BASS.BASS_LEVEL_STEREO);

							final int left = (int)(level[0] * 1000);            //left
							final int right = (int)(level[1] * 1000);        //right

							mleft.setProgress(left);
							mright.setProgress(right);

							c = c + 1;
							// the stop conditions are only checked every fifth tick
							if (c % 5 == 0 && (BASS.BASS_ChannelIsActive(chan) != BASS.BASS_ACTIVE_PLAYING || meterStopRequested)) {
								break;
							}
						} while (true);
						// The bars are reset to empty once metering ends.
						mleft.setProgress(0);
						mright.setProgress(0);
					} finally {
						levelLock.unlock();
					}
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	@Override
	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	/**
	 * The JSON result goes to bannerListener and an error to bannerErrorListener.
	 */
	private void loadBannerUrl() {
		String getUrl = RadioTelveniaApplication.getRadioResult().getBannersUrl();

		if ((getUrl != null) && (!getUrl.equals(""))) {
			Log.d(logTag, "GetUrl " + getUrl);
			RadioTelveniaApplication.requestJson(getUrl, bannerListener, bannerErrorListener);
		}
	}

	/**
	 * Rebuilds all pages, then reapplies tab icons, tints and title for the current page.
	 */
	@Override
	public void rebuildPages() {
		Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();

		refreshTabs(viewPager.getCurrentItem());
	}

	/**
	 * Picks the volume icon from currentVolume on the main looper: 0 or less shows the muted icon,
	 * maxVolume or more the full icon, anything between the middle one. The play screen's button
	 * gets the same icon when it is in the view tree, and the notification is rebuilt so its
	 * volume action follows.
	 */
	public void updateVolumeIcons() {
		Runnable runnable = new Runnable() {
			public void run() {
				if (currentVolume <= 0) {
					Log.d(logTag, "sCurVolume 4 " + currentVolume);
					volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
				} else if (currentVolume >= maxVolume) {

					volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
				} else {

					volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
				}

				AppCompatImageButton playerButton = findViewById(R.id.play_volume_button);

				if (playerButton != null) {
					if (currentVolume <= 0) {

						playerButton.setImageResource(R.drawable.ic_volume_0_24dp);
					} else if (currentVolume >= maxVolume) {
						playerButton.setImageResource(R.drawable.ic_volume_3_24dp);
					} else {
						playerButton.setImageResource(R.drawable.ic_volume_1_24dp);
					}
				}
				updatePlayerNotification();
			}
		};

		Handler mainHandler = new Handler(this.getMainLooper());
		mainHandler.post(runnable);
	}

	private Response.Listener<JSONObject> bannerListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			Log.d(logTag, "Get Response " + response.toString());

			try {

				// The list is cleared before parsing, so a parse error leaves it empty and
				// hasBanners false, which lets initAdMob go ahead.
				banners.clear();
				banners.addAll(RadioBanner.parseBanners(response));

				if (banners != null && !banners.isEmpty()) {
					startBannerTurnover();
				} else {
					initAdMob();
				}

			} catch (JSONException e) {
				initAdMob();
				Log.e(logTag, e.toString());
			}
		}
	};

	private Response.ErrorListener bannerErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Any request error falls back to AdMob.
			try {
				Log.d(logTag, getString(R.string.connection_error_msg) + error.toString());
				initAdMob();
			} catch (NullPointerException npe) {
				Log.e(logTag, npe.toString());
			}
		}
	};

	/**
	 * Builds the player notification from PlayFragment's static song, station and cover state. The
	 * content title is the artist or station name and the content text the song title or the
	 * default title; the cover bitmap is preferred over the default logo.
	 */
	@Override
	public Notification buildNotification() {
		// open the player activity
		Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
		// Every service PendingIntent below uses request code 0. They stay distinct only because
		// their actions differ, since PendingIntent matching compares actions.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// add favorite
		Intent favoriteIntent = new Intent(this, NotificationIntentService.class);
		favoriteIntent.setAction("com.telvenia.radiocafe.favorite");
		favoriteIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
		PendingIntent pendingFavoriteIntent = PendingIntent.getService(this, 0, favoriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// play / pause
		Intent playIntent = new Intent(this, NotificationIntentService.class);
		playIntent.setAction("com.telvenia.radiocafe.play");
		playIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
		PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

		// silence / volume up
		Intent volumeIntent = new Intent(this, NotificationIntentService.class);
		volumeIntent.setAction("com.telvenia.radiocafe.volume");
		volumeIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
		PendingIntent pendingVolumeIntent = PendingIntent.getService(this, 0, volumeIntent, 0);

		Intent prevIntent = new Intent(this, NotificationIntentService.class);
		prevIntent.setAction("com.telvenia.radiocafe.prev");
		prevIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
		PendingIntent pendingPrevIntent = PendingIntent.getService(this, 0, prevIntent, 0);

		Intent nextIntent = new Intent(this, NotificationIntentService.class);
		nextIntent.setAction("com.telvenia.radiocafe.next");
		nextIntent.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
		PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

		int favoriteIcon;
		int playIcon;
		int volumeIcon;
		String favoriteDesc;
		String playDesc;
		String volumeDesc;

		Song song = PlayFragment.currentSong;

		if ((song != null) && song.isFavorite()) {
			favoriteIcon = R.drawable.ic_ms_heart_filled;
			favoriteDesc = "REMOVE";
		} else {
			favoriteIcon = R.drawable.ic_ms_heart;
			favoriteDesc = "ADD";
		}

		int streamState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

		if (BASS.BASS_ACTIVE_PAUSED == streamState || BASS.BASS_ACTIVE_STOPPED == streamState) {
			playIcon = R.drawable.ic_if_notification_play;
			playDesc = "PLAY";
		} else {
			playIcon = R.drawable.ic_if_notification_pause;
			playDesc = "STOP";
		}

		// Only an exact 0 shows the muted icon and offers volume up.
		if (currentVolume == 0) {
			volumeIcon = R.drawable.ic_volume_0_24dp;
			volumeDesc = "VOLUME UP";
		} else {
			volumeIcon = R.drawable.ic_volume_3_24dp;
			volumeDesc = "SILENCE";
		}

		String title;
		String info;

		if (song != null) {
			info = song.artist;
		} else {
			info = PlayFragment.stationName;
		}

		if (song != null) {
			title = song.title;
		} else {
			title = PlayFragment.defaultSongTitle;
		}

		Bitmap logo;
		if (PlayFragment.coverBitmap != null) {
			logo = PlayFragment.coverBitmap;
		} else {
			logo = PlayFragment.defaultLogo;
		}

		// apply flags
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "429");
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setSmallIcon(R.drawable.ic_music_note_white_24dp);
		builder.setColor(toolbarBackgroundColor);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(info);
		builder.setContentText(title);
		builder.setLargeIcon(logo);

		// Index of the play action in the compact view. Favorite adds 1 when present and prev/next
		// adds 1 more, so the index always points at play. For example, with favorite and several
		// channels the actions are favorite, prev, play, next, volume, and the index is 2.
		int numActionsInCompat = 0;

		// Favorite is offered only when no podcast is set and metadata is enabled.
		if ((RadioTelveniaApplication.currentPodcast == null) && RadioTelveniaApplication.getRadioResult().hasAudioMetadataEnabled()) {
			builder.addAction(favoriteIcon, favoriteDesc, pendingFavoriteIntent);
			numActionsInCompat++;
		}

		// Previous and next appear only with several live channels, or when currentPodcast is set. The
		// play action is always present.
		if ((RadioTelveniaApplication.currentPodcast == null) &&
				(RadioTelveniaApplication.getRadioResult().getAudioLiveChannels().size() <= 1)) {
			builder.addAction(playIcon, playDesc, pendingPlayIntent);
		} else {
			builder.addAction(R.drawable.ic_skip_previous_32dp, "PREV", pendingPrevIntent);
			builder.addAction(playIcon, playDesc, pendingPlayIntent);
			builder.addAction(R.drawable.ic_skip_next_32dp, "NEXT", pendingNextIntent);
			numActionsInCompat++;
		}

		// The volume action is left out while a podcast is set.
		if (RadioTelveniaApplication.currentPodcast == null) {
			builder.addAction(volumeIcon, volumeDesc, pendingVolumeIntent);
		}

		// From Android R the media style is set without a session token; from M up to Q the
		// session token is attached; below M no media style is applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setShowActionsInCompactView(numActionsInCompat);
			builder.setStyle(style);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setShowActionsInCompactView(numActionsInCompat);
			style.setMediaSession(mediaSession.getSessionToken());
			builder.setStyle(style);
		}

		Notification notification = builder.build();
		// Clears the default sound, vibration and lights.
		notification.defaults = 0;

		return notification;
	}

	/**
	 * Only sets the flag; the meter loop sees it at its next fifth-tick check, within about 500
	 * ms.
	 */
	@Override
	public void stopMeter() {
		meterStopRequested = true;
	}

	/**
	 * Rotates custom banners on a background thread under bannerLock, so a second call while one
	 * runs does nothing. Each banner stays for its own timer in seconds, or refreshInterval when
	 * its timer is 0; for example, timers 0 and 10 with a 30 s interval show the first for 30 s
	 * and the second for 10 s, then repeat. A single banner is loaded once and the thread ends.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	public void startBannerTurnover() {

		if (!hasBanners("startBannerTurnover")) {
			return;
		}

		// lock the screen in portrait
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		final AppCompatImageView iv = findViewById(R.id.banner_imageview);

		// add click listener on the banner
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(bannerLink);
			}
		});

		// Uses the height computed in setupBanner.
		iv.getLayoutParams().height = bannerHeight;

		final Target target = new Target() {
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
			}

			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// The click link switches only here, after the image loads; if a load fails, the
				// previous image and link stay.
				iv.setImageBitmap(bitmap);
				bannerLink = pendingBannerLink;
			}
		};

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				iv.setVisibility(View.VISIBLE);
				if (!isTablet()) {
					PlayFragment fragment = (PlayFragment)getFragment(playTab);
					if (fragment != null) {
						fragment.resizeLogoDefault();
					}
				}
			}
		});

		final Integer refreshInterval = RadioTelveniaApplication.getRadioResult().getRefreshInterval();

		Runnable rn = new Runnable() {
			public void run() {
				if (bannerLock.tryLock()) {
					try {
						turnover:
						do {
							for (int i = 0; i < banners.size(); i++) {
								final int current = i;

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// store the next banner link
										pendingBannerLink = banners.get(current).link;

										Picasso.with(MainActivity.this)
											.load(banners.get(current).imageUrl)
											.into(target);
									}
								});

								try {
									int interval;

									if (banners.get(i).timer == 0) {
										interval = refreshInterval;
									} else {
										interval = banners.get(i).timer;
									}

									// Timers are in seconds, so they are converted to
									// milliseconds.
									Thread.sleep(interval * 1000);

								} catch (InterruptedException e) {
									Log.e(logTag, e.toString());
								}

								// a single banner is shown once and not rotated
								if (banners.size() <= 1) {
									break turnover;
								}
							}
						}
						while (true);
					} finally {
						bannerLock.unlock();
					}
				}
			}
		};

		Thread thread = new Thread(rn);
		thread.start();
	}

	@Override
	public Boolean isAutoplayEnabled() {
		return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), autoPlayDefault);
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Must come before createPagerAdapter, whose page count and getItem use the tab indices.
		// It runs before the null check below, so a missing configuration yields the five-tab
		// layout before finish.
		configureTabs();

		// Phones are held in portrait; tablets are locked only when ads or banners show.
		if (!isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		instance = this;
		appContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		appConfig = RadioTelveniaApplication.getRadioResult();

		// Without a configuration the activity finishes at once, before any view is set up.
		if (appConfig == null) {
			finish();
			return;
		}

		initMediaSession();

		// Assigned before createNotificationChannel, which uses it.
		notificationManager = NotificationManagerCompat.from(this);
		createNotificationChannel();

		applyColorTheme();

		// used for push notifications
		new MyOneSignal(this).init();

		// apply the background image
		LinearLayout container = findViewById(R.id.container);
		Bitmap bitmap = appConfig.getRadioBgBitmap();

		if (bitmap != null) {
			container.setBackground(new BitmapDrawable(getResources(), bitmap));
		}

		// status bar color
		Window w = getWindow();
		// Lets the window draw the status bar background so setStatusBarColor takes effect.
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(statusBarColor);

		// toolbar text color
		toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(toolbarBackgroundColor);
		toolbar.setTitleTextColor(MainActivity.toolbarTextColor);
		toolbar.setSubtitleTextColor(MainActivity.toolbarTextColor);
		titleView = findViewById(R.id.main_textview_title);

		titleView.setTextColor(toolbarTextColor);

		fragmentContainer = findViewById(R.id.main_anchor_point);

		// add back button to pop the back stack
		backButton = findViewById(R.id.back_imagebutton);
		backButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// add mail button
		mailButton = findViewById(R.id.mail_imagebutton);
		mailButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFragment(ContactFragment.newInstance());
			}
		});

		// add the info button
		infoButton = findViewById(R.id.info_imagebutton);
		toolbarLogo = findViewById(R.id.toolbar_logo);

		// With infoWithLogo set to 1, the toolbar logo replaces the info button and opens the same
		// InfoFragment.
		if (RadioTelveniaApplication.getRadioResult().getCurrentTheme().infoWithLogo == 1) {
			toolbarLogo.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap());
			toolbarLogo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(InfoFragment.newInstance());
				}
			});
			toolbarLogo.setVisibility(View.VISIBLE);
			infoButton.setVisibility(View.GONE);
		} else {
			infoButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(InfoFragment.newInstance());
				}
			});
		}

		// add the frequency button
		final RadioView frequenciesTab = RadioTelveniaApplication.getRadioResult().getFrequenciesTab();

		freqButton = findViewById(R.id.freq_imagebutton);
		freqButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		// The button is hidden when there is no frequencies tab, so this listener only runs with a
		// non-null one. HTML content opens in a WebFragment, anything else in FrequenciesFragment.
		freqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (frequenciesTab.content.equals("HTML")) {
					showFragment(WebFragment.newInstance(frequenciesTab.url, frequenciesTab.viewTitle));
				} else {
					showFragment(FrequenciesFragment.newInstance());
				}
			}
		});

		freqButton.setVisibility((frequenciesTab != null) ? View.VISIBLE : View.GONE);

		playBar = findViewById(R.id.play_bar_view);
		playBar.setBackgroundColor(playBarColor);

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeLayout = findViewById(R.id.playbar_volume_layout);
		infoLayout = findViewById(R.id.playbar_info_layout);
		volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Writes the stream volume with no flags, so no system volume panel shows, and
				// moves the slider's hide time forward.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				currentVolume = progress;
				lastVolumeChangeTime = SystemClock.uptimeMillis();
				updateVolumeIcons();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		volumeButton = findViewById(R.id.playbar_volume_button);
		updateVolumeIcons();

		volumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeBar(true);
			}
		});

		meterView = findViewById(R.id.main_meter_view);
		meterView.setBackgroundColor(meterBackgroundColor);

		leftMeter = findViewById(R.id.db_level_progress_bar_left);
		AppUtils.setProgressBarColors(leftMeter, meterForegroundColor, meterBackgroundColor);

		rightMeter = findViewById(R.id.db_level_progress_bar_right);
		AppUtils.setProgressBarColors(rightMeter, meterForegroundColor, meterBackgroundColor);

		createPagerAdapter();

		// find the view pager that will allow the user to swipe between fragments
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// Keeps every page alive off screen; with getCount pages, that limit is count - 1.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

		// give the tabLayout the ViewPager
		tabLayout = findViewById(R.id.tbl);
		tabLayout.setBackgroundColor(tabBarColor);
		// Creates one tab per adapter page; the icons are set afterwards by setupTabs.
		tabLayout.setupWithViewPager(viewPager);

		setupTabs();

		// This must follow configureTabs, because menuTab may be -1. The default tab is menu only
		// when layoutType is 1 or more and the menu tab exists.
		defaultTab = isDashboardLayout() && menuTab != -1 ? menuTab : playTab;
		selectTab(defaultTab);

		setupBanner();
	}

	/**
	 * Enables drag handling on the favorites fragment found by its tag.
	 */
	public void onFavoriteRecordLongClick(View v) {
		FavoritesFragment fragment = (FavoritesFragment)getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
		fragment.setTouchHelperEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys step the music stream by one and route the level through the seek bar of the
		// screen in view: the play tab's own seek bar, or the play bar's slider on other tabs.
		// This lookup is null when the play screen's seek bar is not in the view tree.
		AppCompatSeekBar seekbar = findViewById(R.id.play_volume_seek_bar);
		int curVolume;
		Fragment player;

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
				// The new level may go past the range. The seek bar clamps it to 0..max, and its
				// listener writes the value back to the stream and currentVolume when the progress
				// changes.
				curVolume += 1;
				currentVolume = curVolume;

				if (tabLayout.getSelectedTabPosition() == playTab) {
					if (seekbar != null) {
						seekbar.setProgress(curVolume);
						player = getCurrentFragment();
						if (player instanceof PlayFragment) {
							((PlayFragment)player).showVolumeBar(false);
						}
					}
				} else {
					volumeSeekBar.setProgress(curVolume);
					showVolumeBar(false);
				}
				((PlayFragment)getFragment(playTab)).refreshVideoVolumeIcon();
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
				// Kept at 0 or above: at 0 the progress does not change, so the listener would not
				// correct currentVolume.
				curVolume = Math.max(curVolume - 1, 0);
				currentVolume = curVolume;

				if (tabLayout.getSelectedTabPosition() == playTab) {
					if (seekbar != null) {
						seekbar.setProgress(curVolume);
						player = getCurrentFragment();
						if (player instanceof PlayFragment) {
							((PlayFragment)player).showVolumeBar(false);
						}
					}
				} else {
					volumeSeekBar.setProgress(curVolume);
					showVolumeBar(false);
				}
				((PlayFragment)getFragment(playTab)).refreshVideoVolumeIcon();
				return true;

			case KeyEvent.KEYCODE_BACK:
				goBack();
				break;
		}
		// The volume keys are taken above, so the system does not step the volume again. Calling
		// super lets the system handle the other keys, including back.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent) {
		return false;
	}

	/**
	 * Returning false without calling super skips Activity's default key-up handling, where a
	 * tracked back press would reach onBackPressed; back is handled in onKeyDown through goBack.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the meter while the activity is not in front; onResume starts it again.
		inBackground = true;
		stopMeter();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Log.d(logTag, "onPostCreate");
		logFacebookEvent("startup completed");
		RadioTelveniaApplication.logEvent("APP_start");

		if (MyAndroidAutoMusicService.isCarMode(this)) {
			logFacebookEvent("android auto startup");
			RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
			Log.d(logTag, "IsCarUiMode 5");
			// In car mode the task goes to the background right after startup.
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onResume() {
		try {
			inBackground = false;
			// An IllegalArgumentException from resuming or from startMeter is logged instead of
			// crashing the activity.
			super.onResume();
			startMeter();
		} catch (IllegalArgumentException iae) {
			Log.e(logTag, iae.toString());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clearing the bundle after super drops the fragment state it wrote, so a recreated
		// activity rebuilds its pages from scratch.
		outState.clear();
	}

	@Override
	public void updatePlayerNotification() {
		// Only with live audio outside video mode: posts the notification under id 429, then sends
		// the same artist, track and station to Android Auto in car mode or to the Bluetooth media
		// session otherwise.
		if (appConfig.hasAudioLive() && !PlayFragment.isVideoMode()) {
			Notification notification = buildNotification();
			notificationManager.notify(Integer.valueOf("429"), notification);

			String artist;
			String track;
			String album;

			Song song = PlayFragment.currentSong;

			if (song != null) {
				artist = song.artist;
			} else {
				artist = PlayFragment.stationName;
			}

			if (song != null) {
				track = song.title;
			} else {
				track = PlayFragment.defaultSongTitle;
			}

			// The album is the station name, or the device name when the station name is empty.
			if (!PlayFragment.stationName.equals("")) {
				album = PlayFragment.stationName;
			} else {
				album = RadioTelveniaApplication.getRadioResult().getNameOnDevice();
			}

			// update mediastyle service
			if (MyAndroidAutoMusicService.isCarMode(this)) {
				Log.d(logTag, "IsCarUiMode 6a true");
				sendAndroidAutoUpdate(track, artist, album);
			} else {
				Log.d(logTag, "IsCarUiMode 6b false");
				sendBluetoothMetadata(artist, track, album);
			}
		}
	}

	@Override
	public void refreshFavorites() {
		FavoritesFragment fragment = (FavoritesFragment)getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
		if (fragment != null) {
			fragment.refreshFavorites();
		}
	}

	@Override
	public void selectTab(final int tabIndex) {
		// Posted to the main looper, so the tab changes on a later main-loop pass, after the
		// caller returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				viewPager.setCurrentItem(tabIndex);
			}
		});
	}

	@Override
	public Boolean hasGoogleAdId() {
		// Only tests that an ad id is present, not its value.
		return (RadioTelveniaApplication.getRadioResult().getGoogleAdId() != null);
	}

	@Override
	public void openTrack(Song song, Boolean fromLog) {
		// A song with success null or true opens its details; songs whose artist is "Podcast" are
		// skipped.
		if (song.success == null || song.success) {
			if (!song.artist.equals("Podcast")) {
				showFragment(SongDetailsFragment.newInstance(song, fromLog));
			}
		}
	}

	@Override
	public Boolean isInBackground() {
		return inBackground;
	}

	@Override
	public ViewPager getViewPager() {
		return viewPager;
	}
}
