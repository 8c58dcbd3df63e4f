/*
 * Lists video podcasts in the news row layout, with a dark layer over each thumbnail, the date
 * hidden and the title block shown only when there is a title. Binding, clicks and the item count
 * all read videoList, the list object passed to the constructor, so changes made to that list by
 * its owner appear once the adapter is notified. A tap on a row whose url is a YouTube embed link
 * calls the play tab's stop methods, then passes the url to the host after a delay; any other row
 * ignores taps.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.VideoPodcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    private final ArrayList<VideoPodcast> videoList;
    private final PlaybackController host;
    private ArrayList<VideoPodcast> items = new ArrayList<>();
    private Drawable placeholder;

    public VideoAdapter(ArrayList<VideoPodcast> items, PlaybackController host) {
        videoList = items;
        this.host = host;
        this.items.addAll(items);
        Bitmap placeholderBitmap = RadioTelveniaApplication.getRadioResult().getNavigationLogoBitmap();
        if (placeholderBitmap == null) {
            placeholderBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        }
        // Built once and shared by every row as Picasso's error image; the cast requires the host
        // to be a MainActivity.
        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), placeholderBitmap);
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the news row layout; bind hides or shows the parts that video rows use
        // differently.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new VideoAdapter.VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        holder.bind(videoList.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // position is the value captured at bind time, so the url is read from
                    // videoList at that index when the tap happens.
                    final String url = videoList.get(position).url;
                    // check if item is a youtube video
                    if (!TextUtils.isEmpty(url)
                            && (url.toLowerCase().contains("youtube.com/embed/"))) {

                        // getFragment may return null when there is no play tab, and then only the
                        // logging and the delayed openUrl run.
                        PlayFragment playFragment = (PlayFragment) host.getFragment(MainActivity.playTab);
                        if (playFragment != null) {
                            playFragment.stopPlayback(true);
                            playFragment.stopVideo();
                            PlayVideoActivity.setWasPlaying(false);
                        }

                        RadioTelveniaApplication.logEvent("PODCAST_video_play");
                        // 250 ms delay before openUrl, after the stop calls, on the calling
                        // thread's looper.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openUrl(url);
                            }
                        }, 250);
                    }
                }
            }
        });
        // Returning false reports the long press as not handled by this listener.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts videoList, the constructor's list, so the count and the bound rows match only
        // while that list is unchanged or the adapter has been notified.
        return videoList.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatImageView playIcon;
        final AppCompatTextView darkLayer;
        final LinearLayout titleLayout;
        final View itemView;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;
        VideoPodcast item;

        VideoViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.news_img_imageview);
            playIcon = view.findViewById(R.id.news_item_play_imageview);
            darkLayer = view.findViewById(R.id.news_dark_layer);
            titleLayout = view.findViewById(R.id.news_item_title_layout);
            dateView = view.findViewById(R.id.news_pub_date_textview);
            titleView = view.findViewById(R.id.news_title_textview);
            // Only the title colour is set here, once per inflated row.
            titleView.setTextColor(MainActivity.subtitleColor);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }

        void bind(final VideoPodcast item, int position) {
            this.item = item;
            String imgUrl = item.image;
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd"; // Hack to force Picasso onErrorHandler
            }
            Picasso.with(itemView.getContext())
                    .load(imgUrl)
                    .transform(AppUtils.createScaleTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);

            // The icon follows any non-empty url, including one that a tap ignores because it is
            // not an embed link.
            playIcon.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
            // Set on every bind so a recycled row always shows the same date and dark-layer state.
            dateView.setVisibility(View.GONE);
            darkLayer.setVisibility(View.VISIBLE);

            String titleText = item.title;
            if (!TextUtils.isEmpty(titleText)) {
                titleLayout.setVisibility(View.VISIBLE);
                titleView.setText(titleText);
            } else {
                // Hides the whole title block when there is no title.
                titleLayout.setVisibility(View.GONE);
            }
        }

    }
}
