/*
 * Replacement for the swipe library's listener base, which is not served here: ignores every event
 * until a subclass overrides it.
 */
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onOpen(SwipeLayout layout) {
    }
}
