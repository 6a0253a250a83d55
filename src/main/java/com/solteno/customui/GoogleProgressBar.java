/*
 * Progress bar whose indeterminate drawable is a DotsDrawable built from the R.array.google_colors
 * resource. When that array is empty, the palette's own colors are used instead.
 */
package com.solteno.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.Qualavio.controlcenter.R;

import unnamed.DotsDrawable;

public class GoogleProgressBar extends ProgressBar {

    public GoogleProgressBar(Context context) {
        this(context, null);
    }

    public GoogleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public GoogleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor preview this block is skipped, so the style's own indeterminate
        // drawable stays in place.
        if (!isInEditMode()) {
            DotsDrawable.ColorPalette palette = new DotsDrawable.ColorPalette(context);
            int[] colorList = getResources().getIntArray(R.array.google_colors);
            if (colorList != null && colorList.length != 0)
                palette.colors = colorList;
            setIndeterminateDrawable(new DotsDrawable(palette.colors));
        }
    }
}
