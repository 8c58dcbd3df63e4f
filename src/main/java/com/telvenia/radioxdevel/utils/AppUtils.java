package com.telvenia.radioxdevel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.widget.ProgressBar;

import com.squareup.picasso.Transformation;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers shared by the screens and the model: unit and colour conversions, theming of
 * widgets, image download and Picasso transformations, RSS-to-JSON conversion, network and
 * package checks, and sharing.
 */
public final class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Applied to both connect and read on each hop. With up to six hops, one call can wait 6 × 30
     * s = 180 s in the worst case.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Allows at most six requests per image: the first one plus five redirect hops.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Day keys of the planning feed, in the order of R.array.planning_fragment_tab_names.
     */
    private static final List<String> DAY_KEYS = Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");

    private static Transformation coverTransformation;

    private AppUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: at density 2.75, 10 dp gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Multiplies the colour's HSV value by factor, clamped to 1: below 1 darkens, above 1
     * lightens. Alpha is kept.
     */
    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: value 0.8 with factor 0.5 gives 0.4; with factor 1.5 it gives 1.2, clamped to
        // 1.
        hsv[2] = Math.min(1f, Math.max(0f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Multiplies the colour's alpha by factor, clamped to 0..255.
     */
    public static int adjustAlpha(int color, float factor) {
        // Example: alpha 200 with factor 0.5 gives 100; with factor 2 it gives 400, clamped to
        // 255.
        int alpha = Math.min(255, Math.max(0, Math.round(Color.alpha(color) * factor)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setProgressBarColors(ProgressBar progressBar, int foregroundColor, int backgroundColor) {
        progressBar.setProgressTintList(ColorStateList.valueOf(foregroundColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    /**
     * Vertical gradient of the theme's segmented-control colour, from its light variant at the
     * top to the base colour at the bottom (MainActivity.applyColorTheme sets both).
     */
    public static Drawable createGradientBackground() {
        // The colours are read at call time, so a drawable made earlier keeps the old theme.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{MainActivity.lightAccentColor, MainActivity.accentBaseColor});
    }

    /**
     * Downloads and decodes an image. Synchronous: the download runs on a worker thread and the
     * caller waits for it, so it also works on the main thread. Returns null for a null or empty
     * URL and on any failure.
     */
    public static Bitmap getBitmapFromUrl(final String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }

        // A one-element array, because the Runnable may only capture effectively final locals yet
        // must hand back a value.
        final Bitmap[] result = new Bitmap[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = downloadBitmap(url);
            }
        }, "AppUtils-getBitmapFromUrl");
        worker.start();
        try {
            // join also makes the worker's write to result visible to this thread.
            worker.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
            // Restores the interrupt flag for the caller. The worker keeps running and its bitmap
            // is discarded.
            Thread.currentThread().interrupt();
            return null;
        }
        return result[0];
    }

    /**
     * Follows up to MAX_REDIRECTS redirects, including http to https ones that HttpURLConnection
     * does not follow by itself.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            URL location = new URL(url);
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) location.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                // A 3xx only reaches here when HttpURLConnection did not follow it itself, such as
                // a change of protocol. After MAX_REDIRECTS hops the response is passed on as it
                // is.
                if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS && connection.getHeaderField("Location") != null) {
                    // Resolving against the current URL also handles a relative Location.
                    location = new URL(location, connection.getHeaderField("Location"));
                    // Released before the next hop, because the finally below closes only the last
                    // connection.
                    connection.disconnect();
                    continue;
                }
                break;
            }
            // For a 4xx or 5xx status this throws, and the catch returns null.
            InputStream input = connection.getInputStream();
            try {
                // Gives null when the data is not a decodable image.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getBitmapFromUrl " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Plain text of an HTML fragment (tags dropped, entities decoded); "" for null.
     */
    @SuppressWarnings("deprecation")
    public static String htmlToSpanned(String html) {
        if (html == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY gives the same result as the call used before N.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(html).toString();
    }

    /**
     * Converts RSS XML text into JSON: the root element becomes a key, attributes and child
     * elements become keys, a repeated child becomes an array, an element with only text becomes
     * that text, and text beside attributes or children goes under "content". "item" is always an
     * array and "category" is always the text of an item's first category, as NewsItem reads them.
     * Text that does not parse gives an empty object or the part read so far.
     */
    public static JSONObject xmlToJson(String xml) {
        JSONObject json = new JSONObject();
        if (xml == null) {
            return json;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            try {
                // keeps going over HTML entities such as &nbsp; that plain XML does not define
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            } catch (XmlPullParserException e) {
                Log.d(TAG, e.toString());
            }
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            // Skips the prolog, comments and doctype ahead of the root element. A document without
            // a root element gives an empty object.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                JSONObject root = new JSONObject();
                // Put in before reading, so content parsed before an error stays in the returned
                // object.
                json.put(name, root);
                // The return value is dropped, so a root holding only text becomes an empty
                // object: <rss>hi</rss> gives {"rss":{}}.
                readElement(parser, root);
            }
        } catch (XmlPullParserException | IOException | JSONException e) {
            Log.e(TAG, e.toString());
        }
        return json;
    }

    /**
     * Reads the element the parser stands on into target, up to its end tag, and returns the
     * element's value: its text when it has neither attributes nor children, else target.
     */
    private static Object readElement(XmlPullParser parser, JSONObject target) throws XmlPullParserException, IOException, JSONException {
        // Attributes go in first, so a child with an attribute's name joins it in an array: <a
        // x="1"><x>2</x></a> gives x as ["1","2"].
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            target.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        StringBuilder text = new StringBuilder();
        int event = parser.next();
        // Each nested readElement consumes up to its own end tag, so the END_TAG seen here closes
        // this element.
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object value = readElement(parser, new JSONObject());
                addChild(target, name, value);
            } else if (event == XmlPullParser.TEXT) {
                // next() reports CDATA as TEXT too. Text split by children is joined, so a<b/>c
                // gives "ac".
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
            event = parser.next();
        }

        String content = text.toString().trim();
        if (target.length() == 0) {
            // An empty element such as <a/> gives "".
            return content;
        }
        if (!content.isEmpty()) {
            target.put("content", content);
        }
        return target;
    }

    private static void addChild(JSONObject target, String name, Object value) throws JSONException {
        if (name.equals("category")) {
            if (!target.has(name)) {
                // Only the first category counts. One with attributes gives its text, or "" when
                // it has none.
                target.put(name, value instanceof JSONObject ? ((JSONObject) value).optString("content") : value);
            }
            return;
        }

        Object existing = target.opt(name);
        if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(value);
        } else if (existing != null) {
            // The second child of the same name turns the value into an array: two <link> children
            // give ["a","b"].
            JSONArray array = new JSONArray();
            array.put(existing);
            array.put(value);
            target.put(name, array);
        } else if (name.equals("item")) {
            JSONArray array = new JSONArray();
            array.put(value);
            target.put(name, array);
        } else {
            target.put(name, value);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports a connected network, not whether a server is reachable through it.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // From Android 11 on, only packages visible to the app are found, so others report
            // false unless declared in the manifest.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shared transformation for song and podcast covers: a centred square, scaled down to the
     * screen width when larger.
     */
    public static Transformation getCoverTransformation() {
        if (coverTransformation == null) {
            // The screen width is read once, at the first call; later changes such as rotation do
            // not alter it.
            coverTransformation = new ScaleTransformation(maxImageSide(), true);
        }
        return coverTransformation;
    }

    /**
     * Scales an image down, keeping its proportions, so that its longer side is at most the
     * screen width; smaller images pass unchanged.
     */
    public static Transformation createScaleTransformation() {
        return new ScaleTransformation(maxImageSide(), false);
    }

    private static int maxImageSide() {
        // Uses the system display metrics, and Math.max keeps the bound at least 1. Example: a
        // screen 1080 pixels wide bounds covers to 1080 × 1080.
        return Math.max(1, Resources.getSystem().getDisplayMetrics().widthPixels);
    }

    /**
     * Scales source to width x height.
     */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Opens the system share sheet for the bitmap, stored through MediaStore, with text as the
     * message. When the image cannot be stored, only the text is shared.
     */
    @SuppressWarnings("deprecation")
    public static void shareBitmap(Context context, Bitmap bitmap, String text) {
        String imagePath = null;
        if (bitmap != null) {
            try {
                // insertImage returns null when it cannot store the image. That, like an
                // exception, leads to a text-only share.
                imagePath = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        "share_" + System.currentTimeMillis(), null);
            } catch (RuntimeException e) {
                Log.e(TAG, e.toString());
            }
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        if (imagePath != null) {
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            // Lets the receiving app read the MediaStore URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.setType("text/plain");
        }
        if (text != null) {
            share.putExtra(Intent.EXTRA_TEXT, text);
        }

        Intent chooser = Intent.createChooser(share, context.getString(R.string.photo_dialog_share_with_other));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Name of a planning day ("mon" to "sun") from R.array.planning_fragment_tab_names; an unknown
     * key is returned as it is.
     */
    public static String getDayTabName(Context context, String dayKey) {
        String[] names = context.getResources().getStringArray(R.array.planning_fragment_tab_names);
        int index = DAY_KEYS.indexOf(dayKey);
        // Also guards against a names array shorter than the seven keys.
        if (index >= 0 && index < names.length) {
            return names[index];
        }
        return dayKey;
    }

    /**
     * Picasso transformation bounding the longer side to maxSide, optionally cropping the centred
     * square first. A new bitmap replaces (and recycles) the source.
     */
    private static final class ScaleTransformation implements Transformation {
        private final int maxSide;
        private final boolean square;

        ScaleTransformation(int maxSide, boolean square) {
            this.maxSide = maxSide;
            this.square = square;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            int x = 0;
            int y = 0;
            if (square && width != height) {
                // Example: a 400 × 300 image gives side 300, x 50 and y 0.
                int side = Math.min(width, height);
                x = (width - side) / 2;
                y = (height - side) / 2;
                width = side;
                height = side;
            }

            // Example: maxSide 1080 and a 2160 × 1440 image give scale 0.5 and a 1080 × 720
            // result.
            float scale = Math.min(1f, maxSide / (float) Math.max(width, height));
            if (x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight() && scale == 1f) {
                // Returned as is and not recycled, as Picasso expects when no new bitmap is made.
                return source;
            }

            Bitmap result;
            if (scale < 1f) {
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                result = Bitmap.createBitmap(source, x, y, width, height, matrix, true);
            } else {
                result = Bitmap.createBitmap(source, x, y, width, height);
            }
            // createBitmap can return source itself, which must not be recycled then. Picasso
            // requires the source to be recycled when a different bitmap is returned.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso caches results by this key, so the key must change whenever the output
            // would: with the mode and with maxSide.
            return (square ? "cover-" : "scale-") + maxSide;
        }
    }
}
