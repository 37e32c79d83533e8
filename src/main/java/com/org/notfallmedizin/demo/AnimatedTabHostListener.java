/*
 * Slides tab contents sideways when a TabHost changes tab, and lets a horizontal fling on the
 * current tab's content move to the next or previous tab. Each tab change runs onTabChanged, which
 * gives the newly shown content the fling listener, animates the outgoing and incoming views in
 * the direction of the index change, and then passes the tab id on to the optional external
 * listener. previousView and currentTab carry the last shown view and index between calls, and
 * MyGestureDetector reads currentTab to pick its target. The TabHost must already show a current
 * view when this object is constructed.
 */
package com.org.notfallmedizin.demo;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Adds sliding animations to the change of the tabs of the TabHost.
 */
public class AnimatedTabHostListener implements
        TabHost.OnTabChangeListener {

    /**
     * 150 * 3.6 = 540.0, and adding 0.5 before the int cast rounds to the nearest whole number,
     * giving 540 ms.
     */
    private static final int ANIMATION_TIME = (int) ((150 * 3.6) + 0.5);
    /**
     * The view that slides out on the next change; it starts as the tab shown at construction.
     */
    private View previousView;
    private View currentView;
    private TabHost tabHost;
    /**
     * Starts at 0, the int default, and is the base for both the slide direction and the fling
     * target.
     */
    private int currentTab;

    // Listener for the simulation of a swipe
    private GestureDetector gestureDetector;

    // External listener
    private TabHost.OnTabChangeListener onChange;

    public AnimatedTabHostListener(Context c, TabHost th,
                                   TabHost.OnTabChangeListener l) {
        // The fields must be set before the detector is built below, because the MyGestureDetector
        // field initializer reads tabHost's tab count.
        this.tabHost = th;
        this.previousView = tabHost.getCurrentView();
        this.onChange = l;

        gestureDetector = new GestureDetector(c, new MyGestureDetector());
        setListener();
    }

    /**
     * Sets the touch Listener to the content view of the current TabView
     */
    private void setListener() {

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return false;
                }
                return false;
            }
        };

        // Only the current tab's content view gets the listener, so onTabChanged calls this again
        // for each newly shown tab.
        tabHost.getCurrentView().setOnTouchListener(gestureListener);

    }

    /**
     * Called when the current tab is changed
     */
    public void onTabChanged(String tabId) {
        setListener();

        currentView = tabHost.getCurrentView();
        // Going from tab 0 to tab 2 (2 > 0) moves the old view out to the left and the new one in
        // from the right; an equal or lower index takes the else branch.
        if (tabHost.getCurrentTab() > currentTab) {
            previousView.setAnimation(outToLeftAnimation());
            currentView.setAnimation(inFromRightAnimation());
        } else {
            previousView.setAnimation(outToRightAnimation());
            currentView.setAnimation(inFromLeftAnimation());
        }
        // Stored after the animations are set, so the next change animates this view out and
        // compares against this index.
        previousView = currentView;
        currentTab = tabHost.getCurrentTab();
        if (onChange != null) {
            onChange.onTabChanged(tabId);
        }
    }

    // Animation stuff

    /**
     * Animation for the current view
     *
     * @return the animation
     */
    private Animation inFromRightAnimation() {
        // RELATIVE_TO_PARENT 1.0 starts the view one parent width to the right and 0.0 ends it in
        // place; Y stays fixed in all four animations.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(inFromRight);
    }

    /**
     * Animation for the old view
     *
     * @return the animation
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(outtoRight);

    }

    /**
     * Animation for the current view
     *
     * @return the animation
     */
    private Animation inFromLeftAnimation() {

        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(inFromLeft);
    }

    /**
     * Animation for the old view
     *
     * @return the animation
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        return setProperties(outtoLeft);
    }

    /**
     * Sets the duration and Interpolator of the animation
     *
     * @param a the Animation we want to change
     * @return the animation with changed values
     */
    private Animation setProperties(Animation a) {
        a.setDuration(ANIMATION_TIME);
        // A tension of 1.0 lets the slide pass its end point slightly before settling.
        a.setInterpolator(new OvershootInterpolator(1.0f));
        return a;
    }

    // Swipe listener class

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * Counted once, when the listener's constructor builds this detector.
         */
        private int maxTabs = tabHost.getTabWidget().getTabCount();

        @Override
        public boolean onFling(MotionEvent e1, final MotionEvent e2,
                               float velocityX, float velocityY) {

            final String logTag = "onFling";

            Log.d(logTag, "Fling!");

            int newTab = -1;

            if (e1 == null || e2 == null) {
                return false;
            }

            // A drag that drifts more than 250 px vertically is not treated as a tab swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }

            // Starting at x=400 and ending at x=200 gives a 200 px leftward move (more than 120),
            // so if |velocityX| > 200 the target is the next tab; if neither branch matches,
            // newTab stays -1.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Swipe Left
                newTab = currentTab + 1;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Rightwards Swipe
                newTab = currentTab - 1;
            }

            // Rejects both the -1 "no swipe" value and flings past the first or last tab.
            if (newTab < 0 || newTab > maxTabs - 1) {
                return false;
            }

            // Only changes the tab; the slide animation runs when onTabChanged is called for that
            // change.
            tabHost.setCurrentTab(newTab);
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }
}
