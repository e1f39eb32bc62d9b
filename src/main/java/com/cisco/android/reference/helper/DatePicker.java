package com.cisco.android.reference.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.cisco.android.megacable.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The widget is a combination of @link VerticalWheelView wheels.
 */
public class DatePicker extends LinearLayout {

    /**
     * The call back interface notify user when a new time is decided.
     * 
     */
    public static interface OnTimeChangedListener {
        /**
         * Notify when a new time is chosen.
         * 
         * @param time
         *            The new time
         */
        public void onTimeDecided( Calendar time );
    }

    /** The appriating text size for visible items */
    private int textSize = 24;

    /** The color of text in visible items */
    private int itemsTextColor = 0xFF000000;

    /** The number of items to show at a time, if set to 3, it shows the previous, current and next items */
    private int visibleItems = 5;

    /**
     * The background color, the selected view shines in this color; it is applied as a filter onto the background
     */
    private int themeColor = 0x20C700FF;

    /** The pattern of sequence of views */
    private int[] VIEW_SEQUENCE = new int[] { DATE, HOUR, MINUTE, AMPM };

    /** The start time */
    private Calendar startTime = new GregorianCalendar( 1970, 0, 1 );

    /** The end time */
    private Calendar endTime = new GregorianCalendar( 2070, 11, 31 );

    /** The current chosen time */
    private Calendar myTime;

    /** The spinner views for the pickers */
    private VerticalWheelView[] myViews;

    /** The adapter to translate the data model into the pickers */
    private VerticalWheelView.VerticalWheelAdapter[] myAdapters;

    /** Listeners to notify changing events */
    private WheelViewInterface.OnWheelChangedListener[] myChangedListeners;

    /** The listener to listen to the decided event */
    private OnTimeChangedListener onTimeChangedListener;

    /** Indices of the picker wheels */
    public static final int YEAR = 0,
            DATE = 1,
            HOUR = 2,
            MINUTE = 3,
            AMPM = 4;

    /** The interval in a minute */
    private int minuteInterval = 1;

