/*
 * Shows news items as rows with a thumbnail, an optional play icon, a reformatted publication date
 * and a title, and decides what a tap on a row opens. The constructor copies the given list into
 * items and builds one fallback image from the app's radio result. updateItems later replaces that
 * copy and redraws every row. onBindViewHolder hands each entry to NewsViewHolder.bind, then
 * attaches a click listener that reads the holder's item at click time, so the handler always
 * follows whatever the row last bound. The host must be a MainActivity, because its resources are
 * reached through a cast.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.telvenia.radioxdevel.fragments.WebFragment;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * List adapter for news items; rows come from a copy of the list passed to the constructor, which
 * updateItems replaces, and taps either hand a YouTube embed link to the host or open other links
 * in a web fragment.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private final ArrayList<NewsItem> newsList;
    private final PlaybackController host;
    /**
     * Separate copy filled by the constructor and by updateItems; binding and the item count read
     * it.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();
    private Drawable placeholder;

    public NewsAdapter(ArrayList<NewsItem> items, PlaybackController host) {
        newsList = items;
        this.host = host;
        this.items.addAll(items);
        // Placeholder bitmap comes from getNavigationLogoBitmap, with getDefaultAudioCoverBitmap as the
        // fallback when that returns null.
        Bitmap placeholderBitmap = RadioTelveniaApplication.getRadioResult().getNavigationLogoBitmap();
        if (placeholderBitmap == null) {
            placeholderBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        }
        // Built once and shared by every row as Picasso's error image, so all failed or missing
        // thumbnails show the same logo until a new adapter is made.
        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), placeholderBitmap);
    }

    /**
     * Replaces the copy that drives binding and the count.
     */
    public void updateItems(ArrayList<NewsItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // Reports a full data change, so every visible row is rebound with the new copy instead of
        // being updated item by item.
        notifyDataSetChanged();
    }

    @Override
    public NewsAdapter.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout's size parameters resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new NewsAdapter.NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        holder.bind(items.get(position));
        // Each rebind replaces the row's previous listener, and holder.item is read only when the
        // click happens, so a recycled row never opens the entry it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    RadioTelveniaApplication.logEvent("NEWS_display_details");
                    final String videoLink = holder.item.videoLink;
                    final String link = holder.item.link;
                    // YouTube link: stop current playback, then pass the link to the host
                    if (!TextUtils.isEmpty(videoLink)
                            && videoLink.toLowerCase().contains("youtube.com/embed/")) {
                        // The check is on the lowercased link, so an embed link with upper-case
                        // letters still matches. getFragment may return null when the play tab is
                        // absent, and then only the delayed openUrl runs.
                        PlayFragment playFragment = (PlayFragment) host.getFragment(MainActivity.playTab);
                        if (playFragment != null) {
                            playFragment.stopPlayback(true);
                            playFragment.stopVideo();
                            PlayVideoActivity.setWasPlaying(false);
                        }
                        // new Handler() binds to the looper of the thread running onClick, the
                        // main thread, and runs openUrl 250 ms after the stop calls above.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                host.openUrl(videoLink);
                            }
                        }, 250);
                    } else {
                        // Check if it is a link
                        if ((link != null) && (!link.equals("null") && !link.equals(""))) {
                            // A link that is null, empty or the literal text "null" is ignored, so
                            // such a row does nothing on tap.
                            host.showFragment(WebFragment.newInstanceWithUrl(link));
                        }
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the copy, so entries later added to the constructor's list appear only after
        // updateItems passes them in.
        return items.size();
    }

    /**
     * Holds one row's views, looked up once per inflated layout, and the item last bound to it,
     * which the click listener reads.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatImageView playIcon;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;
        final View itemView;
        NewsItem item;

        NewsViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.news_img_imageview);
            playIcon = view.findViewById(R.id.news_item_play_imageview);
            dateView = view.findViewById(R.id.news_pub_date_textview);
            titleView = view.findViewById(R.id.news_title_textview);
        }

        /**
         * Picks the zone letter from the text: an input containing "GMT" or "PDT" gets z, a zone
         * name, and any other input gets Z, a numeric offset such as +0200. Parsing uses a US
         * locale for day and month names; the output pattern, full day name, day, month name and
         * year, uses the default locale. On ParseException the input is returned unchanged apart
         * from the capitalization, which upper-cases only the first character.
         */
        private String formatPubDate(String pubDate) {
            String dateForm = "EEE, dd MMM yyyy HH:mm:ss ";
            if (pubDate.contains("GMT") || pubDate.contains("PDT")) {
                dateForm += "z";
            } else {
                dateForm += "Z";
            }
            SimpleDateFormat formatIn = new SimpleDateFormat(dateForm, Locale.US);
            try {
                Date date = formatIn.parse(pubDate);
                pubDate = new SimpleDateFormat("EEEE d MMMM yyyy").format(date);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
            return StringUtils.capitalize(pubDate);
        }

        @Override
        public String toString() {
            // Reads item.title, so calling this before bind has set item throws a
            // NullPointerException.
            return super.toString() + " '" + item.title + "'";
        }

        void bind(NewsItem item) {
            this.item = item;
            String newsUrl = NewsCategoryAdapter.thumbnailUrl(item);
            Log.d(TAG, "getNewsCoverUrl " + newsUrl);
            if (TextUtils.isEmpty(newsUrl)) {
                newsUrl = "asd"; // Hack to force Picasso onErrorHandler
            }
            // The grey drawable shows while loading and the shared logo on failure;
            // into(thumbnail) also cancels any load still pending for this recycled view.
            Picasso.with(itemView.getContext())
                    .load(newsUrl)
                    .transform(AppUtils.createScaleTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            // The icon depends only on videoLink being non-empty, not on it being an embed link,
            // so a row with the icon may still fall through to the plain link on tap.
            playIcon.setVisibility(TextUtils.isEmpty(item.videoLink) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(item.pubDate)) {
                // Empty dates and titles hide their view; others show it again on a recycled row.
                dateView.setVisibility(View.GONE);
            } else {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(formatPubDate(item.pubDate));
            }
            if (TextUtils.isEmpty(item.title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(item.title);
            }
        }
    }

    /**
     * Log tag used by both logging calls in the holder.
     */
    private static final String TAG = "g";
}
