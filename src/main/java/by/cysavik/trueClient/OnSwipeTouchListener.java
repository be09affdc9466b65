/*
 * Turns fling gestures on a view into four direction callbacks. onTouch hands every event to a
 * GestureDetector whose inner listener picks the dominant axis and checks distance and speed.
 * Subclasses override the onSwipe methods, which do nothing here.
 */
package by.cysavik.trueClient;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {
    Context context;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx){
        context = ctx;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    private final class GestureListener
            extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both limits are in pixels: distance moved along the axis, and fling speed in pixels per
         * second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Claiming the down event keeps the detector tracking the gesture; without it onFling
            // is never reported.
            return true;
        }
        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = motionEvent2.getY() - motionEvent1.getY();
                float diffX = motionEvent2.getX() - motionEvent1.getX();
                // The larger movement decides the axis. For example, dx 150 with dy -40 is
                // horizontal, and with velocityX 300 it counts as a right swipe. A dx of 80 would
                // be below the threshold and report nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    // Это обработчики, переопределяем конкретным реализациям.
    public void onSwipeRight() {
    }
    public void onSwipeLeft() {}
    public void onSwipeTop() {}
    public void onSwipeBottom() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Its result tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }
}
