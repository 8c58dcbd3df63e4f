/*
 * Lets the user take or pick a photo, stamps a logo over it, and then saves or shares it.
 * PhotoPicker opens the capture or pick dialog and turns the activity result into a bitmap.
 * onActivityResult scales the overlay to the photo's width and combines the two into photo. The
 * save and share buttons stay grey and unclickable until a photo exists. Saving is switched off
 * again once the current bitmap has been saved, tracked by its generation id. Option dialogs offer
 * saving or opening the saved file, sharing through the Facebook share dialog, or sharing through
 * AppUtils.shareBitmap with the configured hashtag.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.PhotoPicker;
import com.telvenia.radioxdevel.utils.PhotoPicker.PhotoResult;

import java.io.File;
import java.util.Objects;

public class PhotoFragment extends Fragment {

    public static final String TAG = PhotoFragment.class.getSimpleName();
    private PlaybackController listener;
    View rootView;
    AppCompatImageView photoView;
    AppCompatImageView placeholderIcon;
    AppCompatImageButton takePhotoButton;
    AppCompatImageButton savePhotoButton;
    AppCompatImageButton sharePhotoButton;
    PhotoPicker photoHelper;
    /**
     * The combined bitmap shown in photoView. While null, both option dialogs and savePhoto return
     * without doing anything.
     */
    Bitmap photo;
    /**
     * Generation id of the bitmap last saved, compared with photo's current id to decide whether
     * another save is needed. Null means nothing has been saved yet.
     */
    Integer photoGenerationId;
    /**
     * Null until setSaveEnabled first runs in onResume. isSaveDisabled unboxes it, so it must not
     * be read before then.
     */
    Boolean saveDisabled;
    /**
     * File returned by the last save. The first dialog option and the snackbar action open it
     * while saving is disabled.
     */
    File savedFile;
    String shareHashtag;

    /**
     * Keeps clickability, the white or grey tint and saveDisabled in step. The flag also switches
     * the first dialog option between saving and viewing.
     */
    private void setSaveEnabled(Boolean enabled) {
        savePhotoButton.setClickable(enabled);
        savePhotoButton.setColorFilter((ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.grey)), PorterDuff.Mode.SRC_IN);
        saveDisabled = !enabled;
    }

    /**
     * Also hides the placeholder icon when sharing is enabled, so this call doubles as the
     * has-photo display switch.
     */
    private void setShareEnabled(Boolean enabled) {
        sharePhotoButton.setClickable(enabled);
        sharePhotoButton.setColorFilter((ContextCompat.getColor(getContext(), enabled ? R.color.white : R.color.grey)), PorterDuff.Mode.SRC_IN);
        placeholderIcon.setVisibility((enabled ? View.GONE : View.VISIBLE));
    }

    private Boolean isSaveDisabled() {
        return(saveDisabled);
    }

    @SuppressWarnings("unused")
    public PhotoFragment() {
        // Required empty public constructor
    }

    private void showPhotoOptions() {
        if (photo == null) {
            return;
        }
        // The order here fixes the indices handled by the switch below.
        final CharSequence[] options = {
                getString((isSaveDisabled() ? R.string.photo_dialog_diplay_in_galley : R.string.photo_dialog_save_into_gallery)),
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };
        // Throws if the fragment is no longer attached to a context.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: with saving disabled, a tap on index 0 opens savedFile instead of
                // saving a second copy.
                switch (which) {
                    case 0:
                        if (isSaveDisabled()) {
                            PhotoPicker.openImage(getContext(), savedFile);
                        } else {
                            savePhoto();
                        }
                        break;
                    case 1:
                        shareToFacebook();
                        break;
                    case 2:
                        RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                        AppUtils.shareBitmap(getContext(), photo, shareHashtag);
                        break;
                    default:
                        dialog.cancel();
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static PhotoFragment newInstance() {
        return(new PhotoFragment());
    }

    private void savePhoto() {
        // Saves only when there is a photo that differs from the one last saved. A second save of
        // the same bitmap finds equal generation ids and does nothing.
        if(photo != null && (photoGenerationId == null || photo.getGenerationId() != photoGenerationId)) {
            RadioTelveniaApplication.logEvent("MEDIA_selfie_save");
            savedFile = PhotoPicker.saveBitmapToGallery(photo, getContext());
            // Recording the id here is what blocks the repeat save above.
            photoGenerationId = photo.getGenerationId();
            setSaveEnabled(false);
            Snackbar snackbar = Snackbar
                .make(rootView, R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                .setAction(R.string.photo_saved_snack_action_msg, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked when the action is tapped. A new photo re-enables saving, and
                        // then the action no longer opens the old file.
                        if (isSaveDisabled()) {
                            PhotoPicker.openImage(getContext(), savedFile);
                        }
                    }
                });

            snackbar.show();
        }
    }

    private void shareToFacebook() {
        // Uses the SDK dialog only when that package is installed. Otherwise it shows a toast and
        // opens the package's store page through a market URI.
        if (AppUtils.isPackageInstalled(getContext(), "com.facebook.katana")) {
            // We need a bitmap to share image
            if (photo != null) {
                RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                SharePhoto.Builder sharePhotoBuilder = new SharePhoto.Builder();
                sharePhotoBuilder.setBitmap(photo);
                SharePhoto sharePhoto = sharePhotoBuilder.build();

                SharePhotoContent.Builder sharePhotoContentBuilder = new SharePhotoContent.Builder();
                sharePhotoContentBuilder.addPhoto(sharePhoto);
                ShareHashtag.Builder shareHashtagBuilder = new ShareHashtag.Builder();
                shareHashtagBuilder.setHashtag(shareHashtag);
                sharePhotoContentBuilder.setShareHashtag(shareHashtagBuilder.build());
                SharePhotoContent content = sharePhotoContentBuilder.build();
                // The host activity must be MainActivity for this cast to succeed.
                ShareDialog.show((MainActivity) listener, content);
            }
        } else {
            Toast.makeText(getContext(), R.string.contact_facebook_not_installed_msg, Toast.LENGTH_SHORT).show();
            Uri url = Uri.parse("market://details?id=com.facebook.katana");
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            try {
                // A device with no app for market URIs throws ActivityNotFoundException, which is
                // logged.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The same dialog as showPhotoOptions without the save entry, so the indices shift down by
     * one.
     */
    private void showShareOptions() {
        if (photo == null) {
            return;
        }
        final CharSequence[] options = {
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        shareToFacebook();
                        break;
                    case 1:
                        RadioTelveniaApplication.logEvent("MEDIA_selfie_share");
                        AppUtils.shareBitmap(getContext(), photo, shareHashtag);
                        break;
                    default:
                        dialog.cancel();
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds button state from photo and photoGenerationId on every resume, so a recreated
        // view shows the right state. This is also where saveDisabled first gets a value.
        setSaveEnabled((photo != null && (photoGenerationId == null || photo.getGenerationId() != photoGenerationId)));
        setShareEnabled((photo != null));
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView menuItemTitle = getActivity().findViewById(R.id.main_textview_title);
        menuItemTitle.setText(R.string.tab_media_name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes fall through to the superclass handling only.
        if (requestCode == PhotoPicker.REQUEST_IMAGE_CAPTURE
            || requestCode == PhotoPicker.REQUEST_PICK_IMAGE) {
            // A cancelled capture or pick leaves the current photo and buttons unchanged.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Passing RESULT_OK is valid because any other result has already returned.
            PhotoResult photoResult = photoHelper.handleActivityResult(requestCode, Activity.RESULT_OK, data);

            // Overlay bitmap
            Bitmap overlay = RadioTelveniaApplication.getRadioResult().getMediaTabBitmap();
            // Falls back to the bundled logo when the app's result supplies no media overlay.
            if (overlay  == null) {
                overlay = BitmapFactory.decodeResource(getResources(), R.drawable.media_photo_logo);
            }
            // Example: a 1600x1200 landscape photo with a 400-wide overlay gives factor 0.7 and a
            // target width of 1120. The scale is 400/1120 ≈ 0.357, so the overlay becomes 1120
            // wide with its height multiplied by 2.8, truncated to int. A portrait or square photo
            // uses its full width.
            double factor = 1.0;
            if (photoResult.getBitmap().getWidth() > photoResult.getBitmap().getHeight()) {
                factor = 0.7;
            }
            double scale = overlay.getWidth() / (double) (photoResult.getBitmap().getWidth() * factor);
            Bitmap resizedOverlay = Bitmap.createScaledBitmap(overlay, (int) (overlay.getWidth() / scale),
                (int) (overlay.getHeight() / scale), false);
            // photo becomes the combined bitmap, which replaces any earlier photo and its save
            // state.
            photo = PhotoPicker.overlayBitmap(photoResult.getBitmap(), resizedOverlay);
            photoView.setImageBitmap(photo);
            // Enable save and share buttons since there is a photo
            setSaveEnabled(true);
            setShareEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // Created once per fragment, before onCreateView wires it to the buttons and before
        // onActivityResult hands it results.
        photoHelper = new PhotoPicker(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        // The hashtag is read each time the view is built and used by both share paths.
        shareHashtag = RadioTelveniaApplication.getRadioResult().getHashtag();
        photoView = rootView.findViewById(R.id.photo_image_view);
        placeholderIcon = rootView.findViewById(R.id.photo_icon_image_view);
        takePhotoButton = rootView.findViewById(R.id.photo_take_imagebutton);
        savePhotoButton = rootView.findViewById(R.id.photo_save_imagebutton);
        sharePhotoButton = rootView.findViewById(R.id.photo_share_imagebutton);
        // Opens dialog if no photo selected, otherwise show options
        photoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo == null) {
                    photoHelper.showPhotoDialog();
                } else {
                    showPhotoOptions();
                }
            }
        });
        takePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photoHelper.showPhotoDialog();
            }
        });
        savePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
        sharePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareOptions();
            }
        });
        // Prompts at once only when the media tab is the current page, so building this view for
        // another page does not open the dialog.
        if (listener.getCurrentPage() == MainActivity.mediaTab) {
            photoHelper.showPhotoDialog();
        }
        return(rootView);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }
}
