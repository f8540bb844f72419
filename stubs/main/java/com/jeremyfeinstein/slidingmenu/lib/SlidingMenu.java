/*
 * Stand-in for the SlidingMenu library (not served by any registry): a menu layout held behind
 * the activity's content, which slides aside to show it. Only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private OnOpenedListener onOpenedListener;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * These setters are empty here, so mode, touch mode, fade, scroll scale and shadow have no
     * effect; the library applies them.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    /** The content keeps this much of its width in view while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.rightMargin = behindOffset;
        behind.setLayoutParams(lp);
    }

    public void setMenu(int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent(false);
        }
    }

    /** Moves the activity's content into this layout, above the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // A second call returns silently here, where the library throws IllegalStateException when
        // already attached; slideStyle is ignored.
        if (getParent() != null) {
            return;
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(child);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return above;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (!slidingEnabled || menuShowing) {
            return;
        }
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        above.setTranslationX(Math.max(0, getWidth() - behindOffset));
        if (onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    /**
     * The menu closes at once whatever animate says; the library slides it closed when animate is
     * true.
     */
    public void showContent(boolean animate) {
        menuShowing = false;
        behind.setVisibility(View.GONE);
        above.setTranslationX(0);
    }
}
