/*
 * An ArrayAdapter fixed to one item layout. Items are added through the ArrayAdapter methods and
 * shown by their toString text.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The adapter of the app's spinners: the items are shown in the given layout, whose root is a
 * TextView.
 */
public class SelectorAdapter<T> extends ArrayAdapter<T> {

	public SelectorAdapter(Context context, int layoutResId) {
		super(context, layoutResId);
	}
}
