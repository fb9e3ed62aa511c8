/*
 * Adapts a list of strings to padded TextView rows, painting the row at selectedPosition with the
 * selected drawable and every other row with the normal one. A tap on a row makes it the
 * selection, redraws the list and then calls the OnItemClickListener. setSelectedPositionNoNotify
 * changes the selection without a redraw.
 */
package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of plain text over a list of strings; the selected row gets its own background, and a tap
 * selects the row and tells the listener.
 */
public class TextAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	private int selectedDrawable;
	private int normalDrawable;
	/**
	 * -1 means no row is selected, since no position equals it.
	 */
	private int selectedPosition = -1;
	/**
	 * In sp, applied to every row on each bind.
	 */
	private float textSize = 15;
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public TextAdapter(Context context, List<String> list, int selectedDrawable, int normalDrawable) {
		this.context = context;
		this.list = list;
		this.selectedDrawable = selectedDrawable;
		this.normalDrawable = normalDrawable;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Rows keep their old backgrounds until the list is next redrawn.
	 */
	public void setSelectedPositionNoNotify(int position) {
		selectedPosition = position;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = new TextView(context);
			// 12 dp converted to pixels for the screen's density.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					context.getResources().getDisplayMetrics());
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			view = (TextView) convertView;
		}
		view.setText(list.get(position));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setBackgroundResource(position == selectedPosition ? selectedDrawable : normalDrawable);
		// Set on every bind because a recycled row may now show another position; the listener
		// captures the position of this bind.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is stored and redrawn before the listener runs, so the listener
				// already sees the new row selected.
				setSelectedPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}
}
