/*
 * Shows one planned programme, passed in as a serialized Planning plus a day key, and lets the
 * user set a reminder for its start time. onCreate unpacks the arguments and registers the
 * notification channel. onCreateView picks a layout from the current theme, loads the cover image
 * into the view and the thumbnail into coverBitmap, and fills the texts. Tapping the note card
 * opens a dialog; its OK button builds a notification and hands it to AlarmManager for the
 * programme's next weekly start. The host activity must implement PlaybackController.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.NotificationPlayerActivity;
import com.telvenia.radioxdevel.PlanningNotificationPublisher;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.Calendar;

public class PlanningDetailFragment extends Fragment {

    /**
     * Bundle keys: ARG_PARAM1 holds the Planning and ARG_PARAM2 the day key, which
     * scheduleNotification matches against "mon" through "sun".
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = PlanningDetailFragment.class.getSimpleName();

    private Planning planning;
    private String dayKey;
    private PlaybackController listener;
    private View rootView;
    private AppCompatImageView coverView;
    private AppCompatTextView titleView;
    private AppCompatTextView dateRangeView;
    private AppCompatTextView descriptionView;
    private CardView noteCard;
    private AppCompatTextView noteView;

    /**
     * Large icon for the reminder. The thumbnail Target sets it when Picasso delivers, or it
     * becomes the launcher icon when the thumbnail path is rejected. It is read only when the user
     * confirms the dialog, so it can still be null then, and buildNotification allows for that.
     */
    Bitmap coverBitmap;
    /**
     * Theme layout type read in onCreateView: 2 selects the alternate layout and any other value
     * selects the default one.
     */
    Integer layoutStyle;

    public PlanningDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Planning must be Serializable for putSerializable. onCreate reads both values back from the
     * arguments, so they survive when the framework re-creates the fragment.
     */
    public static PlanningDetailFragment newInstance(Planning planning, String dayKey) {
        PlanningDetailFragment fragment = new PlanningDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, planning);
        args.putString(ARG_PARAM2, dayKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            planning = (Planning) getArguments().getSerializable(ARG_PARAM1);
            dayKey = getArguments().getString(ARG_PARAM2);
        }
        // The channel must exist before any notification on "planning_notification_429" is posted.
        // Calling this on every onCreate is harmless, because creating a channel whose id already
        // exists with the same values does nothing.
        createNotificationChannel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutStyle = RadioTelveniaApplication.getRadioResult().getCurrentTheme().layoutType;

        int layoutId;
        switch (layoutStyle) {
            case 2:
                layoutId = R.layout.fragment_planning_details_2;
                break;
            default:
                layoutId = R.layout.fragment_planning_details;
                break;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(layoutId, container, false);

        coverView = rootView.findViewById(R.id.planning_details_cover_imageview);
        titleView = rootView.findViewById(R.id.planning_details_title_textview);
        dateRangeView = rootView.findViewById(R.id.planning_details_date_range_textview);
        descriptionView = rootView.findViewById(R.id.planning_details_description_textview);
        noteCard = rootView.findViewById(R.id.planning_details_note_cardview);
        noteView = rootView.findViewById(R.id.planning_details_note_textview);

        // Picasso calls onBitmapLoaded with the scaled thumbnail. That bitmap becomes the
        // notification's large icon and is not shown in this view. The prepare and failure
        // callbacks leave coverBitmap unchanged.
        Target target = new Target() {
            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap result, Picasso.LoadedFrom loadedFrom) {
                coverBitmap = result;

            }
        };

        // The cover goes straight into coverView. If Picasso throws IllegalArgumentException for
        // the image path, the app-wide default planning cover is shown instead.
        try{
            RequestCreator coverRequest = Picasso.with(getContext()).load(planning.image);
            coverRequest.transform(AppUtils.createScaleTransformation());
            coverRequest.into(coverView);
        }catch (IllegalArgumentException e){
            Log.e(TAG, e.toString());
            coverView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getDefaultPlanningCoverBitmap());
        }

        // The thumbnail uses the same request pattern but loads into the Target. Its fallback is
        // the launcher icon, decoded from resources.
        try {
            RequestCreator thumbnailRequest = Picasso.with(getContext()).load(planning.thumbnail);
            thumbnailRequest.transform(AppUtils.createScaleTransformation());
            thumbnailRequest.into(target);
        }catch (IllegalArgumentException e){
            Log.e(TAG, e.toString());
            coverBitmap =  BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);;
        }

        titleView.setText(planning.title);
        // The label combines the localized day name for dayKey with the start and end hours,
        // exactly as the Planning stores them.
        dateRangeView.setText( getString(R.string.planning_details_date_range, AppUtils.getDayTabName(getContext(), dayKey), planning.hourStart, planning.hourEnd));
        descriptionView.setText(planning.description);

        // Colours come from static fields on MainActivity. The note uses the accent colour as
        // background and the dimmed colour as text.
        titleView.setTextColor(MainActivity.subtitleColor);
        dateRangeView.setTextColor(MainActivity.subtitleColor);
        descriptionView.setTextColor(MainActivity.subtitleColor);
        noteView.setBackgroundColor(MainActivity.accentBaseColor);
        noteView.setTextColor(MainActivity.dimmedColor);

        // The note card is the only entry to the reminder flow: it logs an analytics event and
        // then asks for confirmation.
        noteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("PLANNING_push_notification");
                showNotifyDialog(planning.title);
            }
        });

        return rootView;
    }

    /**
     * Low importance posts reminders without sound. Below API 26 nothing is registered, because
     * channels don't exist there and NotificationCompat ignores the channel id.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = "";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("planning_notification_429", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            notificationManager.createNotificationChannel(channel);
            return;

        }

    }

    /**
     * Builds the notification shown when the alarm fires; tapping it opens
     * NotificationPlayerActivity. With request code 0 and FLAG_UPDATE_CURRENT, every reminder
     * shares one content PendingIntent. The title puts the programme name in quotes before a fixed
     * suffix: "Jazz" becomes "\"Jazz\" " plus planning_content_title. A non-null cover is shrunk
     * to 128×128 for the large icon.
     */
    private Notification buildNotification(String title, String shortDescription, Bitmap coverBitmap){

        Intent notificationIntent = new Intent(getContext(), NotificationPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), "planning_notification_429");
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setColor(MainActivity.toolbarBackgroundColor);
        notificationBuilder.setContentIntent(contentIntent); //Add PendingIntent to display the player interface
        notificationBuilder.setContentTitle("\"" + title + "\" " + getString(R.string.planning_content_title));
        notificationBuilder.setContentText(shortDescription);
        notificationBuilder.setSmallIcon(R.drawable.ic_notifications_black_24dp);
        if (coverBitmap != null)
            notificationBuilder.setLargeIcon(AppUtils.resizeBitmap(coverBitmap, 128, 128));

        return notificationBuilder.build();
    }

    /**
     * Schedules a one-shot broadcast to PlanningNotificationPublisher carrying the notification
     * and id 1. PendingIntent equality ignores extras, and request code and component never
     * change. So each call replaces a reminder set earlier by this method instead of adding a
     * second one.
     */
    private void scheduleNotification(Notification notification, String hourStart, String dayKey) {

        Intent notificationIntent = new Intent(getContext(), PlanningNotificationPublisher.class);
        notificationIntent.putExtra("notification-id", 1);
        notificationIntent.putExtra("notification", notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // dayOffset is minus the target day's Calendar.DAY_OF_WEEK value (Sunday 1, Monday 2 …
        // Friday 6). Saturday uses 0, which lands on the Saturday before the week's Sunday.
        // Unknown keys fall back to Monday.
        Integer dayOffset;

        switch(dayKey){
            case "mon":
                dayOffset = -2;
                break;
            case "tue":
                dayOffset = -3;
                break;
            case "wed":
                dayOffset = -4;
                break;
            case "thu":
                dayOffset = -5;
                break;
            case "fri":
                dayOffset = -6;
                break;
            case "sat":
                dayOffset = 0;
                break;
            case "sun":
                dayOffset = -1;
                break;
            default:
                dayOffset = -2;
                break;
        }

        Log.d(TAG, "scheduleNotification daykey " + dayKey + " dayOffset " + dayOffset);

        // hourStart must hold an hour and a minute separated by a colon. Without a colon, reading
        // separatedHour[1] throws. Non-numeric parts make Integer.valueOf throw
        // NumberFormatException.
        String[] separatedHour = hourStart.split(":");

        Log.d(TAG, "scheduleNotification separatedHour " + separatedHour[0] + " " + separatedHour[1] );

        Calendar calendarNotify = Calendar.getInstance();
        // Adding to DAY_OF_WEEK shifts whole days, and going back (today + dayOffset) days reaches
        // the target weekday of the current Sunday-first week. Example: on Thursday (5) with "mon"
        // (−2), add −(5 − 2) = −3 days, giving Monday. With "sat" (0), add −5 days, giving the
        // previous Saturday.
        calendarNotify.add(Calendar.DAY_OF_WEEK, -(calendarNotify.get(Calendar.DAY_OF_WEEK) + dayOffset));
        //Set the Time for notification
        calendarNotify.set(Calendar.HOUR_OF_DAY, Integer.valueOf(separatedHour[0]));
        //set the minute for notification
        calendarNotify.set(Calendar.MINUTE, Integer.valueOf(separatedHour[1]));
        //set the second 00 for notification
        calendarNotify.set(Calendar.SECOND, 0);
        //set millisecond 00 for notification
        calendarNotify.set(Calendar.MILLISECOND, 0);
        // Wall-clock epoch milliseconds of that weekday at the start time, with seconds and
        // milliseconds zeroed.
        Long futureInMillis = calendarNotify.getTimeInMillis();

        // move to the next week until the time lies in the future
        while ((futureInMillis - System.currentTimeMillis()) < 0){
            Log.d(TAG, "scheduleNotification add timer " + futureInMillis);
            // Each pass adds one week. A slot earlier this week, or already passed today, moves to
            // the next week: Monday 08:00 computed on a Thursday becomes next Monday 08:00. A time
            // exactly equal to now is kept.
            calendarNotify.add(Calendar.WEEK_OF_YEAR, 1);
            futureInMillis = calendarNotify.getTimeInMillis();
        }

        Log.d(TAG, "scheduleNotification " + futureInMillis);
        Log.d(TAG, "scheduleNotification current " + System.currentTimeMillis());
        Log.d(TAG, "scheduleNotification diff " + (futureInMillis - System.currentTimeMillis()));
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP uses wall-clock time and wakes the device. set registers a single alarm, so
        // the reminder fires once rather than every week.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

        // Needs the host activity's menu_wrapper_anchor view. The snackbar confirms the reminder,
        // and its "Action" button has no listener.
        Snackbar snackbar =
                Snackbar.make(getActivity().findViewById(R.id.menu_wrapper_anchor), R.string.get_notified_snackbar_msg, Snackbar.LENGTH_SHORT);
        snackbar.setAction("Action", null);
        snackbar.show();

    }

    /**
     * Only the OK button schedules anything. The notification is built at that moment, so it uses
     * whatever coverBitmap holds then, plus this fragment's planning start time and day key.
     */
    private void showNotifyDialog(String title){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.get_notified_dialog_msg, title));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                scheduleNotification(buildNotification(planning.title, planning.shortDescription, coverBitmap), planning.hourStart, dayKey);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PlaybackController, otherwise attaching throws.
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the host's back button and sets the app-bar title. Both views come from the
        // activity layout, so the host must provide these ids.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
        AppCompatTextView appBarTitle = getActivity().findViewById(R.id.main_textview_title);
        appBarTitle.setText(R.string.planning);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




}
