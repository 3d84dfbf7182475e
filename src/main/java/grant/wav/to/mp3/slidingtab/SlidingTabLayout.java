/*
 * Builds one bold, centred TextView tab per page of the pager's adapter inside an inner TabStrip,
 * a horizontal LinearLayout that draws the indicator itself. setViewPager must run after the pager
 * has its adapter and after setDistributeEvenly, since both are read while the tabs are built. The
 * pager's events reach an inner PageListener, which moves the indicator and the scroll position
 * and then hands each event on to the listener set on this layout, if one is set. The strip holds
 * the selected index and offset that its onDraw reads.
 */
package grant.wav.to.mp3.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip above a ViewPager: one tab per page title, a tap selects that page, and a line
 * in the selected indicator colour follows the pager under the current tab. The listener set
 * with setOnPageChangeListener receives the pager's events.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip strip;
    private boolean distribute_evenly = false;
    private ViewPager.OnPageChangeListener listener = null;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when its tabs together are narrower
        // than this view.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Read only while setViewPager builds the tabs, so it has to be set before that call.
     */
    public void setDistributeEvenly(boolean distribute_evenly) {
        this.distribute_evenly = distribute_evenly;
    }

    /**
     * onDraw uses colors[selected % colors.length], so a single colour serves every tab and
     * several colours cycle by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        strip.colors = colors;
        strip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(final ViewPager pager) {
        // Clears earlier tabs so that calling this again does not add a second row of them.
        strip.removeAllViews();
        pager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        // 16 dp in pixels, e.g. 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Even distribution gives every tab zero width and weight 1, so N tabs split the strip
            // into N equal parts; otherwise each tab is as wide as its text and padding.
            strip.addView(tab, distribute_evenly ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Colours and marks the pager's current page with no offset, so the strip is right before
        // any scroll event arrives.
        strip.select(pager.getCurrentItem(), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state reported by the pager; onPageSelected uses it to tell a jump while
         * idle from a drag or settle.
         */
        private int state = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            // position is the page at the left and offset the fraction from 0 to 1 towards the
            // next page, so the indicator slides between the two tabs.
            strip.select(position, offset);
            View tab = strip.getChildAt(position);
            // Scrolls so the tab's left edge, moved on by the same fraction of its width, sits at
            // the left; a tab at 200 px that is 100 px wide, at offset 0.5, scrolls to 250.
            if (tab != null) scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
            if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator, so only a
            // selection made while idle jumps straight to the new tab here.
            if (state == ViewPager.SCROLL_STATE_IDLE) strip.select(position, 0);
            if (listener != null) listener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.state = state;
            if (listener != null) listener.onPageScrollStateChanged(state);
        }
    }

    static class TabStrip extends LinearLayout {
        /**
         * White until setSelectedIndicatorColors replaces it.
         */
        int[] colors = {Color.WHITE};
        int selected = 0;
        float offset = 0;
        final Paint paint = new Paint();
        final int thickness;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);
            // Indicator height of 3 dp, in pixels.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void select(int position, float offset) {
            selected = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                ((TextView) getChildAt(i)).setTextColor(i == position ? Color.WHITE : 0xB3FFFFFF);
                getChildAt(i).setSelected(i == position);
            }
            // Redraws so that onDraw picks up the new index and offset.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(selected);
            // With no tab at the selected index, for example when there are no pages, nothing is
            // drawn.
            if (tab == null) return;
            float left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(selected + 1);
            // Moves both edges towards the next tab: with tab 0 spanning 0 to 100, tab 1 spanning
            // 100 to 250 and offset 0.4, the line spans 40 to 160.
            if (next != null && offset > 0) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colors[selected % colors.length]);
            // A band thickness pixels high along the bottom edge of the strip.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
