package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belmedor.areabusassistant.dengzhou.R;

/**
 * A frame that shows one of four states: the child given in the layout is the content, and the
 * loading, empty and error views come from layouts of their own.
 */
public class MultiStateView extends FrameLayout {

	public enum ViewState {
		CONTENT, LOADING, EMPTY, ERROR
	}

	private View mContentView;
	private View mLoadingView;
	private View mEmptyView;
	private View mErrorView;
	private ViewState mViewState = ViewState.CONTENT;

	public MultiStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mLoadingView = inflater.inflate(R.layout.msv_loading, this, false);
		addView(mLoadingView);
		mEmptyView = inflater.inflate(R.layout.msv_empty, this, false);
		addView(mEmptyView);
		mErrorView = inflater.inflate(R.layout.msv_error, this, false);
		addView(mErrorView);
		setView();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Every other addView form ends here; a child that is none of the state views is the
		// content.
		if (child != mLoadingView && child != mEmptyView && child != mErrorView) {
			mContentView = child;
		}
		super.addView(child, index, params);
		setView();
	}

	public View getView(ViewState state) {
		switch (state) {
		case LOADING:
			return mLoadingView;
		case EMPTY:
			return mEmptyView;
		case ERROR:
			return mErrorView;
		default:
			return mContentView;
		}
	}

	public void setViewState(ViewState state) {
		if (state != mViewState) {
			mViewState = state;
			setView();
		}
	}

	private void setView() {
		setShown(mContentView, ViewState.CONTENT);
		setShown(mLoadingView, ViewState.LOADING);
		setShown(mEmptyView, ViewState.EMPTY);
		setShown(mErrorView, ViewState.ERROR);
	}

	private void setShown(View view, ViewState state) {
		if (view != null) {
			view.setVisibility(mViewState == state ? View.VISIBLE : View.GONE);
		}
	}
}
