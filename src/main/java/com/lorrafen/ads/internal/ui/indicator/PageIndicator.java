/*
 * Draws a vertically centered, horizontally packed row of round dots, one per page, with the
 * selected dot larger and in the selected color. Every constructor builds two oval drawables and
 * then the dots. setColors and setSelectedIndex only restyle the existing children through
 * updateDots, which relies on child i being the dot for index i, the order buildDots adds them in.
 */
package com.lorrafen.ads.internal.ui.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class PageIndicator extends ConstraintLayout {

    /**
     * Dot diameters in dp; the selected dot uses the large one, every other dot the small one.
     */
    private static final int SMALL_DOT_SIZE = 6;
    private static final int LARGE_DOT_SIZE = 8;

    private float density;

    private int selectedColor = Color.parseColor("#13a7dc");
    private int unselectedColor = Color.parseColor("#b3e2f4");

    private GradientDrawable inactiveDrawable;
    private GradientDrawable activeDrawable;

    private int selectedIndex;
    /**
     * Fixed at two; buildDots reads it once, during construction.
     */
    private int dotCount = 2;

    public PageIndicator(Context context) {
        super(context);
        // Field initializers have already run here, so the drawables pick up the default colors.
        initDrawables();
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables();
    }

    public void setColors(int unselectedColor, int selectedColor) {
        this.unselectedColor = unselectedColor;
        this.selectedColor = selectedColor;

        // the dots share these drawables, so recolor them
        inactiveDrawable.setColor(unselectedColor);
        activeDrawable.setColor(selectedColor);

        updateDots();
    }

    /**
     * Negative or unchanged indexes are ignored; an index at or past the dot count leaves every
     * dot small and inactive.
     */
    public void setSelectedIndex(int index) {
        if (index < 0) {
            return;
        }

        if (index == selectedIndex) {
            return;
        }

        this.selectedIndex = index;

        updateDots();
    }

    private void initDrawables() {
        density = getResources().getDisplayMetrics().density;

        inactiveDrawable = new GradientDrawable();
        inactiveDrawable.setColor(unselectedColor);
        inactiveDrawable.setSize(getMeasuredWidth(), getMeasuredHeight());
        inactiveDrawable.setShape(GradientDrawable.OVAL);

        activeDrawable = new GradientDrawable();
        activeDrawable.setColor(selectedColor);
        activeDrawable.setSize(getMeasuredWidth(), getMeasuredHeight());
        activeDrawable.setShape(GradientDrawable.OVAL);

        buildDots();
    }

    private void buildDots() {
        removeAllViews();

        for (int i = 0; i < dotCount; i++) {

            // size
            int size = selectedIndex == i ? LARGE_DOT_SIZE : SMALL_DOT_SIZE;
            size = dpToPx(size);

            // Ids start at 1 because ConstraintLayout uses 0 as PARENT_ID, so dot i gets id i + 1
            // and its neighbours are id - 1 and id + 1.
            int id = i + 1;

            LayoutParams params = new LayoutParams(size, size);
            // ConstraintLayout takes the chain style from the chain head, the first dot, so the
            // packed dots sit together in the middle.
            params.horizontalChainStyle = LayoutParams.CHAIN_PACKED;
            // 4 dp on each side leaves 8 dp between neighbouring dots.
            params.leftMargin = dpToPx(4);
            params.rightMargin = dpToPx(4);
            params.topMargin = dpToPx(4);
            params.bottomMargin = dpToPx(4);

            View dot = new View(getContext());
            dot.setBackground(selectedIndex == i ? activeDrawable : inactiveDrawable);
            dot.setId(id);

            // chain the dots horizontally by their ids
            if (i == 0) {
                params.startToStart = LayoutParams.PARENT_ID;
                params.endToStart = id + 1;
            } else if (i == dotCount - 1) {
                params.startToEnd = id - 1;
                params.endToEnd = LayoutParams.PARENT_ID;
            } else {
                params.startToEnd = id - 1;
                params.endToStart = id + 1;
            }

            // Pinning top and bottom to the parent centers each dot vertically.
            params.topToTop = LayoutParams.PARENT_ID;
            params.bottomToBottom = LayoutParams.PARENT_ID;

            addView(dot, params);
        }

        // Measuring with the screen size as an AT_MOST limit gives the view a measured size for
        // the new dots before any layout pass.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        measure(widthSpec, heightSpec);
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            int size = selectedIndex == i ? LARGE_DOT_SIZE : SMALL_DOT_SIZE;
            size = dpToPx(size);

            // Only width, height and background change, so the chain constraints set in buildDots
            // stay in place.
            LayoutParams params = (LayoutParams) dot.getLayoutParams();
            params.width = size;
            params.height = size;
            dot.setLayoutParams(params);

            dot.setBackground(selectedIndex == i ? activeDrawable : inactiveDrawable);
        }
    }

    /**
     * Scales dp by the screen density and truncates: at density 2.0, 6 dp gives 12 px; at 1.33, 6
     * dp gives 7.98 and so 7 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density);
    }
}
