/*
 * Shows one row per song category, taken from the keys of a sorted map of category name to songs,
 * with a thumbnail from the first song's image and the category name as title. Rows are indexed
 * through the categories list, which copies the map's keys in ascending order, so a row's position
 * is also that key's index in sorted order. Tapping a row asks the host for the chart tab's
 * wrapper fragment and swaps a ChartListFragment, built from the whole map and the tapped
 * position, into that wrapper's anchor with a back stack entry. updateCategories replaces the map
 * and the key list together before redrawing.
 */
package com.telvenia.radioxdevel.adapters;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.ChartListFragment;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    private final PlaybackController host;
    /**
     * The click listeners read this field when tapped, not when bound, so a tap after
     * updateCategories passes the newer map.
     */
    private TreeMap<String, ArrayList<Song>> songsByCategory;

    private static final String TAG = "a";

    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<String> allCategories = new ArrayList<>();

    public CategoryAdapter(TreeMap<String, ArrayList<Song>> result, PlaybackController host) {
        this.songsByCategory = result;
        // TreeMap keys iterate in ascending order, so keys "Pop" and "Jazz" become row 0 "Jazz"
        // and row 1 "Pop".
        categories.addAll(result.keySet());
        this.host = host;

        allCategories.addAll(categories);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Map and key list are swapped together so every position still names a key present in the
     * map; all rows are redrawn because no finer change is reported.
     */
    public void updateCategories(TreeMap<String, ArrayList<Song>> result) {
        this.songsByCategory = result;
        categories = new ArrayList<>(result.keySet());
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, final int position) {

        // bind reads the category's first song, so an empty song list throws
        // IndexOutOfBoundsException; it is logged here, and the click listener is not set for that
        // bind.
        try{
            holder.bind(categories.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index captured at bind time; the host's chart tab must hold
                    // a ChartWrapperFragment or the cast below fails.
                    if(host!=null){

                        ChartWrapperFragment wrapperFragment=(ChartWrapperFragment)host.getFragment(MainActivity.chartTab);

                        FragmentTransaction transaction = wrapperFragment.getChildFragmentManager().beginTransaction();
                        Fragment fragment = ChartListFragment.newInstance(songsByCategory,position);
                        transaction.replace(R.id.chart_wrapper_anchor,fragment,ChartListFragment.TAG);
                        // The back stack entry lets Back pop the list fragment and return to the
                        // categories inside the same wrapper.
                        transaction.addToBackStack(ChartListFragment.TAG);
                        transaction.commit();
                    }
                }
            });

        }catch (IndexOutOfBoundsException ex){
            Log.e(TAG,ex.toString());
        }
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_category_item, parent, false);
        return new CategoryHolder(view);
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        String category;

        CategoryHolder(View view){
            super(view);
            itemView=view;

            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = view.findViewById(R.id.podcast_category_title_textview);

            // The colour is read once per holder from a static field, so a later change reaches
            // only holders created afterwards.
            titleView.setTextColor(MainActivity.subtitleColor);
        }

        void bind(String category){
            this.category=category;

            // The category's picture is its first song's image.
            String imgUrl = songsByCategory.get(category).get(0).image;
            // Picasso rejects an empty path, so a non-empty value is passed and the load is left
            // to end in the error image set below.
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = "asd";
            }

            RequestCreator creator=Picasso.with(itemView.getContext()).load(imgUrl);

            creator.transform(AppUtils.createScaleTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(R.mipmap.ic_launcher);
            creator.into(thumbnail);

            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + category + "'";
        }
    }
}
