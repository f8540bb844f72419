/*
 * Pages through months in a ViewPager of 2 * MONTH_WINDOW + 1 pages whose middle page is the
 * current month. Each page is a MonthViewFragment for the month at its offset from that middle
 * page. onCreate also works out one row height from the screen height, and month fragments read it
 * back through getItemHeights.
 */
package com.welnolix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.welnolix.R;
import com.welnolix.fragment.MonthViewFragment;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Month pages in a pager, opening on this month, MONTH_WINDOW months to either side.
 */
public class AgendaMonthActivity extends BetterWallpaperActivity {

    /**
     * 120 months on each side, so the pager holds 241 pages.
     */
    private static final int MONTH_WINDOW = 120;

    private int[] itemHeights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_month_activity);

        // Seven equal rows, one per day of the week, below the bars and the week numbers.
        int rowHeight = (getResources().getDisplayMetrics().heightPixels
                - 3 * getResources().getDimensionPixelSize(R.dimen.bar_height)) / 7;
        // For example, a 1920 px screen with a 120 px bar height gives (1920 - 360) / 7 = 222 px
        // per row; integer division drops the remainder.
        itemHeights = new int[7];
        Arrays.fill(itemHeights, rowHeight);

        // Pinned to the first of the month at midnight, so that plusMonths lands on the first of
        // every other month as well.
        final DateTime thisMonth = DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 120 is this month, 121 is next month and 0 is 120 months back.
                return MonthViewFragment.create(thisMonth.plusMonths(position - MONTH_WINDOW));
            }

            @Override
            public int getCount() {
                return 2 * MONTH_WINDOW + 1;
            }
        });
        // Opens on the middle page, so the user can swipe MONTH_WINDOW months either way.
        pager.setCurrentItem(MONTH_WINDOW);
    }

    public int[] getItemHeights() {
        return itemHeights;
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_calendar_month;
    }
}
