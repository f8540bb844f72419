/*
 * Lets the user pick an icon from a tabbed pager and returns its number to the caller. Tab 0 shows
 * recently used icons, kept in a static list and persisted to preferences. Tabs 1 to 5 each show a
 * run of drawables, numbered from a base of 100 per tab. Each page lists rows of four image
 * buttons. A click returns ICON_NUMBER with RESULT_OK and moves that number to the front of the
 * recent list. Cancel or back returns RESULT_CANCELED.
 */
package com.welnolix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.R;
import com.welnolix.util.Utils;

import java.util.ArrayList;

import uk.co.androidalliance.edgeeffectoverride.ListView;

public class IconChooser extends Activity {

	private static final String TAG = "IconChooser";
	/**
	 * Maximum length of the recent list. It is read from resources the first time getFavIcons
	 * runs.
	 */
	private static int sFavIconCount;
	/**
	 * Page p (1 to 5) covers drawable ids from ICON_RANGES[p] up to, but not including,
	 * ICON_RANGES[p+1]. Entry 0 is never read because page 0 shows the recent list. The last entry
	 * only marks the end of page 5. This works only if the generated drawable ids are consecutive
	 * in this order.
	 */
	static final int[] ICON_RANGES = { R.drawable.icon_000, R.drawable.icon_000, R.drawable.icon_100, R.drawable.icon_200,
		R.drawable.icon_300, R.drawable.icon_400, R.drawable.icon_500_dummy };
	/**
	 * One tab icon per page, in the same order as the pages. Its length has to match getCount.
	 */
	static final int[] CATEGORY_ICONS = { R.drawable.icon_recent_white, R.drawable.icon_food_white, R.drawable.icon_business_white,
		R.drawable.icon_leisure_white, R.drawable.icon_sports_white, R.drawable.icon_other_white };

	/**
	 * Static, so it is loaded once per process and kept across instances of this activity.
	 */
	private static ArrayList<Integer> sFavIcons;
	private int mCurrentIcon = 102;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_chooser);

		// When the caller passes no icon the value is -1, and no button is shown as selected.
		mCurrentIcon = getIntent().getIntExtra(C.Extra.ICON_NUMBER, -1);

		// Getting the pager
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new IconPageAdapter());

		// Get the tabs
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setUnderlineColor(C.ACCENT_COLOR);
		tabs.setIndicatorColor(C.ACCENT_COLOR);
		tabs.setIconColor(C.ACCENT_COLOR);
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setViewPager(pager);

	}

	public ArrayList<Integer> getFavIcons() {
		if (sFavIcons == null) {
			Resources resources = getResources();
			sFavIconCount = resources.getInteger(R.integer.default_recent_icon_count);
			sFavIcons = App.loadIntegersFromPrefs(C.Preference.RECENT_ICONS);
			// An empty stored list is treated the same as a missing one, and the list falls back
			// to the default array.
			if (sFavIcons == null || sFavIcons.size() == 0) {
				sFavIcons = new ArrayList<Integer>();
				int[] intArray = resources.getIntArray(R.array.default_recent_icons);
				for (int i : intArray) {
					sFavIcons.add(Integer.valueOf(i));
				}
			}
		}
		return sFavIcons;
	}

	/**
	 * Uses sFavIcons and sFavIconCount directly, so getFavIcons must have run first. Example with
	 * limit 3: [5, 7, 9] and a pick of 7 gives [7, 5, 9]. A pick of 12 gives [12, 5, 7, 9], which
	 * is trimmed to [12, 5, 7].
	 */
	private void pushLastUsed(int iconNumber) {
		if (sFavIcons.contains(iconNumber)) {
			// Looks up the index first because remove(int) would treat the icon number as a
			// position in the list.
			sFavIcons.remove(sFavIcons.indexOf(iconNumber));
		}
		sFavIcons.add(0, iconNumber);
		while (sFavIcons.size() > sFavIconCount) {
			// Drops entries from the end until the list fits the limit, so the oldest picks are
			// discarded.
			sFavIcons.remove(IconChooser.sFavIconCount);
		}
		App.storeToPrefs(C.Preference.RECENT_ICONS, sFavIcons);
	}

	public class IconPageAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		IconPageAdapter() {
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View root = LayoutInflater.from(IconChooser.this).inflate(R.layout.icon_chooser_page, container, false);
			ListView list = (ListView) root.findViewById(R.id.list);
			list.setAdapter(new IconListAdapter(getIcons(position)));

			container.addView(root);

			return root;
		}

		private ArrayList<Integer> getIcons(int position) {
			ArrayList<Integer> icons = new ArrayList<Integer>();

			if (position == 0) {
				icons = getFavIcons();
			} else {
				// Drawable resource id range of this page
				int start = ICON_RANGES[position];
				int end = ICON_RANGES[position + 1];

				// Icon number of the first icon on this page
				int number = (position - 1) * 100;

				for (int resId = start; resId < end; resId++) {
					icons.add(number);
					number++;
				}
			}

			return icons;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "page " + position;
		}

		@Override
		public int getPageIconResId(int position) {
			return CATEGORY_ICONS[position];
		}

	}

	public class IconListAdapter extends BaseAdapter {
		int mColumns = 4;

		private ArrayList<Integer> mIds;

		public IconListAdapter(ArrayList<Integer> iconIds) {
			mIds = iconIds;
		}

		@Override
		public int getCount() {

			// Each row holds four icons, so the row count is the list size divided by four.
			return mIds.size() / mColumns;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(IconChooser.this).inflate(R.layout.row_icon_chooser, parent, false);

			}
			ViewGroup vg = (ViewGroup) convertView;
			// Child 0 is skipped, and children 1 to 4 are the icon slots. Row 2, child 3 reads
			// mIds index 4 * 2 + 3 - 1 = 10.
			for (int i = 1; i < 5 && i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof ImageButton) {
					Integer iconNumber = mIds.get(mColumns * position + i - 1);
					((ImageButton) v).setImageResource(Utils.resourceForIcon(iconNumber));
					v.setTag(R.id.icon, iconNumber);
					// Highlights the icon the caller passed in.
					v.setSelected(iconNumber == mCurrentIcon);
				}
			}
			return convertView;
		}

	}

	public void iconClicked(View button) {
		Object tag = button.getTag(R.id.icon);
		// Buttons without an icon number in the tag are ignored.
		if (tag instanceof Integer) {
			int iconNumber = (Integer) tag;
			Intent result = new Intent();
			result.putExtra(C.Extra.ICON_NUMBER, iconNumber);
			setResult(Activity.RESULT_OK, result);
			// Records the pick before finishing, so the icon is at the front of the recent list
			// the next time the chooser opens.
			pushLastUsed(iconNumber);
			finish();
		}
	}

	public void cancel(View v) {
		// Sends the cancel button down the same path as the back key.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
