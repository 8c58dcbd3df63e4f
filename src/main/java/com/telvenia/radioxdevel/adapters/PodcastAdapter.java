/*
 * Lists podcasts with a thumbnail, a title and an optional short description, and decides on tap
 * where each one leads. The constructor and updateItems fill a private copy that binding, clicks
 * and the count all read. A podcast with media opens its details screen; one without media opens a
 * list of its videos, or, when it has none, its plain link through the host. Details and
 * video-list screens replace the content of the menu tab's wrapper fragment and go on its back
 * stack, so Back returns here.
 */
package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastVideoListFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {
    private final ArrayList<Podcast> podcastList;
    private final PlaybackController host;
    private ArrayList<Podcast> items = new ArrayList<>();

    public PodcastAdapter(ArrayList<Podcast> items, PlaybackController host) {
        podcastList = items;
        this.host = host;
        this.items.addAll(items);
    }

    @Override
    public PodcastAdapter.PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastAdapter.PodcastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PodcastViewHolder holder, final int position) {
        // The click handler uses the bound position, not holder.item, so it reads items again on
        // each click.
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // If it is a podcast (audio)
                    if (!TextUtils.isEmpty(items.get(position).media)) {
                        RadioTelveniaApplication.logEvent("PODCAST_display_details");
                        MenuWrapperFragment menuWrapperFragment = ((MenuWrapperFragment) host.getFragment(MainActivity.menuTab));
                        FragmentTransaction transaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                        PodcastDetailsFragment fragment = PodcastDetailsFragment.newInstance(items, position);
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, PodcastDetailsFragment.TAG);
                        transaction.addToBackStack(PodcastDetailsFragment.TAG);
                        transaction.commit();
                    } else {
                        // If podcast does not have videos but it has link
                        if (items.get(position).getVideos().isEmpty()) {
                            if (TextUtils.isEmpty(items.get(position).media)
                                    && !TextUtils.isEmpty(items.get(position).link)) {
                                RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                                final Podcast podcast = items.get(position);
                                // The link opens only when it is neither empty nor the text
                                // "null"; in any other case the tap just logs the event.
                                if (!podcast.link.equals("") && !podcast.link.equals("null")) {
                                    // Binds to the main looper, since onClick runs there, and
                                    // opens the link 250 ms after the tap.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            host.openUrl(podcast.link);
                                        }
                                    }, 250);
                                }
                            }
                            // Otherwise initialize list fragment with the videos
                        } else {
                            RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                            MenuWrapperFragment menuWrapperFragment = ((MenuWrapperFragment) host.getFragment(MainActivity.menuTab));
                            FragmentTransaction transaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                            // Like the details screen, the video list receives the full list and
                            // the position rather than one podcast.
                            PodcastVideoListFragment fragment = PodcastVideoListFragment.newInstance(items, position);
                            transaction.replace(R.id.menu_wrapper_anchor, fragment, PodcastVideoListFragment.TAG);
                            transaction.addToBackStack(PodcastVideoListFragment.TAG);
                            transaction.commit();
                        }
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

    /**
     * Replaces the copy that drives rows, clicks and the count.
     */
    public void updateItems(ArrayList<Podcast> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PodcastViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;
        final View itemView;
        Podcast item;

        PodcastViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_title_textview);
            contentView = view.findViewById(R.id.podcast_content_textview);
            // Colours are set once per inflated row from MainActivity's static value, not on each
            // bind.
            titleView.setTextColor(MainActivity.subtitleColor);
            contentView.setTextColor(MainActivity.subtitleColor);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }

        void bind(Podcast item) {
            this.item = item;
            // Only the thumbnail field is tried here; an empty one ends in the launcher icon as
            // the error image.
            String imgUrl = item.thumbnail;
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd"; // Hack to force Picasso onErrorHandler
            }
            Picasso.with(itemView.getContext())
                    .load(imgUrl)
                    .transform(AppUtils.createScaleTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnail);
            titleView.setText(item.title);
            // The description view is hidden when empty and made visible again when a recycled row
            // gets a podcast that has one.
            if (TextUtils.isEmpty(item.shortDescription)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(item.shortDescription);
            }
        }
    }
}
