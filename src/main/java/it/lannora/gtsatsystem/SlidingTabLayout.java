/*
 * Keeps a scrollable row of tab views in step with a ViewPager. setViewPager clears the row,
 * registers a page-change listener on the pager and builds one tab per adapter page, titled from
 * the adapter. Pager scroll and selection events write the page position and scroll fraction into
 * the strip, whose onDraw paints the indicator from them; selection also marks the chosen tab and
 * scrolls the row to it. Taps go the other way, setting the pager's page from the tapped tab's
 * index. The custom tab layout and even distribution are read only while tabs are built, so they
 * must be set before setViewPager.
 */
package it.lannora.gtsatsystem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable strip with one tab per page of a ViewPager. The selected tab has an indicator
 * under it that follows the pager; tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    /**
     * One listener instance is kept so that setViewPager can unregister it from a previous pager.
     */
    private final ViewPager.OnPageChangeListener pageListener = new InternalViewPagerListener();
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewIconViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // The strip fills the width when the tabs are narrower.
        setFillViewport(true);

        tabStrip = new TabStrip(context);
        addView(tabStrip, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Layout of a tab with its title and icon TextViews. With a 0 layout or title id the tabs are
     * plain TextViews; with a 0 icon id they have no icon.
     */
    public void setCustomTabView(int layoutResId, int titleViewId, int iconViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = titleViewId;
        tabViewIconViewId = iconViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs anew from the pager's adapter, so it is called again after the pages change.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            // Unregistering stops the old pager's scrolling from moving this strip's indicator.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        // With a null pager or adapter the row stays empty and no listener is registered.
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
            // Fired by hand so the current tab is marked and the indicator placed before the pager
            // sends any event.
            pageListener.onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;

        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab's child index equals its page position, because tabs are added in page
                // order.
                viewPager.setCurrentItem(tabStrip.indexOfChild(v));
            }
        };

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;
            TextView iconView = null;

            // Both ids are needed to inflate; if the title id is not found, titleView stays null
            // and the inflated view is dropped for a plain TextView.
            if (tabViewLayoutId != 0 && tabViewTextViewId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
                if (tabViewIconViewId != 0) {
                    iconView = (TextView) tabView.findViewById(tabViewIconViewId);
                }
            }
            if (titleView == null) {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                // 16 dp in pixels, e.g. 32 px at density 2.0.
                int padding = (int) (16 * density);
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }

            titleView.setText(adapter.getPageTitle(i));
            // Only ViewPagerMainAdapter supplies glyphs through getPageIcon; other adapters leave
            // the icon view as inflated.
            if (iconView != null && adapter instanceof ViewPagerMainAdapter) {
                iconView.setTypeface(ApplicationController.getInstance().fontIconSL);
                iconView.setText(((ViewPagerMainAdapter) adapter).getPageIcon(i));
            }

            tabView.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 gives every tab an equal share of the strip; otherwise each
            // tab is as wide as its content.
            tabStrip.addView(tabView, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private class InternalViewPagerListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 toward 1 as the pager moves from page position to
            // position + 1.
            tabStrip.position = position;
            tabStrip.offset = positionOffset;
            tabStrip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.position = position;
            tabStrip.offset = 0;
            tabStrip.invalidate();

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }

            // getChildAt returns null for a position with no tab, so no scroll happens then.
            View selectedTab = tabStrip.getChildAt(position);
            if (selectedTab != null) {
                // Brings the selected tab's left edge to the left of the view, as far as the
                // scroll range allows.
                smoothScrollTo(selectedTab.getLeft(), 0);
            }
        }
    }

    /**
     * The row of tabs, drawing the indicator under the selected one and moving it while the pager
     * scrolls.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final int thickness;
        private int[] colors = {0xFF33B5E5};
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this the indicator is never drawn.
            setWillNotDraw(false);
            // 3 dp in pixels, e.g. 9 px at density 3.0.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // No tab at the position, e.g. before tabs are built or after they are cleared, or no
            // colors: nothing to draw.
            if (position >= getChildCount() || colors.length == 0) {
                return;
            }

            View tab = getChildAt(position);
            float left = tab.getLeft();
            float right = tab.getRight();

            // Between two pages the indicator lies between their tabs.
            if (offset > 0 && position + 1 < getChildCount()) {
                View next = getChildAt(position + 1);
                // Interpolates towards the next tab, e.g. left 0, next left 200 and offset 0.25
                // give left 50.
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }

            // Colors repeat by page: with two colors, page 2 uses colors[0].
            paint.setColor(colors[position % colors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