    private static final String TAG = "MyDatePicker";

    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            setMyTime( myTime );
            notifyListener( myTime );
        }
    };

    public DatePicker( Context context ) {
        super( context );
        init( context );
    }

    public DatePicker( Context context, AttributeSet attrs ) {
        super( context, attrs );
        readAttribute( context, attrs, 0 );
        init( context );
    }

    /**
     * Reads the styled attributes used for theming the control: text size, visible items, text color, theme color and
     * minute interval.
     */
    private void readAttribute( Context context, AttributeSet attrs, int defStyle ) {
        TypedArray ta = context.obtainStyledAttributes( attrs, R.styleable.DatePicker, defStyle, 0 );
        textSize = ta.getDimensionPixelSize( R.styleable.DatePicker_text_size, textSize );
        visibleItems = ta.getInteger( R.styleable.DatePicker_visible_items, visibleItems );
        itemsTextColor = ta.getColor( R.styleable.DatePicker_text_color, itemsTextColor );
        themeColor = ta.getColor( R.styleable.DatePicker_theme_color, themeColor );
        minuteInterval = ta.getInteger( R.styleable.DatePicker_minute_interval, minuteInterval );
    }

    /**
     * Initializing the widget. The starting natural date is set to today.
     */
    private void init( Context context ) {
        // Sets the process-wide default locale on every init, so the date labels, toString and all
        // other default-locale formatting in the app use it from then on.
        Locale.setDefault( new Locale( "es", "MX" ) );

        // Sized 5 and indexed by the wheel constants, not by position. Wheels missing from
        // VIEW_SEQUENCE stay null; YEAR is not in the default sequence, hence the null checks on
        // myViews elsewhere.
        myViews = new VerticalWheelView[5];
        myAdapters = new VerticalWheelView.VerticalWheelAdapter[5];
        myChangedListeners = new WheelViewInterface.OnWheelChangedListener[5];

        for (int i = 0; i < VIEW_SEQUENCE.length; i++) {
            int current = VIEW_SEQUENCE[i];

            myViews[current] = new VerticalWheelView( context );
            myViews[current].setProperty( VerticalWheelView.PROPERTY_TEXT_SIZE, textSize );
            myViews[current].setProperty( VerticalWheelView.PROPERTY_VISIBLE_ITEMS, visibleItems );
            myViews[current].setProperty( VerticalWheelView.PROPERTY_TEXT_COLOR, itemsTextColor );
            myViews[current].setProperty( VerticalWheelView.PROPERTY_THEME_COLOR, themeColor );

            LayoutParams params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            switch (current) {
            case YEAR:
                myAdapters[current] = new yearAdapter();
                // Weights share the row's spare width. With the default sequence, 2 + 1 + 1.1 +
                // 1.2 = 5.3, so the date wheel gets 2/5.3 of it.
                params.weight = 1.8f;
                myChangedListeners[current] = new yearChangedListener();
                break;
            case DATE:
                myAdapters[current] = new dateAdapter();
                params.weight = 2f;
                myChangedListeners[current] = new dateChangedListener();
                break;

            case HOUR:
                myAdapters[current] = new hourAdapter();
                myViews[current].setCyclic( true );
                params.weight = 1f;
                myChangedListeners[current] = new hourChangedListener();
                break;

            case MINUTE:
                myAdapters[current] = new minuteAdapter();
                myViews[current].setCyclic( true );

                params.weight = 1.1f;
                myChangedListeners[current] = new minuteChangedListener();
                break;

            case AMPM:
                myAdapters[current] = new ampmAdapter();
                params.weight = 1.2f;
                myChangedListeners[current] = new ampmChangedListener();
                break;
            }
            myViews[current].setAdapter( myAdapters[current] );

            myViews[current].setLayoutParams( params );
            myViews[current].addChangingListener( myChangedListeners[current] );

            addView( myViews[current] );
        }

        Drawable bg = getContext().getResources().getDrawable( R.drawable.date_picker_bg );
        bg.setColorFilter( themeColor, PorterDuff.Mode.SCREEN );
        setBackgroundDrawable( bg );

        /** A little fix on the square corner due to wrong padding */
        setPadding( getPaddingLeft(), getPaddingTop(), getPaddingRight() - 1, getPaddingBottom() );

        // Every init resets the shown time to now, including the rebuilds in setTextSize and
        // setViewSequence.
        initializeWithTime( new GregorianCalendar() );
    }

    /**
     * Initialize using a particular time value. The wheels are updated shortly afterwards on the main thread.
     * 
     * @param time
     *            The new time to show
     */
    public void initializeWithTime( Calendar time ) {
        myTime = time;
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.removeCallbacks( initRunnable );
        // The wheels are set 300 ms later on the main thread. Until then myTime already holds the
        // new time but the wheels do not show it. The runnable also notifies the listener.
        handler.postDelayed( initRunnable, 300 );
    }

    /** The path to clip the canvas into round corner rectangle */
    private Path drawingClipPath;

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );
        drawingClipPath = new Path();
        RectF rectShape = new RectF( getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                - getPaddingBottom() );
        // Rounded rectangle inside the padding, with a 10 px corner radius.
        drawingClipPath.addRoundRect( rectShape, 10, 10, Path.Direction.CW );
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        // clipPath is applied only to a software canvas. On an accelerated one, the view moves
        // itself to a software layer instead, so later draws can be clipped.
        if ( checkHardwareAccelerated(canvas)) {
            useSoftwareLayer();
        }
        else if (drawingClipPath != null) {
            canvas.clipPath( drawingClipPath );
        }
        super.onDraw( canvas );
    }

    /**
     * Get the string representation of current time.
     * 
     * @return The time of string representation.
     */
    @Override
    public String toString() {
        // HH is 24-hour regardless of the AM/PM wheel. The format uses the default locale set in
        // init.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        return df.format( myTime.getTime() );
    }

    /**
     * Set the time with Date object
     * 
     * @param time
     *            The new time to show
     */
    public void setMyTime( Calendar time ) {
        // Out-of-range times are replaced by a clone of the nearer bound and the listener is told.
        // An in-range time is stored by reference without notifying, so later wheel moves change
        // the caller's Calendar.
        int flag = checkBoundary( time );

        if (flag == 0) {
            myTime = time;
        }
        else {
            if (flag == 1) myTime = (Calendar) endTime.clone();
            else myTime = (Calendar) startTime.clone();

            notifyListener( myTime );
        }

        for (int i = 0; i < VIEW_SEQUENCE.length; i++) {
            switch (VIEW_SEQUENCE[i]) {
            case DATE:
                myViews[VIEW_SEQUENCE[i]].setCurrentItem( computeDiffDays( startTime, myTime ), true );
                break;
            case YEAR:
                myViews[VIEW_SEQUENCE[i]].setCurrentItem( myTime.get( Calendar.YEAR ) - startTime.get( Calendar.YEAR ),
                        true );
                break;
            case HOUR:
                // With an AM/PM wheel, HOUR is 0 to 11, and index 0 is shown as "12".
                if (myViews[AMPM] != null) myViews[VIEW_SEQUENCE[i]].setCurrentItem( myTime.get( Calendar.HOUR ), true );
                else myViews[VIEW_SEQUENCE[i]].setCurrentItem( myTime.get( Calendar.HOUR_OF_DAY ), true );
                break;
            case AMPM:
                myViews[VIEW_SEQUENCE[i]].setCurrentItem( myTime.get( Calendar.AM_PM ), true );
                break;
            case MINUTE:
                // Snaps down to the interval. Example: interval 15 and minute 37 give index 2, and
                // myTime becomes :30. Interval must be positive, or this divides by zero.
                int minute = myTime.get( Calendar.MINUTE ) / minuteInterval;
                myTime.set( Calendar.MINUTE, minuteInterval * minute );
                myViews[VIEW_SEQUENCE[i]].setCurrentItem( minute, true );
                break;
            }
        }
    }

    /**
     * Get the chosen time.
     * 
     * @return The user chosen time
     */
    public Calendar getMyTime() {
        // Returns the live object that the wheels mutate.
        return myTime;
    }

    /**
     * Set the @see OnTimeChangeLisener
     * 
     * @param listener
     *            The call back interface to listen
     */
    public void setOnTimeChangedListener( OnTimeChangedListener listener ) {
        onTimeChangedListener = listener;
    }

    public OnTimeChangedListener getOnTimeChangedListener() {
        return onTimeChangedListener;
    }

    /**
     * Make a notification to the listeners
     * 
     * @param time
     *            The current time
     */
    protected void notifyListener( Calendar time ) {
        if (onTimeChangedListener != null) {
            onTimeChangedListener.onTimeDecided( time );
        }
    }

    /**
     * Compute the different between two @see Calendar days
     * 
     * @param start
     *            The earlier time
     * @param end
     *            The later time
     * @return The number of whole days from midnight of the start day to the end time; negative when end is earlier
     */
    public int computeDiffDays( Calendar start, Calendar end ) {
        // Measures from midnight of the start day, so the start's time of day is ignored.
        Calendar temp = new GregorianCalendar( start.get( Calendar.YEAR ), start.get( Calendar.MONTH ), start
                .get( Calendar.DAY_OF_MONTH ) );
        // Truncates to whole days. Example: an end 54 hours after the start day's midnight gives
        // 2. Each time is taken as its local clock time, so a daylight-saving hour between the two
        // does not make a day short.
        long offsets = end.get( Calendar.ZONE_OFFSET ) + end.get( Calendar.DST_OFFSET ) - temp.get( Calendar.ZONE_OFFSET )
                - temp.get( Calendar.DST_OFFSET );
        return (int) ( ( end.getTimeInMillis() + offsets - temp.getTimeInMillis() ) / 1000 / 60 / 60 / 24 );
    }

    /**
     * Check whether the time object is within the boundary of start time and end time
     * 
     * @param time
     *            The object flag
     * @return A integer zero means the time is within the range, a integer -1 means it exceeds start, 1 means more than
     *         end
     */
    public int checkBoundary( Calendar time ) {
        // Both bounds are inclusive. The default end is midnight at the start of its day, so later
        // times on that day clamp.
        if (time.getTimeInMillis() < startTime.getTimeInMillis()) return -1;
        else if (time.getTimeInMillis() > endTime.getTimeInMillis()) return 1;
        else return 0;
    }

    /**
     * @see #minuteInterval The accessor to minute interval
     */
    public int getMinuteInterval() {
        return minuteInterval;
    }

    /**
     * @see #minuteInterval The accessort to
     */
    public void setMinuteInterval( int interval ) {
        // Refresh first so the minute wheel's item count matches before setMyTime moves it to the
        // re-snapped index.
        minuteInterval = interval;
        if (myViews[MINUTE] != null) {
            myViews[MINUTE].refresh();
        }
        setMyTime( myTime );
        notifyListener( myTime );
    }

    /**
     * Exposed accessor to the text size
     * 
     * @see #textSize The original value
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * @see #textSize The new value to set
     */
    public void setTextSize( int textSize ) {
        // Rebuilds every wheel through init, which also resets the time to now.
        this.textSize = textSize;
        removeAllViews();
        init( getContext() );
    }

    /**
     * @see #itemsTextColor Exposed accessor to the text color
     */
    public int getItemsTextColor() {
        return itemsTextColor;
    }

    /**
     * @see #itemsTextColor Exposed accessor to the new text color
     */
    public void setItemsTextColor( int itemsTextColor ) {
        this.itemsTextColor = itemsTextColor;
        for (int i = 0; i < VIEW_SEQUENCE.length; i++) {
            // Only wheels in VIEW_SEQUENCE are updated; the others are null.
            myViews[VIEW_SEQUENCE[i]].setProperty( VerticalWheelView.PROPERTY_TEXT_COLOR, itemsTextColor );
            myViews[VIEW_SEQUENCE[i]].refresh();
        }
    }

    /**
     * @see #visibleItems Exposed accessor to the max number of visible items
     */
    public int getVisibleItems() {
        return visibleItems;
    }

    /**
     * @see #visibleItems Exposed accessor to the new item number
     */
    public void setVisibleItems( int visibleItems ) {
        this.visibleItems = visibleItems;
        // Reuses the existing wheels instead of rebuilding, so the time and listeners are kept.
        removeAllViews();
        for (int i = 0; i < VIEW_SEQUENCE.length; i++) {
            myViews[VIEW_SEQUENCE[i]].setProperty( VerticalWheelView.PROPERTY_VISIBLE_ITEMS, visibleItems );
            addView( myViews[VIEW_SEQUENCE[i]] );
        }
    }

    /**
     * @see #startTime The exposed accessor to the start time
     */
    public Calendar getStartTime() {
        return startTime;
    }

    /**
     * @see #startTime The accessor to the start time
     */
    public void setStartTime( Calendar startTime ) {
        // Stores the caller's Calendar by reference.
        this.startTime = startTime;
        /** If end time is even more earlier than the new start time, move it to the new start time */
        if (endTime.getTimeInMillis() < startTime.getTimeInMillis()) endTime = (Calendar) startTime.clone();

        // The year and date item counts and labels depend on the range, so they must be refreshed
        // before setMyTime positions them.
        if (myViews[YEAR] != null) myViews[YEAR].refresh();
        if (myViews[DATE] != null) myViews[DATE].refresh();

        setMyTime( myTime );
    }

    /**
     * @see #endTime The accessor to the end time
     */
    public Calendar getEndTime() {
        return endTime;
    }

    /**
     * @see #endTime The exposed accessor to the end time
     */
    public void setEndTime( Calendar endTime ) {
        this.endTime = endTime;
        /** If start time is even later than the new end time, move it the new end time */
        if (endTime.getTimeInMillis() < startTime.getTimeInMillis()) startTime = (Calendar) endTime.clone();

        // The year and date item counts depend on the range, so they must be refreshed before
        // setMyTime positions them.
        if (myViews[YEAR] != null) myViews[YEAR].refresh();
        if (myViews[DATE] != null) myViews[DATE].refresh();

        setMyTime( myTime );
    }

    /**
     * @see #themeColor The exposed accessor to the theme color
     */
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * @see #themeColor The exposed accessor to the new theme color
     */
    public void setThemeColor( int themeColor ) {
        this.themeColor = themeColor;
        // Relies on the background set in init.
        getBackground().setColorFilter( themeColor, PorterDuff.Mode.SCREEN );

        for (int i = 0; i < VIEW_SEQUENCE.length; i++) {
            myViews[VIEW_SEQUENCE[i]].setProperty( VerticalWheelView.PROPERTY_THEME_COLOR, themeColor );
            myViews[VIEW_SEQUENCE[i]].resetCenterDrawable();
        }

        invalidate();
    }

    /**
     * @see #VIEW_SEQUENCE Exposed accessor to get the sequence
     */
    public int[] getViewSequence() {
        return VIEW_SEQUENCE;
    }

    /**
     * @see #VIEW_SEQUENCE Exposed accessor to set the sequence
     */
    public void setViewSequence( int[] sequence ) {
        VIEW_SEQUENCE = sequence;
        removeAllViews();
        init( getContext() );
    }

    /**
     * Disable hardware acceleration for the view, looked up by reflection so that older API levels do not crash
     */
    private void useSoftwareLayer() {
        try {
            // Looked up reflectively. Any failure is only logged, and drawing goes on with
            // hardware acceleration.
            Method setLayerType = View.class.getMethod( "setLayerType", int.class, Paint.class );
            Field MyView_LAYER_TYPE_SOFTWARE = null;
            MyView_LAYER_TYPE_SOFTWARE = View.class.getField( "LAYER_TYPE_SOFTWARE" );

            if (setLayerType != null && MyView_LAYER_TYPE_SOFTWARE != null) {
                int layerType = MyView_LAYER_TYPE_SOFTWARE.getInt( this );
                setLayerType.invoke( this, layerType, null );
            }
        }
        catch (Exception e) {
            Log.w( TAG, "Exception on disabling hardware acceleration: " + e.getMessage() );
        }
    }

    /**
     * Check whether the canvas is hardware accelerated
     * 
     * @return Returning true, when it is, false otherwise
     */
    private boolean checkHardwareAccelerated( Canvas canvas ) {
        boolean retVal = false;

        /**
         * The checking method is looked up by reflection, since it may not exist.
         */
        try {
            Method isHardwareAccelerated = Canvas.class.getMethod( "isHardwareAccelerated" );
            retVal = (Boolean) isHardwareAccelerated.invoke( canvas );
        }
        catch (NoSuchMethodException nsme) {
            // If the method isn't available, then we conclude that the device
            // does not support Hardware Acceleration.
        }
        catch (Exception e) {
            // If the method exists but fails, assume hardware acceleration.
            Log.w( TAG, "Exception on checking hardware acceleration, return true: " + e.getMessage() );
            // Assuming acceleration makes onDraw try the software layer rather than clip an
            // accelerated canvas.
            retVal = true;
        }

        return retVal;
    }

    class ampmAdapter implements VerticalWheelView.VerticalWheelAdapter {
        @Override
        public int getItemsCount() {
            return 2;
        }

        @Override
        public String getItem( int index ) {
            return index == 0 ? "AM" : "PM";
        }

        @Override
        public void setSuggestedItemText( int len, String suggestedText ) {
        }

        @Override
        public int getMaximumLength() {
            return 2;
        }
    }

    class ampmChangedListener implements WheelViewInterface.OnWheelChangedListener {

        @Override
        public void onChanging( WheelViewInterface wheel, int oldValue, int newValue ) {
        }

        @Override
        public void onItemDecided( WheelViewInterface wheel, int newValue ) {
            myTime.set( Calendar.AM_PM, newValue );
            notifyListener( myTime );
        }
    }

    class hourAdapter implements VerticalWheelView.VerticalWheelAdapter {
        @Override
        public String getItem( int index ) {
            // With an AM/PM wheel shows 12, 1, ..., 11; without one shows 00 to 23.
            if (myViews[AMPM] != null) return index == 0 ? "12" : "" + index;
            else return index < 10 ? "0" + index : "" + index;
        }

        @Override
        public void setSuggestedItemText( int len, String suggestedText ) {
        }

        @Override
        public int getItemsCount() {
            return myViews[AMPM] != null ? 12 : 24;
        }

        @Override
        public int getMaximumLength() {
            return 2;
        }
    }

    class hourChangedListener implements WheelViewInterface.OnWheelChangedListener {

        @Override
        public void onChanging( WheelViewInterface wheel, int oldValue, int newValue ) {
            if (myViews[AMPM] != null) {
                /** Wheel reported message 1 or 3 while wrapping around */
                if (myViews[HOUR].getCurrentMessage() == VerticalWheelView.MESSAGE_SCROLL
                        || myViews[HOUR].getCurrentMessage() == VerticalWheelView.MESSAGE_FLING) {
                    /** A jump of more than 6 items means the wheel wrapped, so AM/PM flips */
                    if (Math.abs( newValue - oldValue ) > 6) {
                        // Math.abs(x - 1) toggles 0 and 1. Example: a move from item 11 to 0 jumps
                        // 11 > 6, so AM becomes PM.
                        myTime.set( Calendar.AM_PM, Math.abs( myTime.get( Calendar.AM_PM ) - 1 ) );
                        myViews[AMPM].setCurrentItem( myTime.get( Calendar.AM_PM ), true );
                    }
                }
            }
        }

        @Override
        public void onItemDecided( WheelViewInterface wheel, int newValue ) {
            if (myViews[AMPM] != null) {
                if (myViews[HOUR].getCurrentMessage() == VerticalWheelView.MESSAGE_DECIDED
                        && Math.abs( newValue - myTime.get( Calendar.HOUR ) ) > 6) {
                    // Compares against the stored hour; a decided jump of more than 6 toggles
                    // AM/PM before the hour is written.
                    myTime.set( Calendar.AM_PM, Math.abs( myTime.get( Calendar.AM_PM ) - 1 ) );
                    myViews[AMPM].setCurrentItem( myTime.get( Calendar.AM_PM ), true );
                }
                myTime.set( Calendar.HOUR, newValue );
            }
            else {
                myTime.set( Calendar.HOUR_OF_DAY, newValue );
            }
            notifyListener( myTime );
        }
    }

    class minuteAdapter implements VerticalWheelView.VerticalWheelAdapter {
        @Override
        public String getItem( int index ) {
            int itemToShow = index * minuteInterval;
            return itemToShow < 10 ? "0" + itemToShow : itemToShow + "";
        }

        @Override
        public void setSuggestedItemText( int len, String suggestedText ) {
        }

        @Override
        public int getItemsCount() {
            // Rounds up so a partial last step still gets an item. Example: interval 7 gives 9
            // items, 00 to 56.
            return (int) FloatMath.ceil( 60f / minuteInterval );
        }

        @Override
        public int getMaximumLength() {
            return 2;
        }
    }

    class minuteChangedListener implements WheelViewInterface.OnWheelChangedListener {

        @Override
        public void onChanging( WheelViewInterface wheel, int oldValue, int newValue ) {

        }

        @Override
        public void onItemDecided( WheelViewInterface wheel, int newValue ) {
            myTime.set( Calendar.MINUTE, minuteInterval * newValue );
            notifyListener( myTime );
        }
    }

    class yearAdapter implements VerticalWheelView.VerticalWheelAdapter {
        @Override
        public String getItem( int index ) {
            // Item index is the offset in years from the start year.
            return ( startTime.get( Calendar.YEAR ) + index ) + "";
        }

        @Override
        public void setSuggestedItemText( int len, String suggestedText ) {
        }

        @Override
        public int getItemsCount() {
            // Inclusive of both years. Example: 1970 to 2070 gives 101 items.
            return endTime.get( Calendar.YEAR ) - startTime.get( Calendar.YEAR ) + 1;
        }

        @Override
        public int getMaximumLength() {
            return 4;
        }
    }

    class yearChangedListener implements WheelViewInterface.OnWheelChangedListener {

        @Override
        public void onChanging( WheelViewInterface wheel, int oldValue, int newValue ) {

        }

        @Override
        public void onItemDecided( WheelViewInterface wheel, int newValue ) {
            // Changes only the year and keeps month, day and time, then moves the date wheel to
            // match.
            myTime.set( Calendar.YEAR, startTime.get( Calendar.YEAR ) + newValue );

            if (myViews[DATE] != null) {
                myViews[DATE].setCurrentItem( computeDiffDays( startTime, myTime ), true );
            }

            notifyListener( myTime );
        }

    }

    class dateAdapter implements VerticalWheelView.VerticalWheelAdapter {
        @Override
        public String getItem( int index ) {
            Calendar time = (Calendar) startTime.clone();
            time.add( Calendar.DAY_OF_YEAR, index );

            // Labels use the default locale set in init.
            SimpleDateFormat df = new SimpleDateFormat( "EEE  MMM dd" );
            return df.format( time.getTime() );
        }

        @Override
        public void setSuggestedItemText( int len, String suggestedText ) {
        }

        @Override
        public int getItemsCount() {
            // Inclusive of both ends, so an equal start and end still give one item.
            return computeDiffDays( startTime, endTime ) + 1;
        }

        @Override
        public int getMaximumLength() {
            return 10;
        }
    }

    class dateChangedListener implements WheelViewInterface.OnWheelChangedListener {

        @Override
        public void onChanging( WheelViewInterface wheel, int oldValue, int newValue ) {

        }

        @Override
        public void onItemDecided( WheelViewInterface wheel, int newValue ) {
            // Resets the date to the start day and adds the index in days; the hour and minute are
            // kept. The year wheel, if shown, follows.
            myTime.set( Calendar.YEAR, startTime.get( Calendar.YEAR ) );
            myTime.set( Calendar.MONTH, startTime.get( Calendar.MONTH ) );
            myTime.set( Calendar.DATE, startTime.get( Calendar.DATE ) );
            myTime.add( Calendar.DAY_OF_YEAR, newValue );

            if (myViews[YEAR] != null) {
                myViews[YEAR].setCurrentItem( myTime.get( Calendar.YEAR ) - startTime.get( Calendar.YEAR ), true );
            }

            notifyListener( myTime );
        }

    }
}
