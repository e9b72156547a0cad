/*
 * A FrameLayout that adds nothing beyond a constructor taking only a Context.
 */
package com.branelin.ringtones.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/** A container for one page of a JazzyViewPager; its child 0 is the page itself. */
public class OutlineContainer extends FrameLayout {
	public OutlineContainer(Context context) {
		super(context);
	}
}
