package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The indices bar that always shows every entry of the quote cache.
 */
public class IndicesBarPlus extends IndicesBar {

	public IndicesBarPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(null);
		setClickable(false);
	}
}
