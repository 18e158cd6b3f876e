/*
 * ViewPager that reports any MapView child as scrollable, so horizontal drags over a map move the
 * map instead of switching pages.
 */
package it.lannora.gtsatsystem;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.MapView;

public class CustomViewPager extends ViewPager {

    private static final String DEBUG_TAG = "CustomViewPager";

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true here stops the pager from taking the drag as a page swipe.
        if (v instanceof MapView) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
