/*
 * The wheel keeps a current index and a pixel shift, scrollingOffset, and draws the items around
 * the centre moved by that shift. Touches go through a GestureDetector. Drags call doScroll
 * directly, while flings and snaps run on a Scroller that the main-thread handler advances one
 * frame per message, and the message code doubles as the scroll state. doScroll turns the shift
 * into whole item steps and fires onChanging for each one. When a user move ends, decide clears
 * the shift and fires onItemDecided and onScrollingFinished. setCurrentItem from code changes the
 * item first and then only animates the shift back to zero.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical, optionally cyclic wheel of text items, scrolled by touch and fling and snapped to an item. The item at
 * the centre is the current item; it is shown over a band tinted with the theme colour.
 */
public class VerticalWheelView extends View implements WheelViewInterface {

    /**
     * The source of the items shown by the wheel.
     */
    public interface VerticalWheelAdapter {
        /**
         * A count of zero makes the wheel empty: touches are ignored and only the centre band is
         * drawn.
         */
        int getItemsCount();

        /**
         * May return null, and such an item is skipped when drawing.
         */
        String getItem( int index );

        void setSuggestedItemText( int len, String suggestedText );

        /**
         * Used only in measuring: the width allows this many widths of the digit zero, and values
         * below 1 count as 1.
         */
        int getMaximumLength();
    }

    /** Keys of {@link #setProperty(int, int)} */
    public static final int PROPERTY_TEXT_SIZE = 40,
            PROPERTY_VISIBLE_ITEMS = 5,
            PROPERTY_TEXT_COLOR = 0xFF000000,
            PROPERTY_THEME_COLOR = 0x20C700FF;

    /**
     * Scroll states returned by {@link #getCurrentMessage()}, also the codes of the handler messages that run the
     * animations. NONE: idle, or moved by code. SCROLL: dragged by the user. DECIDED: an item tapped by the user is
     * taken at once. FLING: flinging, then snapping, after the user let go.
     */
    public static final int MESSAGE_NONE = 0,
            MESSAGE_SCROLL = 1,
            MESSAGE_DECIDED = 2,
            MESSAGE_FLING = 3;

    /** Delay between animation frames, in ms */
    private static final int FRAME_DELAY = 16;

    /** Duration of the snap onto an item and of the move made by code, in ms */
    private static final int SNAP_DURATION = 300;

    /**
     * Null until setAdapter is called; until then the wheel behaves as empty.
     */
    private VerticalWheelAdapter adapter;

    /**
     * Index of the item at the centre. wrap, clamping and refresh keep it within 0..count-1, and
     * it is 0 when the adapter is empty.
     */
    private int currentItem = 0;

    private boolean isCyclic = false;

    /**
     * The measured height is this many item heights. Drawing covers visibleItems/2+1 items on each
     * side, so rows partly shifted in at the edges are drawn too.
     */
    private int visibleItems = 5;

    private String label;

    /**
     * The default is applied through setProperty in init, and itemHeight is derived from it.
     */
    private int textSize = 24;

    private int textColor = 0xFF000000;

    private int themeColor = 0x20C700FF;

    /** Height of one item, in px */
    private int itemHeight;

    /** Vertical shift of the items from their rest position, in px; positive moves them down */
    private int scrollingOffset = 0;

    /** The y of the scroller at the previous animation frame */
    private int lastScrollY;

    /**
     * Leaves MESSAGE_NONE only through setScrollState, which tells the scrolling listeners a move
     * began. It returns to MESSAGE_NONE in decide or in setCurrentItem.
     */
    private int currentMessage = MESSAGE_NONE;

