package com.cisco.android.reference.helper;

/**
 * Wheel-style picker. Listeners receive this interface, not a concrete view.
 */
public interface WheelViewInterface
{
    int getCurrentItem();

    void setCyclic(boolean isCyclic);

    boolean isCyclic();

    int getVisibleItems();

    void setLabel(String label);

    String getLabel();

    /**
     * The single-argument overload leaves animation to the implementation.
     */
    void setCurrentItem(int index, boolean animated);

    void setCurrentItem(int index);

    void setVisibleItems(int count);

    /**
     * Adds wheel changing listener
     * 
     * @param listener
     *            the listener
     */
    void addChangingListener(OnWheelChangedListener listener);

    /**
     * Removes wheel changing listener
     * 
     * @param listener
     *            the listener
     */
    void removeChangingListener(OnWheelChangedListener listener);

    /**
     * Adds wheel scrolling listener
     * 
     * @param listener
     *            the listener
     */
    void addScrollingListener(OnWheelScrollListener listener);

    /**
     * Removes wheel scrolling listener
     * 
     * @param listener
     *            the listener
     */
    void removeScrollingListener(OnWheelScrollListener listener);

    /**
     * Interface for observing changes in the wheel as a changing event occurs
     */
    interface OnWheelChangedListener
    {

        /**
         * Callback method to be invoked when current item changed
         * 
         * @param wheel
         *            the wheel view whose state has changed
         * @param oldValue
         *            the old value of current item
         * @param newValue
         *            the new value of current item
         */
        void onChanging(WheelViewInterface wheel, int oldValue, int newValue);

        /**
         * Unlike onChanging, receives only the new value.
         */
        void onItemDecided(WheelViewInterface wheel, int newValue);
    }

    /**
     * Interface for observing changes in the wheel as a scrolling event occurs
     */
    interface OnWheelScrollListener
    {

        /**
         * Callback method to be invoked when scrolling started.
         * 
         * @param wheel
         *            the wheel view whose state has changed.
         */
        void onScrollingStarted(WheelViewInterface wheel);

        /**
         * Callback method to be invoked when scrolling finished.
         * 
         * @param wheel
         *            the wheel view whose state has changed.
         */
        void onScrollingFinished(WheelViewInterface wheel);
    }
}
