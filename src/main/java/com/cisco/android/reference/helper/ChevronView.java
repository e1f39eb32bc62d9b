/*
 * Fills a right-pointing chevron (a pentagon with its tip on the right edge) in translucent_gray.
 * The shape is rebuilt from the canvas clip bounds on every draw.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cisco.android.megacable.R;

public class ChevronView extends View
{

	/**
	 * Shared across draws; its color is set once, in the constructor.
	 */
	Paint _paint = new Paint();

	public ChevronView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_paint.setColor(getResources().getColor(R.color.translucent_gray));
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		Path chevron = new Path();
		// The points scale with the clip bounds. A 100x40 box gives (0,0), (80,0), (100,20),
		// (80,40), (0,40).
		Rect viewBox = canvas.getClipBounds();
		
		chevron.moveTo( 0, 0);
		chevron.lineTo( (viewBox.width()*.8f), 0);
		chevron.lineTo(viewBox.width(),viewBox.height()*.5f);
		chevron.lineTo((viewBox.width()*.8f),viewBox.height());
		chevron.lineTo(0,viewBox.height());
		chevron.close();
		canvas.drawPath(chevron, _paint);
	}
}
