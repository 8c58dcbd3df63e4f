/*
 * Shows one row per news category from a sorted map of category name to articles, with a thumbnail
 * chosen from that category's articles and the category name; tapping a row opens a
 * NewsListFragment inside the menu tab's wrapper. Thumbnail addresses come from thumbnailUrl,
 * which turns a YouTube embed link into the video's still-image address or falls back to the
 * article's url, and firstThumbnailUrl picks the first article that yields one. When a load fails,
 * the error image is a drawable built once in the constructor from the app's navigation logo or,
 * if that is null, its default audio cover. updateCategories posts its swap to the main looper, so
 * callers on any thread can use it.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsCategoryAdapter extends RecyclerView.Adapter<NewsCategoryAdapter.NewsCategoryHolder> {
    private final PlaybackController host;
    /**
     * Read by bind and by click handlers when they run, so it must contain every key listed in
     * categories.
     */
    private TreeMap<String, ArrayList<NewsItem>> articlesByCategory;
    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<String> allCategories = new ArrayList<>();
    private Drawable placeholder;

    /**
     * host must be a MainActivity, because its resources are reached through a cast below.
     */
    public NewsCategoryAdapter(TreeMap<String, ArrayList<NewsItem>> articles, PlaybackController host) {
        this.articlesByCategory = articles;
        categories.addAll(articles.keySet());
        this.host = host;

        allCategories.addAll(categories);

        Bitmap placeHolderBitmap = RadioTelveniaApplication.getRadioResult().getNavigationLogoBitmap();
        if (placeHolderBitmap == null) {
            placeHolderBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
        }
        // Built once and shared by every holder as the error image.
        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), placeHolderBitmap);
    }

    static String thumbnailUrl(NewsItem featured) {
        String out = "";
        boolean poster = TextUtils.isEmpty(featured.videoLink);
        if (!poster) {
            String id = youtubeId(featured.videoLink);
            if (id != null && !TextUtils.isEmpty(id)) {
                out = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
            } else if (!TextUtils.isEmpty(featured.url)) {
                out = featured.url;
            }
        } else if (!TextUtils.isEmpty(featured.url)) {
            out = featured.url;
        }
        return out;
    }

    /**
     * With allItems true, articles are scanned in order and the first non-empty address wins, or
     * "" when none has one; with false, only the first article is used, so the list must not be
     * empty.
     */
    static String firstThumbnailUrl(ArrayList<NewsItem> items, Boolean allItems) {
        String img = "";
        if(allItems){
            for(NewsItem item: items){
                String nextImg = thumbnailUrl(item);
                if(!TextUtils.isEmpty(nextImg)){
                    img = nextImg;
                    break;
                }
            }
        }else {
            img = thumbnailUrl(items.get(0));
        }

        return img;
    }

    /**
     * Returns what follows the embed marker up to any query string, or "" when the marker is
     * absent.
     */
    private static String youtubeId(String embed) {
        String marker = "www.youtube.com/embed/";
        int markerIndex = embed.indexOf(marker);
        if (markerIndex < 0) {
            return "";
        }
        int si = markerIndex + marker.length();
        int ei = embed.indexOf('?', si);
        if (ei < 0) {
            ei = embed.length();
        }
        return embed.substring(si, ei);
    }

    /**
     * The map and key list are swapped inside the posted runnable so both change together on the
     * main thread, where RecyclerView reads them; the caller returns before the swap happens.
     */
    public void updateCategories(final TreeMap<String, ArrayList<NewsItem>> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                articlesByCategory = result;
                categories = new ArrayList<>(result.keySet());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(final NewsCategoryHolder holder, final int position) {
        holder.bind(categories.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // position is the index from bind time; the menu tab must hold a
                    // MenuWrapperFragment, and the back stack entry lets Back return to the
                    // categories.
                    MenuWrapperFragment wrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTab);
                    FragmentTransaction transaction = wrapperFragment.getChildFragmentManager().beginTransaction();
                    androidx.fragment.app.Fragment fragment = NewsListFragment.newInstance(articlesByCategory, position);
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, NewsListFragment.TAG);
                    transaction.addToBackStack(NewsListFragment.TAG);
                    transaction.commit();
                }
            }
        });
    }

    @Override
    public NewsCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_category_item, parent, false);
        return new NewsCategoryHolder(view);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class NewsCategoryHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        String category;

        NewsCategoryHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.news_category_thumbnail_imageview);
            titleView = view.findViewById(R.id.news_category_title_textview);
            titleView.setTextColor(MainActivity.subtitleColor);
        }

        void bind(String category) {
            this.category = category;
            // Every article is scanned, so a category whose first article has no image still gets
            // one from a later article; when none is found, the substitute path below is used.
            String imgUrl = firstThumbnailUrl(articlesByCategory.get(category), true);
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd";
            }
            RequestCreator creator = Picasso.with(itemView.getContext()).load(imgUrl);
            creator.transform(AppUtils.createScaleTransformation());
            creator.placeholder(R.drawable.grey_background);
            // Failed loads show the logo-based drawable from the constructor rather than the
            // launcher icon.
            creator.error(placeholder);
            creator.into(thumbnail);
            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + category + "'";
        }
    }
}
