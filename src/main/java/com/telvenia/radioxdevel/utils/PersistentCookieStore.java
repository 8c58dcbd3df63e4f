package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cookie store kept across launches: cookies live in the in-memory store of a
 * java.net.CookieManager, and every cookie added or removed is also written to or deleted from
 * SharedPreferences, from which the store is filled again on the next launch. Expired cookies are
 * dropped on loading.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFERENCES_NAME = "CookiePrefsFile";

    /**
     * Only the manager's in-memory store is used; the manager itself is not kept.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // One editor collects the removals of expired or unreadable entries and applies them once.
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                long expiresAt = json.getLong("expiresAt");
                long now = System.currentTimeMillis();

                // expiresAt -1 marks a session cookie, which is restored on every launch until
                // removed.
                if (expiresAt != -1 && expiresAt <= now) {
                    editor.remove(entry.getKey());
                    continue;
                }

                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                cookie.setVersion(json.getInt("version"));
                // The max age is the whole seconds left: 30 500 ms gives 30, and under one second
                // gives 0.
                cookie.setMaxAge(expiresAt == -1 ? -1 : (expiresAt - now) / 1000);

                String uri = json.optString("uri", null);
                store.add(uri != null ? URI.create(uri) : null, cookie);
            } catch (JSONException | ClassCastException | IllegalArgumentException ex) {
                Log.e(TAG, ex.toString());
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * One preference per cookie, named like HttpCookie.equals tells cookies apart: by name, domain
     * and path.
     */
    private static String keyOf(HttpCookie cookie) {
        // The domain is lowercased so case variants share a key. For example, name "sid", domain
        // "A.B" and path "/" give "sid|a.b|/".
        String domain = cookie.getDomain() != null ? cookie.getDomain().toLowerCase() : "";
        String path = cookie.getPath() != null ? cookie.getPath() : "";
        return cookie.getName() + "|" + domain + "|" + path;
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);

        // A max age of 0 is the server deleting the cookie, which the store has just done.
        if (cookie.getMaxAge() == 0) {
            preferences.edit().remove(keyOf(cookie)).apply();
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            // a session cookie (max age -1) is kept until it is removed
            json.put("expiresAt", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            // The URI is saved so that loading adds the cookie back under the same URI.
            json.put("uri", uri != null ? uri.toString() : null);

            // The same key replaces any earlier value of this cookie.
            preferences.edit().putString(keyOf(cookie), json.toString()).apply();
        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The preference is removed even when the store holds no such cookie.
        preferences.edit().remove(keyOf(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
