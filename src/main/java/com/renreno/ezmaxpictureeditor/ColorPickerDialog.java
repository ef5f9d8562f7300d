/*
 * Builds its whole layout in code inside onCreate, so nothing exists until the dialog is first
 * shown. The layout is a vertical root holding the keep bar, followed by one horizontal row per
 * COLUMNS swatches. Sizes are density-scaled pixels. The only shared state is the listener and the
 * starting colour, both fixed at construction.
 */
package com.renreno.ezmaxpictureeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renreno.ezmaxandroid.R;

/**
 * Colour picker of the picture editor: a bar showing the current colour, which closes the dialog
 * without a change, and a grid of colour swatches. Tapping a swatch reports its colour to the
 * listener and closes the dialog, so the dialog needs no cancel (the editor makes it not
 * cancelable).
 */
public class ColorPickerDialog extends Dialog {

    /**
     * Called only from swatch taps, once per tap, just before the dialog closes.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Listed in row-major grid order; twelve colours over COLUMNS give three full rows.
     */
    private static final int[] COLORS = {
        Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN,
        Color.CYAN, Color.BLUE, 0xFF8800FF, Color.MAGENTA,
        Color.WHITE, Color.GRAY, Color.BLACK, 0xFF8B4513
    };
    /**
     * A new row starts whenever i % COLUMNS is 0, so i = 4 opens the second row; a length not
     * divisible by it leaves a shorter last row.
     */
    private static final int COLUMNS = 4;

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.editor_pick_color_title);

        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Truncated to whole pixels: at density 1.5 a cell is 72 px and a gap is 6 px.
        int cell = (int) (48 * density);
        int gap = (int) (4 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(gap, gap, gap, gap);

        Button keep = new Button(context);
        keep.setText(R.string.editor_keep_color);
        keep.setBackgroundColor(mInitialColor);
        // Dark text on light colours, white text on dark ones.
        int luminance = (Color.red(mInitialColor) * 299 + Color.green(mInitialColor) * 587
                + Color.blue(mInitialColor) * 114) / 1000;
        // Weighted luminance examples: blue gives 255*114/1000 = 29, below 128, so white text;
        // yellow gives 225, so black text.
        keep.setTextColor(luminance < 128 ? Color.WHITE : Color.BLACK);
        keep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams keepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell);
        keepParams.setMargins(gap, gap, gap, gap);
        root.addView(keep, keepParams);

        // Starts null, but index 0 always creates a row before the first swatch is added.
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row);
            }
            // Captured per iteration so each swatch's listener reports its own colour.
            final int color = COLORS[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.colorChanged(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell, cell);
            params.setMargins(gap, gap, gap, gap);
            row.addView(swatch, params);
        }

        setContentView(root);
    }
}
