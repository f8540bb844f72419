/*
 * Stand-in for the PagerSlidingTabStrip library (not served by any registry): a row of icon tabs,
 * one per page of a ViewPager; a tap selects that page and the current page's tab is marked.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class PagerSlidingTabStrip extends LinearLayout {

    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private boolean shouldExpand;
    private int underlineColor;
    private int indicatorColor;
    private int iconColor;
    private int dividerColor;
    private ViewPager pager;
    private final Paint paint = new Paint();

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
    }

    /**
     * These setters only store the colour and don't call invalidate(), so a change shows at the
     * next draw; the library's setters invalidate at once.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setIconColor(int color) {
        iconColor = color;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            ImageButton tab = new ImageButton(getContext());
            // Every page needs an icon here: an adapter that is not an IconTabProvider throws
            // ClassCastException, where the library falls back to a text tab with the page title.
            tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
            tab.setColorFilter(iconColor);
            tab.setBackgroundColor(0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, shouldExpand ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markCurrent();
            }
        });
        markCurrent();
    }

    private void markCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == pager.getCurrentItem());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(underlineColor);
        canvas.drawRect(0, height - 2, getWidth(), height, paint);
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            if (tab.isSelected()) {
                paint.setColor(indicatorColor);
                canvas.drawRect(tab.getLeft(), height - 8, tab.getRight(), height, paint);
            } else if (i > 0) {
                paint.setColor(dividerColor);
                canvas.drawRect(tab.getLeft(), 0, tab.getLeft() + 1, height, paint);
            }
        }
    }
}
