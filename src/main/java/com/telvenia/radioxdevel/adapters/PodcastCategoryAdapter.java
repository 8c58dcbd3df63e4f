/*
 * Shows one row per key of a sorted map from category name to podcasts, choosing its row layout
 * and fallback image by how many categories there are. The names are copied from the map's keys,
 * so row order follows the TreeMap's sorted key order and each position indexes that order.
 * Binding takes the picture from the first podcast in the category, and a tap opens a podcast list
 * for that category. setCategoryMap replaces both the map and the names and redraws.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.telvenia.radioxdevel.fragments.PodcastItemListFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.CategoryViewHolder> {
    /**
     * With 4 or more categories the adapter uses fragment_podcast_category_item and the launcher
     * icon as fallback; with 0 to 3 it uses fragment_podcast_category_item_2 and the logo bitmap.
     */
    public static final Integer COLUMN_THRESHOLD = 4;
    private final PlaybackController host;
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> allCategoryNames = new ArrayList<>();
    private Drawable placeholder;

    public PodcastCategoryAdapter(TreeMap<String, ArrayList<Podcast>> categoryList, PlaybackController host) {
        categoryMap = categoryList;
        categoryNames.addAll(categoryList.keySet());
        this.host = host;
        allCategoryNames.addAll(categoryNames);
        // The placeholder follows the count at construction only, while onCreateViewHolder
        // compares the current count each time it inflates a row.
        if (categoryNames.size() >= COLUMN_THRESHOLD) {
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        } else {
            Bitmap placeholderBitmap = RadioTelveniaApplication.getRadioResult().getNavigationLogoBitmap();
            if (placeholderBitmap == null) {
                placeholderBitmap = RadioTelveniaApplication.getRadioResult().getDefaultAudioCoverBitmap();
            }
            // Same fallback as the news adapter: the navigation logo, else the default audio
            // cover.
            placeholder = new BitmapDrawable(((MainActivity) host).getResources(), placeholderBitmap);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // E.g. 3 categories give the _2 layout and 5 give the other; viewType is not read, so
        // every row inflated at one time uses the same layout.
        Integer category_layout = categoryNames.size() >= COLUMN_THRESHOLD ? R.layout.fragment_podcast_category_item : R.layout.fragment_podcast_category_item_2;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(category_layout, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        holder.bind(categoryNames.get(position)); //Init the holder
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTab);
                    FragmentTransaction transaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                    // Passes the whole map with the row index rather than the category name
                    // itself.
                    PodcastItemListFragment fragment = PodcastItemListFragment.newInstanceForCategories(categoryMap, position);
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, PodcastItemListFragment.TAG);
                    transaction.addToBackStack(PodcastItemListFragment.TAG);
                    transaction.commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryNames.size();
    }

    public void setCategoryMap(TreeMap<String, ArrayList<Podcast>> newCategoryMap) {
        categoryMap = newCategoryMap;
        // Names are copied into a fresh list, while the new map is stored by reference and not
        // copied.
        ArrayList<String> categories = new ArrayList<>(newCategoryMap.keySet());
        categoryNames = categories;
        notifyDataSetChanged();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final View itemView;
        String category;

        CategoryViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_category_title_textview);
            titleView.setTextColor(MainActivity.subtitleColor);
        }

        void bind(String category) {
            this.category = category;
            int firstPodcastIndex = 0;
            String imgUrl = null;
            // If category does not contain items, ignore it
            if (categoryMap.get(category).isEmpty()) {
            } else {
                // Relies on category being a key of categoryMap, which holds because the names
                // come from its keySet. The first podcast's categoryImage is used, else its
                // thumbnail; an empty category leaves imgUrl null.
                imgUrl = categoryMap.get(category).get(firstPodcastIndex).categoryImage; //Default thumbnail
                if (TextUtils.isEmpty(imgUrl)) {
                    imgUrl = categoryMap.get(category).get(firstPodcastIndex).thumbnail;
                }
            }
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd"; // Hack to force Picasso onErrorHandler
            }
            Picasso.with(itemView.getContext())
                    .load(imgUrl)
                    .transform(AppUtils.createScaleTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            titleView.setText(category);
        }

        @Override
        public String toString() {
            // Uses the bound category name, which is null until bind has run.
            return super.toString() + " '" + category + "'";
        }
    }
}
