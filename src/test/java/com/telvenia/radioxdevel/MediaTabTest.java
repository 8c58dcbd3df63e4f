/*
 * Drives the media tab in one flow against the stub server. It clicks the WhatsApp card without
 * and then with the package installed, and opens the photo picker. It feeds back a camera
 * thumbnail and then a gallery image as activity results, and checks that the shown bitmap keeps
 * the source colour near its edge and the logo colour at its centre. Saving is checked by listing
 * JPEGs in the public Pictures folder. Sharing is checked by unwrapping the send intent from the
 * chooser. The steps depend on order, and queued intents are drained first so that
 * nextStartedActivity returns the one the next click starts.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.AppRunner.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radiocafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** The media tab's WhatsApp card, and a camera photo with the logo overlay, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabTest extends AppTest {

    @Test
    public void whatsappAndPhotoWithLogo() throws Exception {
        server = startServer();
        MainActivity main = launchMain();
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(MainActivity.mediaTab).select();
        // The card's view only exists once the tab's content is inflated after selection, so the
        // click waits for it (limit 5000).
        assertTrue(waitUntil(() -> main.findViewById(R.id.media_whatsapp_card_view) != null, 5000));
        // Read after launch, once the config has loaded; it builds the expected chat URL below.
        String phone = RadioTelveniaApplication.getRadioResult().info.mobilePhone;

        // WhatsApp missing: a toast and the store page; installed: the chat with the station's number
        drain();
        main.findViewById(R.id.media_whatsapp_card_view).performClick();
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", nextStartedActivity().getDataString());
        // Registering a PackageInfo named com.whatsapp with the shadow package manager makes the
        // second click take the installed branch.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        main.findViewById(R.id.media_whatsapp_card_view).performClick();
        // The number follows a literal "+", so a number 123 gives send?phone=+123.
        assertEquals("https://api.whatsapp.com/send?phone=+" + phone, nextStartedActivity().getData().toString());

        // selfie card: the picker dialog opens by itself; "take a photo" asks the camera
        main.findViewById(R.id.media_photo_card_view).performClick();
        // Both conditions are needed because the picker dialog shows without a further click;
        // chooseItem reads whatever dialog is latest.
        assertTrue(waitUntil(() -> main.findViewById(R.id.photo_image_view) != null && ShadowDialog.getLatestDialog() != null, 5000));
        chooseItem(0);
        // The captured request is reused below, so the reply goes to this same camera request.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera answers with a landscape thumbnail; the logo (media tab image) covers its middle 70 %
        Bitmap thumbnail = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        // The thumbnail travels in the "data" extra, as a camera answering ACTION_IMAGE_CAPTURE
        // without an output URI sends it.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        idle(200);
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
        // A logo covering the middle 70 % of a 300-wide image spans about x 45 to 255, so x 10
        // stays red and x 150 shows the logo.
        assertEquals(300, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(10, 50));
        assertEquals(logoColor(), shown.getPixel(150, 50));

        // save: a JPEG in the gallery folder; then the photo's options offer to show it
        drain();
        main.findViewById(R.id.photo_save_imagebutton).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), main.getString(R.string.app_name));
        File[] saved = dir.listFiles((d, name) -> name.endsWith(".jpg"));
        // Exactly one JPEG may be in the folder; a second saved file would fail the count.
        assertTrue(saved != null && saved.length == 1 && saved[0].length() > 0);
        main.findViewById(R.id.photo_image_view).performClick();
        // Item 0 of the photo's options is only expected to offer viewing once the save above has
        // run.
        chooseItem(0);
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());

        // share with other apps: a chooser around a send intent with the photo and the channel's hashtag
        main.findViewById(R.id.photo_share_imagebutton).performClick();
        chooseItem(1);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent under EXTRA_INTENT, so the checks unwrap it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo goes out as a content URI, not a file path.
        assertEquals("content", stream.getScheme());
        assertEquals(RadioTelveniaApplication.getRadioResult().getChannels().get(0).hashtag, send.getStringExtra(Intent.EXTRA_TEXT));

        // a new photo from the gallery: the picked image, read through the content resolver, with the logo
        Bitmap picked = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each open, so the app can read the PNG more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        main.findViewById(R.id.photo_take_imagebutton).performClick();
        chooseItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(200);
        shown = ((BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
        // Width 400 shows the picked image's own size is kept; x 200 is its centre, x 10 lies
        // outside the 70 % band.
        assertEquals(400, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(10, 100));
        assertEquals(logoColor(), shown.getPixel(200, 100));
    }

    /**
     * Clicks a row of the latest AlertDialog's list by building the row through the adapter and
     * passing its position as both position and id; the latest dialog must be an AlertDialog with
     * a list, and the 100 idle lets the click's work run.
     */
    private static void chooseItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    private static void drain() {
        // Empty loop body: each call removes one started intent until none is left.
        while (nextStartedActivity() != null) {
            // drop earlier intents
        }
    }

    /** The colour of the media tab image the server serves (a solid PNG). */
    private static int logoColor() throws Exception {
        // The image is a solid PNG, so pixel (0, 0) gives the colour the overlay must show
        // anywhere inside it.
        String url = RadioTelveniaApplication.getRadioResult().getMediaTab().url;
        byte[] png = getBytes(url);
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
    }
}