    private final Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );

    private final Paint centerPaint = new Paint();

    /**
     * The listener lists are iterated over copies, so a listener may add or remove listeners while
     * it is being notified.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * Used only as a source of numbers: it never scrolls the view. The handler reads its y and
     * feeds each change into scrollingOffset.
     */
    private Scroller scroller;

    private GestureDetector gestureDetector;

    /** Runs the fling, snap and code-driven animations, one frame per message */
    private final Handler animationHandler = new Handler( Looper.getMainLooper() ) {
        // Each frame applies the change in the scroller's y since the previous frame. Every
        // restart of the scroller from 0 must therefore also reset lastScrollY to 0.
        @Override
        public void handleMessage( Message msg ) {
            // Advances the scroller to the current time; without this call getCurrY would keep
            // returning the old value.
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;

            if (msg.what == MESSAGE_NONE) {
                // Moved by code: the current item is already set, only the shift goes back to zero.
                scrollingOffset += delta;
                invalidate();
            }
            else {
                doScroll( delta );
            }

            // While the scroller runs, the same message code is posted again after one frame, so
            // the code carries the state through the whole animation.
            if (!scroller.isFinished()) {
                sendEmptyMessageDelayed( msg.what, FRAME_DELAY );
            }
            else if (msg.what == MESSAGE_FLING && scrollingOffset != 0) {
                // A fling usually stops between items, so a second pass with the same code snaps
                // by the remaining shift. For example, an offset of 12 starts a 300 ms move of -12
                // px.
                startAnimation( -scrollingOffset, MESSAGE_FLING );
            }
            else if (msg.what == MESSAGE_FLING) {
                // A fling or snap with nothing left to cover ends the user move. An animation with
                // MESSAGE_NONE ends without notifying any listener.
                decide();
            }
        }
    };

    public VerticalWheelView( Context context ) {
        super( context );
        init( context );
    }

    public VerticalWheelView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }

    private void init( Context context ) {
        scroller = new Scroller( context );
        gestureDetector = new GestureDetector( context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown( MotionEvent e ) {
                // A new touch stops any running fling, snap or code-driven animation where it is,
                // so the finger takes over from the current shift.
                animationHandler.removeCallbacksAndMessages( null );
                scroller.forceFinished( true );
                return true;
            }

            @Override
            public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
                // The first drag event leaves MESSAGE_NONE and so tells the scrolling listeners
                // that a move started.
                setScrollState( MESSAGE_SCROLL );
                // distanceY is the previous y minus the current y, so its negation moves the items
                // with the finger.
                doScroll( (int) -distanceY );
                return true;
            }

            @Override
            public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
                setScrollState( MESSAGE_FLING );
                // The fling starts from 0 so that the handler's deltas count from its start. The
                // bounds are so wide that the fling stops only by friction, or by doScroll at a
                // non-cyclic end.
                lastScrollY = 0;
                scroller.fling( 0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2 );
                animationHandler.sendEmptyMessage( MESSAGE_FLING );
                return true;
            }

            @Override
            public boolean onSingleTapUp( MotionEvent e ) {
                // A tap on an item above or below the centre takes that item.
                int steps = Math.round( ( e.getY() - getHeight() / 2f ) / itemHeight );
                // For example, with itemHeight 36 on a 180 px high view, a tap at y 130 gives (130
                // - 90) / 36 ≈ 1.1, which rounds to 1, the next item. A tap within half an item of
                // the centre gives 0 and does nothing.
                if (steps != 0 && adapter != null && adapter.getItemsCount() > 0) {
                    int index = currentItem + steps;
                    // On a non-cyclic wheel, a tap beyond the first or last item is ignored.
                    if (isCyclic || ( index >= 0 && index < adapter.getItemsCount() )) {
                        // The state is set before decide, so onItemDecided listeners see
                        // MESSAGE_DECIDED.
                        setScrollState( MESSAGE_DECIDED );
                        changeItem( wrap( index ) );
                        decide();
                    }
                }
                return true;
            }
        } );
        // Centre alignment makes the x given to drawText the middle of each item. onDraw switches
        // to right alignment only briefly, for the label.
        textPaint.setTextAlign( Paint.Align.CENTER );
        // Applying the defaults through setProperty also computes itemHeight, which measuring and
        // drawing rely on.
        setProperty( PROPERTY_TEXT_SIZE, textSize );
        setProperty( PROPERTY_TEXT_COLOR, textColor );
        setProperty( PROPERTY_THEME_COLOR, themeColor );
    }

    /**
     * Sets one of the look properties.
     * 
     * @param key
     *            PROPERTY_TEXT_SIZE (px), PROPERTY_VISIBLE_ITEMS, PROPERTY_TEXT_COLOR or PROPERTY_THEME_COLOR
     * @param value
     *            The new value
     */
    public void setProperty( int key, int value ) {
        // Keys other than the four listed are ignored.
        switch (key) {
        case PROPERTY_TEXT_SIZE:
            textSize = value;
            textPaint.setTextSize( value );
            // The item height is the larger of the font's line spacing and the text size, plus
            // half the text size. For example, size 24 with a spacing of 28 gives 28 + 12 = 40 px.
            itemHeight = (int) Math.max( textPaint.getFontSpacing(), value ) + value / 2;
            requestLayout();
            invalidate();
            break;
        case PROPERTY_VISIBLE_ITEMS:
            setVisibleItems( value );
            break;
        case PROPERTY_TEXT_COLOR:
            textColor = value;
            textPaint.setColor( value );
            invalidate();
            break;
        case PROPERTY_THEME_COLOR:
            themeColor = value;
            resetCenterDrawable();
            break;
        }
    }

    /**
     * Tints the centre band again with the theme colour.
     */
    public void resetCenterDrawable() {
        centerPaint.setColor( themeColor );
        invalidate();
    }

    public void setAdapter( VerticalWheelAdapter adapter ) {
        this.adapter = adapter;
        refresh();
    }

    /**
     * Reads the adapter again, after its item count or labels changed.
     */
    public void refresh() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // The index is only clamped from above. For example, shrinking from 10 items to 4 moves
        // item 7 to 3, and an empty adapter gives 0.
        if (currentItem >= count) currentItem = Math.max( count - 1, 0 );
        requestLayout();
        invalidate();
    }

    /**
     * @return The scroll state, one of the MESSAGE_ codes
     */
    public int getCurrentMessage() {
        return currentMessage;
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCyclic( boolean isCyclic ) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    @Override
    public boolean isCyclic() {
        return isCyclic;
    }

    @Override
    public int getVisibleItems() {
        return visibleItems;
    }

    @Override
    public void setVisibleItems( int count ) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    @Override
    public void setLabel( String label ) {
        this.label = label;
        invalidate();
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Sets the current item from code: the listeners get onChanging with the state MESSAGE_NONE, and no onItemDecided.
     * Out of range indices wrap on a cyclic wheel and are clamped otherwise.
     */
    @Override
    public void setCurrentItem( int index, boolean animated ) {
        // On an empty wheel the call does nothing, which also keeps wrap from dividing by zero.
        if (adapter == null || adapter.getItemsCount() == 0) return;
        int count = adapter.getItemsCount();
        // For example, with 12 items an index of -1 wraps to 11 on a cyclic wheel and is clamped
        // to 0 otherwise.
        index = isCyclic ? wrap( index ) : Math.max( 0, Math.min( index, count - 1 ) );
        if (index == currentItem) return;

        // Stops any running animation, so its frames can't move the shift this call sets.
        animationHandler.removeCallbacksAndMessages( null );
        scroller.forceFinished( true );
        // Because the state is MESSAGE_NONE, no scrolling listener hears a start for a move made
        // by code.
        setScrollState( MESSAGE_NONE );
        int old = currentItem;
        changeItem( index );

        // Starts from the old item, at most a few items away, and moves to the new one.
        int steps = Math.max( -visibleItems / 2 - 1, Math.min( index - old, visibleItems / 2 + 1 ) );
        // When not animated, or before the view has a height, the new item appears at once.
        scrollingOffset = animated && getHeight() > 0 ? steps * itemHeight : 0;
        if (scrollingOffset != 0) startAnimation( -scrollingOffset, MESSAGE_NONE );
        invalidate();
    }

    @Override
    public void setCurrentItem( int index ) {
        setCurrentItem( index, false );
    }

    @Override
    public void addChangingListener( OnWheelChangedListener listener ) {
        changingListeners.add( listener );
    }

    @Override
    public void removeChangingListener( OnWheelChangedListener listener ) {
        changingListeners.remove( listener );
    }

    @Override
    public void addScrollingListener( OnWheelScrollListener listener ) {
        scrollingListeners.add( listener );
    }

    @Override
    public void removeScrollingListener( OnWheelScrollListener listener ) {
        scrollingListeners.remove( listener );
    }

    private int wrap( int index ) {
        int count = adapter.getItemsCount();
        // Also handles negative indices: with 5 items, -1 gives (-1 % 5 + 5) % 5 = 4. Callers must
        // make sure the adapter is not empty.
        return ( index % count + count ) % count;
    }

    private void changeItem( int index ) {
        int old = currentItem;
        // The index is set before the listeners are notified, so a listener reading getCurrentItem
        // already sees the new value.
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>( changingListeners )) {
            listener.onChanging( this, old, index );
        }
    }

    /**
     * Changes the scroll state; the scrolling listeners hear when the user starts moving the wheel.
     */
    private void setScrollState( int state ) {
        // Listeners hear a start only when the state leaves MESSAGE_NONE, so a drag followed by a
        // fling reports a single start.
        boolean started = currentMessage == MESSAGE_NONE && state != MESSAGE_NONE;
        currentMessage = state;
        if (started) {
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>( scrollingListeners )) {
                listener.onScrollingStarted( this );
            }
        }
    }

    /**
     * Ends a user move: the listeners get onItemDecided while the state still tells how the item was reached, then
     * the wheel is idle.
     */
    private void decide() {
        // Clearing the shift first leaves the item exactly at the centre.
        scrollingOffset = 0;
        invalidate();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>( changingListeners )) {
            listener.onItemDecided( this, currentItem );
        }
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>( scrollingListeners )) {
            listener.onScrollingFinished( this );
        }
        currentMessage = MESSAGE_NONE;
    }

    private void startAnimation( int distance, int message ) {
        // Restarts the scroller from 0 for SNAP_DURATION. Callers pass the negated current shift,
        // so the animation ends with the shift at zero.
        lastScrollY = 0;
        scroller.startScroll( 0, 0, 0, distance, SNAP_DURATION );
        animationHandler.sendEmptyMessage( message );
    }

    /**
     * Moves the items by delta px; the current item changes, one step at a time, whenever another item gets nearer
     * the centre. A non-cyclic wheel stops at its first and last items.
     */
    private void doScroll( int delta ) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        scrollingOffset += delta;
        // An empty wheel can't move, so the shift is dropped.
        if (count == 0) {
            scrollingOffset = 0;
            return;
        }
        // This is a loop because one fast drag or fling frame can cover several items. For
        // example, with itemHeight 40 an offset of 95 steps back twice, to 55 and then 15, and
        // fires onChanging twice.
        while (true) {
            // A positive shift means the items moved down, so the item above, currentItem - 1, is
            // now nearer the centre.
            if (scrollingOffset > itemHeight / 2 && ( isCyclic || currentItem > 0 )) {
                scrollingOffset -= itemHeight;
                changeItem( wrap( currentItem - 1 ) );
            }
            else if (scrollingOffset < -itemHeight / 2 && ( isCyclic || currentItem < count - 1 )) {
                scrollingOffset += itemHeight;
                changeItem( wrap( currentItem + 1 ) );
            }
            else break;
        }
        // On a non-cyclic wheel the end items can't pass the centre. A fling that hits an end is
        // stopped, so the handler sees the scroller finished with no shift left and calls decide
        // at once.
        if (!isCyclic && ( ( currentItem == 0 && scrollingOffset > 0 ) || ( currentItem == count - 1 && scrollingOffset < 0 ) )) {
            scrollingOffset = 0;
            if (currentMessage == MESSAGE_FLING) scroller.forceFinished( true );
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // An empty wheel returns false, so it takes no part in the touch events.
        if (adapter == null || adapter.getItemsCount() == 0) return false;
        gestureDetector.onTouchEvent( event );
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // hasMessages(MESSAGE_FLING) is true right after onFling has posted its first frame, and
        // during a snap, so such a release is left to the handler.
        if (( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL )
                && !animationHandler.hasMessages( MESSAGE_FLING )) {
            // Let go without a fling: snap onto the nearest item, or finish the move made by code.
            if (currentMessage == MESSAGE_SCROLL || currentMessage == MESSAGE_FLING) {
                // The FLING case also covers a touch that stopped a running fling and was lifted
                // without dragging. Both cases snap by the remaining shift and end in decide.
                setScrollState( MESSAGE_FLING );
                startAnimation( -scrollingOffset, MESSAGE_FLING );
            }
            else if (scrollingOffset != 0) {
                // A touch that interrupted a move made by code finishes that move without
                // notifying listeners.
                startAnimation( -scrollingOffset, MESSAGE_NONE );
            }
        }
        return true;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // The widest item is allowed getMaximumLength digit widths, plus textSize as a margin. For
        // example, 4 characters of 13 px at size 24 give 4 × 13 + 24 = 76 px before padding.
        int length = adapter == null ? 1 : Math.max( adapter.getMaximumLength(), 1 );
        int width = (int) textPaint.measureText( "0" ) * length + textSize + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most size from the parent override the wanted size.
        setMeasuredDimension( resolveSize( width, widthMeasureSpec ), resolveSize( height, heightMeasureSpec ) );
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        int centerY = getHeight() / 2;
        // The band is one item high around the centre. It is drawn before the text, so it lies
        // under the current item.
        canvas.drawRect( 0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, centerPaint );

        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        // Moves the baseline by half of ascent plus descent, so the text is centred vertically on
        // its row.
        float baseline = -( textPaint.ascent() + textPaint.descent() ) / 2;
        // One item more than half the visible count is drawn on each side, so rows sliding in at
        // an edge show while the shift is not zero. For example, 5 visible items draw i from -3 to
        // 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            // On a cyclic wheel, the rows above the first item show the last items.
            if (isCyclic) index = wrap( index );
            else if (index < 0 || index >= count) continue;
            String text = adapter.getItem( index );
            if (text != null) {
                canvas.drawText( text, getWidth() / 2f, centerY + i * itemHeight + scrollingOffset + baseline,
                        textPaint );
            }
        }
        if (label != null) {
            // The label sits right-aligned on the centre row. The alignment is set back afterwards
            // so that item text stays centred on the next draw.
            textPaint.setTextAlign( Paint.Align.RIGHT );
            canvas.drawText( label, getWidth() - getPaddingRight(), centerY + baseline, textPaint );
            textPaint.setTextAlign( Paint.Align.CENTER );
        }
    }
}
