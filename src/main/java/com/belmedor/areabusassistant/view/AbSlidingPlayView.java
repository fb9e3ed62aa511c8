/*
 * Wraps a ViewPager in a vertical LinearLayout and feeds it from a private list of page views
 * through an inline PagerAdapter. addView appends to that list instead of adding children, and
 * page selections from the pager are passed on to one AbOnChangeListener.
 */
package com.belmedor.areabusassistant.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A strip of pages that slide sideways; addView adds a page, and the listener hears which page
 * is shown.
 */
public class AbSlidingPlayView extends LinearLayout {

	private ViewPager mViewPager;
	private ArrayList<View> mPages = new ArrayList<View>();
	private PagerAdapter mAdapter;
	private AbOnChangeListener mOnChangeListener;

	public interface AbOnChangeListener {
		public void onChange(int position);
	}

	public AbSlidingPlayView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		mViewPager = new ViewPager(context);
		mAdapter = new PagerAdapter() {

			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page view itself is the key object, so isViewFromObject can compare by
				// identity.
				View page = mPages.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The page is only detached from the pager; mPages keeps it, so it is added again
				// when the pager returns to that position.
				container.removeView((View) object);
			}
		};
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (mOnChangeListener != null) {
					mOnChangeListener.onChange(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// super.addView is needed because this class's addView(View) puts views into mPages, which
		// would make the pager a page of itself.
		super.addView(mViewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds a page at the end of the strip.
	 */
	@Override
	public void addView(View page) {
		mPages.add(page);
		// Without this the pager keeps the old count and never shows the new page.
		mAdapter.notifyDataSetChanged();
	}

	public void setCurrentItem(int position) {
		mViewPager.setCurrentItem(position);
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setOnPageChangeListener(AbOnChangeListener listener) {
		mOnChangeListener = listener;
	}
}
