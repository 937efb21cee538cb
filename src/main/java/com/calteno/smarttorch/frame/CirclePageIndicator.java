/*
 * Draws one circle per page of the attached ViewPager and fills the circle for the current page.
 * setViewPager makes this view the pager's page-change listener and reads the current item.
 * onPageSelected then tracks the selection and redraws. The page count is read from the pager's
 * adapter on every draw, so notifyDataSetChanged only needs to trigger a redraw.
 */
package com.calteno.smarttorch.frame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of a ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private int mCurrentPage;
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintPage.setStyle(Paint.Style.STROKE);
		mPaintPage.setColor(Color.GRAY);
		mPaintPage.setStrokeWidth(2);
		mPaintFill.setColor(Color.DKGRAY);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any page-change listener already set on the pager.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	public int getCount() {
		// With no pager or no adapter yet, the count is zero pages, so nothing is drawn.
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		// The radius is a quarter of the height and circle centres are three radii apart. For
		// example, height 20, width 200 and 3 pages give radius 5 and step 15, with centres at
		// (200 - 45) / 2 + 7.5 = 85, then 100 and 115.
		float radius = getHeight() / 4f;
		float step = radius * 3;
		float left = (getWidth() - step * count) / 2 + step / 2;
		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			canvas.drawCircle(cx, getHeight() / 2f, radius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
