package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.model.QuoteInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the quote cache (the indices) as text. The selection is the position of the one entry
 * shown, or -1 for all of them; a tap moves it on and tells the listener.
 */
public class IndicesBar extends LinearLayout implements View.OnClickListener {

	public interface IndicesBarEventListener {
		void onIndicesChanged(int indices);
	}

	protected final TextView textView;
	protected final List<QuoteInfo> quotes = new ArrayList<QuoteInfo>();
	private IndicesBarEventListener listener;
	private int indices = -1;

	public IndicesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		textView = new TextView(context);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(this);
	}

	public void setIndicesBarEventListener(IndicesBarEventListener listener) {
		this.listener = listener;
	}

	public void setIndices(int indices) {
		this.indices = indices;
		showQuotes();
	}

	/**
	 * Takes the entries of the quote cache (null entries are left out) and shows them.
	 */
	public void updateIndices(Map<String, QuoteInfo> quoteMap, int language, int displayMode) {
		quotes.clear();
		synchronized (quoteMap) {
			for (QuoteInfo quote : quoteMap.values()) {
				if (quote != null) {
					quotes.add(quote);
				}
			}
		}
		showQuotes();
	}

	protected void showQuotes() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < quotes.size(); i++) {
			if (indices < 0 || indices >= quotes.size() || indices == i) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(quotes.get(i));
			}
		}
		textView.setText(text);
	}

	@Override
	public void onClick(View view) {
		indices = indices + 1 >= quotes.size() ? -1 : indices + 1;
		showQuotes();
		if (listener != null) {
			listener.onIndicesChanged(indices);
		}
	}
}
