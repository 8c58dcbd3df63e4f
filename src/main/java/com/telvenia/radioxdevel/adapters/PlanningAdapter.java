/*
 * Lists planning entries for one day key, each row showing an image, a title and a start time, and
 * opens a detail screen on tap. The constructor copies the list and stores the key; updateItems
 * swaps both on the main thread and redraws. A tap builds a PlanningDetailFragment from the row's
 * entry and the current key and places it inside the menu tab's wrapper fragment.
 */
package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
import android.os.Looper;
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
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailFragment;
import com.telvenia.radioxdevel.model.Planning;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.PlanningViewHolder> {
    private final ArrayList<Planning> planningList;
    private final PlaybackController host;
    private ArrayList<Planning> items = new ArrayList<>();
    private String dayKey;

    public PlanningAdapter(ArrayList<Planning> list, PlaybackController host, String dayKey) {
        planningList = list;
        this.host = host;
        // Copy kept in step by updateItems; rows and the count come from it.
        items.addAll(list);
        this.dayKey = dayKey;
    }

    @Override
    public PlanningAdapter.PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_planning_item, parent, false);
        return new PlanningAdapter.PlanningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlanningViewHolder holder, int position) {
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host != null) {
                    // Assumes the menu tab's fragment exists and is a MenuWrapperFragment; the
                    // detail replaces whatever is in menu_wrapper_anchor and goes on the back
                    // stack under its tag, so Back returns to this list.
                    MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) host.getFragment(MainActivity.menuTab);
                    FragmentTransaction transaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                    // dayKey is read at click time, so a tap made after a posted updateItems has
                    // run passes the new key.
                    PlanningDetailFragment fragment = PlanningDetailFragment.newInstance(holder.item, dayKey);
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, PlanningDetailFragment.TAG);
                    transaction.addToBackStack(PlanningDetailFragment.TAG);
                    transaction.commit();
                }
            }
        });
    }

    public void updateItems(final ArrayList<Planning> list, String newDayKey) {

        // Posting to the main looper lets any thread call this method; the list swap, the key
        // change and the notify then run in one main-thread step. The list is read only when the
        // runnable runs, so later changes by the caller before that moment are what get shown.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                items.clear();
                items.addAll(list);
                // The day key passed to detail fragments opened by later taps.
                dayKey = newDayKey;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class PlanningViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView hourView;
        final View itemView;
        Planning item;

        PlanningViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = view.findViewById(R.id.planning_thumbnail_imageview);
            titleView = view.findViewById(R.id.planning_title_textview);
            hourView = view.findViewById(R.id.planning_item_hour_start_textview);
            // Colours are applied once per inflated row from MainActivity's static value, so rows
            // created earlier keep the colour they were made with.
            titleView.setTextColor(MainActivity.subtitleColor);
            hourView.setTextColor(MainActivity.subtitleColor);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }

        void bind(Planning item) {
            this.item = item;
            String imgUrl = null;
            // Prefers thumbnail, then image; if both are null or empty, imgUrl stays null when it
            // reaches Picasso.
            if (item.thumbnail != null && !item.thumbnail.equals("")) {
                imgUrl = item.thumbnail;
            } else {
                if (item.image != null && !item.image.equals("")) {
                    imgUrl = item.image;
                }
            }
            Picasso.with(itemView.getContext())
                    .load(imgUrl)
                    .transform(AppUtils.createScaleTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnail);
            titleView.setText(item.title);
            // Keeps the first five characters, e.g. "08:30:00" becomes "08:30"; a shorter value
            // such as "8:30" throws StringIndexOutOfBoundsException and is shown whole.
            try {
                hourView.setText(item.hourStart.substring(0, 5));
            } catch (StringIndexOutOfBoundsException e) {
                hourView.setText(item.hourStart);
            }
        }
    }
}
