/*
 * Tracks the vertical scroll offset of a list view in pixels and tells a listener about each
 * offset and about reaching the last item. Each scroll callback records the running height total
 * up to the first visible row in a sparse array. It then subtracts the total for earlier rows from
 * the first child's top edge.
 */
package nl.privavan;

import android.util.SparseIntArray;
import android.widget.AbsListView;

/**
 * ScrollListener that monitors list view scroll offset.
 * {@link OnScrollAmountListener#onScrollY(int)} is called when scrolling y of the listview.
 * {@link OnScrollAmountListener#onScrollEnd()} is called when the listview has scrolled to the end.
 */
public class ListViewScrollListener implements AbsListView.OnScrollListener {
    
    /**
     * Maps a row position to the summed height of rows 0 through that position; a position never
     * recorded reads as 0.
     */
    private SparseIntArray listItemHeight = new SparseIntArray();
    private OnScrollAmountListener listener;
    private int scrollY = 0;
    
    public ListViewScrollListener(OnScrollAmountListener l) {
        listener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //Ignore
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        
        if (view.getChildAt(0) != null) {
            // Example with 100 px rows: if rows 0 and 1 were recorded as 100 and 200, first
            // visible row 2 stores 300.
            listItemHeight.put(
                    firstVisibleItem,
                    view.getChildAt(0).getHeight()
                    + (firstVisibleItem > 0 ? listItemHeight.get(firstVisibleItem - 1) : 0));
            // In the same example, a first child top of -30 gives scrollY = -30 - 200 = -230.
            scrollY = view.getChildAt(0).getTop();
            scrollY -= firstVisibleItem > 0 ? listItemHeight
                    .get(firstVisibleItem - 1) : 0;
            if (listener != null) listener.onScrollY(scrollY);
        }
        
        // True on every scroll callback while the last row is visible, so onScrollEnd can fire
        // many times; an empty list (0 + 0 == 0) also triggers it.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (listener != null) listener.onScrollEnd();
        }
    }

    public static interface OnScrollAmountListener {
        public void onScrollY(int y);
        public void onScrollEnd();
    }
}
