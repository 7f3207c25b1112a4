/*
 * Keeps two banner views in one ViewSwitcher and shows one at a time: showOnly makes the chosen
 * child visible and every other child GONE, optionally animated, and records the choice so
 * getInvisibleChildIndex can name the child that is free for the next load.
 */
package com.lorrafen.ads;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 * Switcher of the two banner views: one is shown while the other loads.
 */
public class BannerSwitcher extends ViewSwitcher {

    /**
     * Index of the child shown by showOnly. The first child added is the one shown at first.
     */
    private int shownIndex;

    public BannerSwitcher(Context context) {
        super(context);
    }

    /**
     * Shows the child at index and hides the other one, with the in and out animations only when
     * animate is true. It does not go through setDisplayedChild: ViewAnimator has a showOnly of
     * its own, package-private, that some runtimes let this method override.
     */
    public void showOnly(int index, boolean animate) {
        Animation inAnimation = getInAnimation();
        Animation outAnimation = getOutAnimation();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i == index) {
                if (animate && inAnimation != null) {
                    child.startAnimation(inAnimation);
                }
                child.setVisibility(View.VISIBLE);
            } else {
                // Only a child that was visible gets the out animation; a child that is already
                // gone is not animated away again.
                if (animate && outAnimation != null && child.getVisibility() == View.VISIBLE) {
                    child.startAnimation(outAnimation);
                } else if (child.getAnimation() == inAnimation) {
                    // A hidden child still holding the in animation from an earlier show has it
                    // cleared, so it does not keep animating while gone.
                    child.clearAnimation();
                }
                child.setVisibility(View.GONE);
            }
        }
        shownIndex = index;
    }

    /**
     * @return index of the child that is not shown
     */
    public int getInvisibleChildIndex() {
        // Example: after showOnly(0, ...) this returns 1, and after showOnly(1, ...) it returns 0.
        return shownIndex == 0 ? 1 : 0;
    }
}
