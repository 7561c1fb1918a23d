/*
 * A Spinner that reports the chosen row by its index in the adapter rather than by its item.
 */
package com.welvefen.tcardbackup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The picker of SetTime and SetDate: a Spinner over the adapter's rows, read back by position.
 */
public class Switcher extends Spinner {

	public Switcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The chosen row's position.
	 */
	public int getSelection() {
		// Gives -1 (AdapterView.INVALID_POSITION) when no row is selected, e.g. over an empty
		// adapter.
		return getSelectedItemPosition();
	}
}
