/*
 * Row of small circle views acting as a page indicator: setCount rebuilds one 10x10 child per
 * page, and setIndex marks one of them white while redraw paints the rest black.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cisco.android.megacable.R;

public class PageControl extends LinearLayout
{
    private int _count = 0;
    private int _index = 0;

    /**
     * Must be called before setIndex; it discards the existing children and repaints the current
     * index against the new set.
     */
    public void setCount(int count)
    {
        _count = count;

        removeAllViews();

        // Initialise array 'count' of placemarks
        for (int i = 0; i < count; i++)
        {
            View placemark = new View(getContext());

            LayoutParams lp = new LayoutParams(10, 10);
            lp.setMargins(4, 0, 4, 0);
            placemark.setLayoutParams(lp);

            addView(placemark);
        }

        // Set placemark
        redraw();

        requestLayout();
    }

    public int getCount()
    {
        return _count;
    }

    public void setIndex(int index)
    {
        // Wraps past the end, e.g. count 5 and index 7 give 2; a zero count makes the modulo throw
        // ArithmeticException.
        _index = index % _count; // ensure wrap-around

        // re-draw
        redraw();
    }

    public int getIndex()
    {
        return _index;
    }

    public PageControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void redraw()
    {
        // Walks exactly _count children, the ones setCount added.
        int index = 0;

        // Highlight the current placemark, darken the others
        for (; index < _count; index++)
        {
            // Get view
            View view = getChildAt(index);

            if (index == _index)
            {
                view.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.white_circle));
            }
            else
            {
                view.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.black_circle));
            }
        }
    }

}
