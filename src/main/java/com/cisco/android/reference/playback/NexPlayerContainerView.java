package com.cisco.android.reference.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that, when its measured height is at least its width,
 * re-measures itself with the height set just below the width.
 *
 */
public class NexPlayerContainerView extends RelativeLayout {

	public NexPlayerContainerView(Context context) {
		super(context, null);
	}

	public NexPlayerContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NexPlayerContainerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//If height is not smaller than the width, measure again with the height one pixel less than the width (unless the width is 0)
		if(getMeasuredHeight() >= getMeasuredWidth()){
			// EXACTLY pins the width at its first measured value so the second pass cannot change
			// it.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			// Example: 720x720 becomes 720x719. A zero width gives 0x0, avoiding a size of -1.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() == 0 ? getMeasuredWidth() : getMeasuredWidth() - 1, MeasureSpec.EXACTLY);
			// A second pass is needed so children are measured against the new size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
