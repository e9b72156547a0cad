/*
 * Extends ViewPager with a cube-out page turn. The adapter records each position's object through
 * setObjectForPosition. onPageScrolled then maps the positions on either side of the scroll back
 * to child views through findViewFromObject and rotates them about their shared edge, but only
 * after setTransitionEffect(CubeOut) was called.
 */
package com.branelin.ringtones.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that turns its pages with a transition effect while they scroll. The adapter records
 * each position's object with setObjectForPosition, so the pages on either side of a scroll can be
 * found again.
 */
public class JazzyViewPager extends ViewPager {
	public enum TransitionEffect {
		CubeOut
	}

	private TransitionEffect mEffect;
	/**
	 * A later object for the same position replaces the earlier one; nothing here removes entries.
	 */
	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		mEffect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(position, obj);
	}

	/** Returns the child view that holds the object recorded for this position, or null. */
	public View findViewFromObject(int position) {
		Object obj = mObjs.get(position);
		// With no recorded object the loop never runs and null is returned.
		for (int i = 0; obj != null && i < getChildCount(); i++) {
			if (getAdapter().isViewFromObject(getChildAt(i), obj)) {
				return getChildAt(i);
			}
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mEffect == TransitionEffect.CubeOut) {
			// The two pages turn about their shared edge, like two faces of a cube seen from
			// outside: the left one about its right edge, the right one about its left edge.
			View left = findViewFromObject(position);
			View right = findViewFromObject(position + 1);
			if (left != null) {
				// At offset 0.5 the left page is at -45 degrees and the right at 90*(1-0.5)=45.
				turn(left, left.getWidth(), -90 * offset);
			}
			if (right != null) {
				turn(right, 0, 90 * (1 - offset));
			}
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	private void turn(View page, float pivotX, float degrees) {
		page.setPivotX(pivotX);
		page.setPivotY(page.getHeight() / 2f);
		page.setRotationY(degrees);
	}
}
