/*
 * Shows a list of radio frequencies, each row giving a description text and a frequency text, with
 * no click handling. The constructor copies the given list into items, and every count and bind
 * reads items, so replaceItems can clear and refill that copy and redraw all rows without touching
 * the caller's list.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radiocafe.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.model.RadioFrequency;

import java.util.ArrayList;

public class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.FrequencyHolder> {

    private final PlaybackController host;

    private final ArrayList<RadioFrequency> frequencies;

    /**
     * Adapter-owned list; changes the caller makes to its own list do not reach the rows until
     * replaceItems is called.
     */
    private ArrayList<RadioFrequency> items = new ArrayList<>();

    public FrequencyAdapter(ArrayList<RadioFrequency> result,PlaybackController host) {
        this.frequencies=result;
        this.host=host;

        items.addAll(frequencies);
    }

    @Override
    public int getItemCount() {

        // Rows come from the copy in items, which replaceItems refreshes.
        return items.size();
    }

    /**
     * Clears before adding, so the rows become exactly the new list with nothing kept from the old
     * one; an empty list leaves no rows.
     */
    public void replaceItems(ArrayList<RadioFrequency> frequencies){
        items.clear();
        items.addAll(frequencies);
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(final FrequencyHolder holder, final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public FrequencyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_frequence_item, parent, false);
        return new FrequencyHolder(view);
    }

    public class FrequencyHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final AppCompatTextView descView;
        final AppCompatTextView freqView;
        RadioFrequency frequency;

        FrequencyHolder(View view){
            super(view);
            itemView=view;

            descView = view.findViewById(R.id.frequence_desc_textview);
            freqView = view.findViewById(R.id.frequence_freq_textview);

            // Colours come from static fields on MainActivity and are applied once, when the
            // holder is created.
            descView.setTextColor(MainActivity.accentColor);
            freqView.setTextColor(MainActivity.subtitleColor);
        }

        void bind(RadioFrequency frequency){
            this.frequency=frequency;

            // Both texts are set on every bind so a recycled holder drops the previous row's
            // values.
            descView.setText(frequency.desc);
            freqView.setText(frequency.freq);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + frequency.desc +" "+frequency.freq+ "'";
        }
    }
}
