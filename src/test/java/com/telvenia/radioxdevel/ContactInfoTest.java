/*
 * Opens the toolbar's contact, info and frequencies screens in turn and checks each against the
 * app's parsed config, RadioResult and its RadioInfo. For frequencies the expected rows come from
 * the feed fetched again from the stub server. Link buttons and rows are checked by the data
 * string of the intent their click starts. The contact mail row is expected to load the contacts
 * view's URL into an in-app WebView whose client keeps further links inside it.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.model.RadioInfo;
import com.telvenia.radioxdevel.model.RadioResult;
import com.telvenia.radioxdevel.model.RadioView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The toolbar's mail, info and frequencies buttons, and the web view the contact mail row opens. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest extends AppTest {

    @Test
    public void contactInfoFrequenciesAndWeb() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        RadioResult config = RadioTelveniaApplication.getRadioResult();
        RadioInfo info = config.info;
        RadioView contacts = config.getContactsTab();

        // contact: rows from the station info; each social button opens its link
        main.findViewById(R.id.mail_imagebutton).performClick();
        // The screen's views exist only once its fragment is attached, so the test waits for one
        // of them before reading text.
        assertTrue(waitUntil(() -> main.findViewById(R.id.contact_mail_text_view) != null, 5000));
        assertEquals(main.getString(R.string.contacts_main_title), text(main, R.id.main_textview_title));
        assertEquals(info.email, text(main, R.id.contact_mail_text_view));
        assertEquals(info.homeUrl.replaceFirst("^https?://", ""), text(main, R.id.contact_site_text_view));
        // With the served config the WhatsApp row is expected to be visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_whatsapp_layout).getVisibility());
        assertOpens(main, R.id.contact_site_layout, info.homeUrl);
        assertOpens(main, R.id.contact_facebook_image_button, contacts.getFacebookUrl());
        assertOpens(main, R.id.contact_instagram_image_button, contacts.getInstagramUrl());
        assertOpens(main, R.id.contact_tiktok_image_button, contacts.getTiktokUrl());
        assertOpens(main, R.id.contact_twitter_image_button, contacts.getTwitterUrl());
        assertOpens(main, R.id.contact_youtube_image_button, contacts.getYoutubeUrl());

        // the mail row opens the contacts view's page in the web view, whose links stay inside
        main.findViewById(R.id.contact_mail_layout).performClick();
        assertTrue(waitUntil(() -> main.findViewById(R.id.myWebView) != null, 5000));
        WebView web = main.findViewById(R.id.myWebView);
        assertEquals(contacts.url, shadowOf(web).getLastLoadedUrl());
        // A true result means the client takes the link itself, and the next assertion shows it
        // loaded it into the same web view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, info.homeUrl));
        assertEquals(info.homeUrl, shadowOf(web).getLastLoadedUrl());

        // info: station name, privacy and cookie rows open their pages
        main.findViewById(R.id.info_imagebutton).performClick();
        assertTrue(waitUntil(() -> main.findViewById(R.id.info_radio_name) != null, 5000));
        // The info screen's name is the config's on-device name.
        assertEquals(config.getNameOnDevice(), text(main, R.id.info_radio_name));
        assertOpens(main, R.id.info_privacy_layout, info.privacyUrl);
        assertOpens(main, R.id.info_cookie_layout, info.cookieUrl);
        assertOpens(main, R.id.info_radio_logo, info.homeUrl);

        // frequencies: the (desc, freq) rows of the Frequencies view's feed
        main.findViewById(R.id.freq_imagebutton).performClick();
        // The same URL the Frequencies view points the app at, fetched directly, so the expected
        // rows are the raw feed.
        JSONArray expected = new JSONObject(get(config.getFrequenciesTab().url)).getJSONArray("result");
        // Both null checks are needed: the list and its adapter appear only after the fragment is
        // inflated and the feed has loaded.
        assertTrue(waitUntil(() -> {
            RecyclerView list = main.findViewById(R.id.frequence_list_recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == expected.length();
        }, 5000));
        assertEquals(main.getString(R.string.frequencies), text(main, R.id.main_textview_title));
        RecyclerView list = main.findViewById(R.id.frequence_list_recycler_view);
        for (int i = 0; i < expected.length(); i++) {
            // Scrolling and idling lay out row i; findViewHolderForAdapterPosition returns null
            // for rows that are not laid out.
            list.scrollToPosition(i);
            idle(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected.getJSONObject(i).getString("desc"), text(row, R.id.frequence_desc_textview));
            assertEquals(expected.getJSONObject(i).getString("freq"), text(row, R.id.frequence_freq_textview));
        }
    }

    private static void assertOpens(MainActivity main, int id, String url) {
        // Draining queued intents first makes the nextStartedActivity after the click return the
        // intent this click started.
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
        main.findViewById(id).performClick();
        assertEquals(url, nextStartedActivity().getDataString());
    }
}
