/*
 * Keeps process-wide state for the app and loads the radio config at startup. onCreate takes a
 * Wi-Fi lock, installs a persistent cookie handler, starts a Volley queue backed by a 1 MB disk
 * cache and loads favourite songs from shared preferences. After a 500 ms delay it reads the saved
 * config from a private file, then fetches a fresh one. A fetched config passes through
 * applyRadioResult, which may start wasKey polling and stores the config in the file and a static
 * field. The splash screen then opens the main screen, or shows a retry dialog on failure. The
 * static getters and request helpers rely on onCreate having run first, and destroying
 * MainActivity ends the whole process.
 */
package com.telvenia.radioxdevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;
import com.telvenia.radioxdevel.utils.UrlBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {
    private static final String TAG = RadioTelveniaApplication.class.getSimpleName();

    /**
     * Created in createRequestQueue. onLowMemory clears it directly, while onTrimMemory catches a
     * NullPointerException if it is still unset.
     */
    private static Cache cache;
    /**
     * Set once in onCreate. requestJson and requestText dereference it, so they must not run
     * before onCreate.
     */
    private static RequestQueue requestQueue;
    private static Context appContext;
    /**
     * Loaded from the saved file by the delayed task in onCreate and replaced by storeRadioResult.
     * It is null while no file exists or after a failed parse.
     */
    private static RadioResult lastRadioResult;
    /**
     * In-memory copy of the favourites JSON in shared preferences, kept in step by
     * setFavoriteSongs.
     */
    private static ArrayList<Song> favoriteSongs;
    private static FirebaseAnalytics analytics;

    /**
     * The polling loop never leaves while(true) on its own, so the first thread keeps this lock
     * and every later polling thread finds it taken.
     */
    static Lock lock = new ReentrantLock();
    /**
     * Replaced by the message of each wasKey response whose success flag is true. A failed or
     * unsuccessful response leaves the previous value in place.
     */
    public static String wasKey = "";
    public static Podcast currentPodcast;

    /**
     * Created and acquired in onCreate, and released when MainActivity is destroyed.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Starts a thread that refreshes the wasKey, then sleeps 10 minutes, forever. An interrupt is
     * only logged and the loop continues.
     */
    public static void startPolling(final Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // only one polling thread runs at a time
                if (lock.tryLock()) {
                    try {
                        while (true) {
                            refreshWasKey();

                            try {
                                Thread.sleep(600000L); // 10 minutes
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }

                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        };

        // A new thread is started on every call, even while another holds the lock. The extra
        // thread simply returns.
        new Thread(r).start();

        // With autoplay on, the calling thread also pauses 500 ms. Because applyRadioResult calls
        // this from the response listener, that pause happens inside the listener.
        if (isAutoplayEnabled(context)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Requests the config for the fixed id "429", the same id used in the saved file name. A
     * parsed config is applied and the main screen opened. A parse failure clears the stored
     * config and shows the retry dialog. A network error only shows the dialog, so the config
     * loaded from file stays in place.
     */
    public static void fetchRadioResult(final Context context) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, "Get Response " + jsonObject.toString());
                Log.d(TAG, "sRadioResult 3");

                try {
                    Log.d(TAG, "sRadioResult 4");
                    // If parsing throws, neither applyRadioResult nor openMainActivity runs.
                    applyRadioResult(RadioResult.Builder.fromJson(jsonObject).build(), context);
                    SplashActivity.openMainActivity();
                } catch (NullPointerException|JSONException ex) {
                    Log.d(TAG, "sRadioResult 5");
                    Log.e(TAG, ex.toString());
                    // Writing null stores a serialized null, so the next loadRadioResult also
                    // returns null rather than the old config.
                    storeRadioResult(null, context);
                    SplashActivity.showLoadError(context);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // If appContext is null, the NullPointerException is caught and the load error
                    // screen is not shown.
                    Log.d(TAG, appContext.getString(R.string.connection_error_msg) + error.toString());
                    SplashActivity.showLoadError(context);
                } catch (NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        };

        String GetUrl = UrlBuilder.radioResultUrl("429");
        Log.d(TAG, "GetUrl " + GetUrl);

        requestJson(GetUrl, responseListener, errorListener);
    }

    private static void fetchWasKey() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // optBoolean yields false when the field is missing, so such a reply is
                    // treated as unsuccessful.
                    boolean success = jsonObject.optBoolean("success");
                    Log.d(TAG, "GetWasKey 2 success " + success);

                    if (success) {
                        // optString yields an empty string when the field is missing, and that
                        // still replaces the current key.
                        String message = jsonObject.optString("message");
                        wasKey = message;

                        Log.d(TAG, "GetWasKey 3 wasKey received");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, "Connection Error: " + error.toString());
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };

        String GetUrl = UrlBuilder.wasKeyUrl();
        Log.d(TAG, "GetWasKey 1 GetUrl " + GetUrl);

        requestJson(GetUrl, responseListener, errorListener);
    }

    /**
     * Package-level entry point used by the polling loop for each 10-minute refresh.
     */
    static void refreshWasKey() {
        fetchWasKey();
    }

    /**
     * Instance method because it needs getCacheDir. The queue has one network thread per core plus
     * one, for example 5 threads on 4 cores, and it must be started before requests run, which
     * onCreate does.
     */
    private RequestQueue createRequestQueue() {
        cache = new DiskBasedCache(getCacheDir(), 1048576); //1MB

        BasicNetwork network = new BasicNetwork(new HurlStack());

        int nThreads = Runtime.getRuntime().availableProcessors() + 1;

        return new RequestQueue(cache, network, nThreads);
    }

    public static void logEvent(String str) {
        logFirebaseEvent(str, null);
    }

    /**
     * Events are dropped without logging while analytics is still null, that is, before onCreate.
     */
    public static void logFirebaseEvent(String str, Bundle bundle) {
        if (getAnalytics() != null) {
            Log.d(TAG, "firebaseEvent " + str);

           getAnalytics().logEvent(str, bundle);
        }
    }

    public static ArrayList<Song> getFavoriteSongs() {
        return favoriteSongs;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public static RadioResult getRadioResult() {
        return lastRadioResult;
    }

    /**
     * Reads the current configuration through appContext, so it needs onCreate to have run.
     */
    public static int getScreenHeightDp() {
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    public static int getScreenWidthDp() {
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * The application object itself, which onCreate keeps in appContext.
     */
    public static RadioTelveniaApplication getInstance() {
        return (RadioTelveniaApplication) appContext;
    }

    /**
     * The level meter reads the BASS audio stream under the play bar, so it exists only when the
     * config holds an audio-live station.
     */
    public boolean isMeterAvailable() {
        // Precondition: a config must already be stored, because the result of getRadioResult() is
        // dereferenced directly.
        return getRadioResult().hasAudioLive();
    }

    /**
     * Starts wasKey polling when a live channel needs the wasKey. It then either keeps the current config or
     * preloads its images, applies its theme and saves it as the new current result.
     */
    private static void applyRadioResult(RadioResult radioResult, Context context) {
        Log.d(TAG, "sRadioResult 6");

        // This runs before the freshness check, so every successful fetch with a wasKey channel
        // calls startPolling. The lock makes the extra threads exit at once.
        if (radioResult.needsWasKey()) {
            startPolling(context);
        }

        // The config currently held, possibly the one read from file at startup, serves as the
        // baseline for the comparison below.
        RadioResult actualRadioResult = getRadioResult();

        // keep the current result if it is less than a week older and unchanged
        if (actualRadioResult != null &&
           (actualRadioResult.lastRadioResultUpdateMillis + DateUtils.WEEK_IN_MILLIS) > radioResult.lastRadioResultUpdateMillis &&
           actualRadioResult.equals(radioResult)) {
            // Nothing is stored on this path, so both the file and lastRadioResult stay as they
            // were. Example: a saved stamp of 0 and an equal new config stamped 3 days later is
            // kept, but one stamped 8 days later is stored again.
            Log.d(TAG, "sRadioResult 7");
        }
        else  {
            Log.d(TAG, "sRadioResult 8");

            // The bitmap getters are called only to load the images now; their return values are
            // discarded.
            radioResult.getRadioBgBitmap();
            radioResult.getDefaultAudioCoverBitmap();

            int theme = radioResult.getCurrentTheme().layoutType;

            // A theme value of 0 or below skips theming and icon preloading but is still stored.
            // Value 3 preloads the grid top image; any other positive value preloads the navigation
            // logo.
            if (theme >= 1) {
                if (theme == 3) {
                    radioResult.getCurrentTheme().getGridTopBitmap();
                }
                else {
                    radioResult.getNavigationLogoBitmap();
                }

                // Icons are preloaded only for the first channel's views, which requires at least
                // one channel.
                List<RadioView> viewList = radioResult.getChannels().get(0).getViews();

                for (RadioView view : viewList) {
                    try {
                        // A view whose icon fails with a NullPointerException is logged and
                        // skipped, so the remaining icons still load.
                        view.getRadioIconBitmap();
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            storeRadioResult(radioResult, context);
        }
    }

    /**
     * Reads the autoplay switch from the default preferences and falls back to
     * MainActivity.autoPlayDefault when the key has never been written.
     */
    static Boolean isAutoplayEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        return sp.getBoolean(context.getString(R.string.sp_key_settings_autoplay), MainActivity.autoPlayDefault);
    }

    /**
     * Parses the Gson JSON written by saveFavoriteSongs. The TypeToken keeps the element type, so
     * items come back as Song objects. An unset key gives an empty list.
     */
    private ArrayList<Song> loadFavoriteSongs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String favs = sp.getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");

        ArrayList<Song> result = new ArrayList<>();

        if (!favs.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<Song>>(){}.getType();

            result =  gson.fromJson(favs, type);
        }

        return result;
    }

    /**
     * Reads radioresult_429.rxdv from private storage. If the file is missing, fis stays null and
     * the ObjectInputStream constructor throws a NullPointerException, which is caught. Any read,
     * class or null failure returns null.
     */
    public static RadioResult loadRadioResult(Context context) {
        FileInputStream fis;

        try {
            fis = context.openFileInput("radioresult_" + "429" + ".rxdv");
        }
        catch (FileNotFoundException ex) {
            fis = null;
            Log.e(TAG, ex.toString());
        }

        RadioResult result = null;

        try (FileInputStream in = fis; ObjectInputStream ois = new ObjectInputStream(in)) {
            result = (RadioResult) ois.readObject();
        }
        catch (IOException|ClassNotFoundException|NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }

        return result;
    }

    /**
     * GET with no body. The retry policy waits 5000 ms, then retries once; the timeout grows by
     * itself times 1.0, so the retry waits 10000 ms.
     */
    public static void requestJson(String GetUrl, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        Request<JSONObject> jsonRequest = new JsonObjectRequest(
                Request.Method.GET, GetUrl, null,
                responseListener, errorListener
        );

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0F
        ));

        getRequestQueue().add(jsonRequest);
    }

    /**
     * Same timeout and single retry as requestJson, but the response body is delivered as a plain
     * String.
     */
    public static void requestText(String GetUrl, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Request<String> request = new StringRequest(
                Request.Method.GET, GetUrl,
                responseListener, errorListener
        );

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0F
        ));

        getRequestQueue().add(request);
    }

    /**
     * apply() writes the preferences asynchronously, so the write may finish after this method
     * returns.
     */
    private static void saveFavoriteSongs(ArrayList<Song> favs, Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(favs);

        Log.d(TAG, "saveFavoriteSongsToSP");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), json);
        editor.apply();
    }

    /**
     * Overwrites the private file. When openFileOutput fails, fos is null and the stream
     * constructor throws an NPE, which is caught and logged like a failed write.
     */
    public static void writeRadioResult(RadioResult radioResult, Context context) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput("radioresult_" + "429" + ".rxdv", Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException ex) {
            fos = null;
            Log.e(TAG, ex.toString());
        }

        try (FileOutputStream out = fos; ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(radioResult);
        }
        catch (IOException|NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Preferences are written first, then the same list object is kept in memory. Later edits to
     * that list are saved only when it is passed here again.
     */
    public static void setFavoriteSongs(ArrayList<Song> favs, Context context) {
        saveFavoriteSongs(favs, context);
        favoriteSongs = favs;
    }

    /**
     * The file and the field are updated together. Passing null clears both, which is how a failed
     * parse empties the saved config.
     */
    public static void storeRadioResult(RadioResult radioResult, Context context) {
        writeRadioResult(radioResult, context);
        lastRadioResult = radioResult;
    }

    /**
     * Each acquire has to be matched by releaseWifiLock, which only the MainActivity teardown
     * calls.
     */
    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate() {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");
        acquireWifiLock();

        // Must be set before the delayed fetch, whose error listener, getInstance and the screen
        // size getters all read it.
        appContext = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());

                // Only MainActivity's destruction tears things down: it cancels the notification,
                // releases the Wi-Fi lock, stops the play service and then ends the process.
                // Static state therefore starts fresh on the next launch.
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityDestroyed2 " + activity.getClass());

                    PlayFragment.cancelNotification();

                    releaseWifiLock();

                    stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));

                    System.exit(0);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());

                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityPaused2 " + activity.getClass());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

        });

        // The null checks keep these objects from being rebuilt while static fields survive in the
        // same process.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        if (requestQueue == null) {
            // The default cookie handler is set before the queue exists, so requests made through
            // HurlStack use cookies from the persistent store. ACCEPT_ORIGINAL_SERVER keeps only
            // cookies from the server that sent them.
            CookieHandler.setDefault( new CookieManager(
                    new PersistentCookieStore(this),
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER
            ));

            requestQueue = createRequestQueue();
            requestQueue.start(); // Start volley request queue
        }

        if (favoriteSongs == null) {
            favoriteSongs = loadFavoriteSongs();
        }

        // The Handler posts to the looper of the thread that creates it. The saved config is
        // loaded before fetching, so applyRadioResult can compare the fresh one against it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sRadioResult 1");

                lastRadioResult = loadRadioResult(getApplicationContext());

                Log.d(TAG, "sRadioResult 2");

                fetchRadioResult(getApplicationContext());
            }
        }, 500L);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears the Volley disk cache without a null check, so this relies on createRequestQueue
        // having run.
        cache.clear();

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // onTerminate is not called on production Android devices, so in practice the queue is
        // left running until the process ends.
        if (requestQueue != null) {
            // Stop volley process
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        try {
            // Every trim level, however mild, empties the whole disk cache.
            cache.clear();
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void releaseWifiLock() {
        wifiLock.release();
    }
}
