/*
 * Builds a titled list dialog entirely in code. The constructor stacks a title TextView, a 1 dp
 * divider and a ListView in a vertical LinearLayout. Callers fill the dialog through setTitle,
 * setAdapter and setOnSimpleListItemClickListener, then show it. Taps reach onItemClick, which
 * passes on the position and then dismisses, so the dialog closes after every pick even when no
 * listener is set.
 */
package com.belmedor.areabusassistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A dialog with a title, a line under it and a list; a tap on an item tells the listener its
 * position and closes the dialog.
 */
public class SimpleListDialog extends Dialog implements AdapterView.OnItemClickListener {

	private TextView titleView;
	private View titleLine;
	private ListView listView;
	private onSimpleListItemClickListener listener;

	public interface onSimpleListItemClickListener {
		public void onItemClick(int position);
	}

	public SimpleListDialog(Context context) {
		super(context);
		// The platform title bar is removed so the custom title view stands in for it; this must
		// run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp is converted to pixels, for example 48 px at density 3.0.
		int padding = dp(context, 16);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.BLACK);
		titleView.setPadding(padding, padding, padding, padding);
		layout.addView(titleView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		titleLine = new View(context);
		titleLine.setBackgroundColor(Color.LTGRAY);
		layout.addView(titleLine, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1)));

		listView = new ListView(context);
		listView.setOnItemClickListener(this);
		layout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
	}

	private static int dp(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overriding setTitle sends the text to the custom title view instead of the window title
		// that was removed.
		titleView.setText(title);
	}

	/**
	 * Takes a View visibility constant such as View.GONE to hide the divider.
	 */
	public void setTitleLineVisibility(int visibility) {
		titleLine.setVisibility(visibility);
	}

	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnSimpleListItemClickListener(onSimpleListItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener runs before dismiss, so it can still read the dialog's state.
		if (listener != null) {
			listener.onItemClick(position);
		}
		dismiss();
	}
}
