/*
 * Stores a header string at each cursor row where the chosen columns' values differ from the last
 * header row, as judged by the given comparator. The text comes from the ToStringer, and the map
 * is keyed by row position. Setting the fields or changing the cursor rebuilds it.
 */
package nl.privavan.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;

import java.util.Comparator;

/**
 * A cursor adapter that records a header text at each row where the header fields change.
 */
public abstract class HeaderCursorAdapter extends CursorAdapter {
	private String[] fields;
	private Comparator<String[]> headerCompare;
	private ToStringer toStringer;
	private SparseArray<String> headers = new SparseArray<String>();

	public HeaderCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public HeaderCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public void setHeaderField(String[] fields, Comparator<String[]> headerCompare, ToStringer toStringer) {
		this.fields = fields;
		this.headerCompare = headerCompare;
		this.toStringer = toStringer;
		generateHeaders();
	}

	private void generateHeaders() {
		// Until all three are set, nothing is computed and any earlier headers are kept.
		if (fields == null || headerCompare == null || toStringer == null) {
			return;
		}
		String[] previous = null;
		String[] current = new String[fields.length];
		headers.clear();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				for (int i = 0; i < fields.length; i++) {
					current[i] = mCursor.getString(mCursor.getColumnIndex(fields[i]));
				}
				// On the first row, previous is null, so the comparator must accept a null first
				// argument.
				if (headerCompare.compare(previous, current) != 0) {
					// The clone is needed because current is refilled on each row; sharing it
					// would make later rows always compare equal.
					previous = current.clone();
					headers.put(mCursor.getPosition(), toStringer.toString(mCursor));
				}
			} while (mCursor.moveToNext());
		}
	}

	/**
	 * The header text that starts at this row, or null where none does.
	 */
	public String getHeader(int position) {
		return headers.get(position);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		generateHeaders();
	}

	public static abstract class ToStringer {
		public abstract String toString(Cursor cursor);
	}
}
