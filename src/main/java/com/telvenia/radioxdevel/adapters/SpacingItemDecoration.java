/*
 * Insets every RecyclerView item equally on all four sides, converting a fixed dp amount to pixels
 * at the parent's screen density.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves 4 dp around every item, so neighbouring items sit 8 dp apart.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING_DP = 4;

    public SpacingItemDecoration() {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Rounded to whole pixels: at density 2.75, 4 dp gives 11 px on each side.
        int spacing = Math.round(SPACING_DP * parent.getResources().getDisplayMetrics().density);
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
