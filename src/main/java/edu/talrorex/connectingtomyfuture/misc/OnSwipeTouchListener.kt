/*
 * Turns raw touch events on a view into four directional swipe callbacks. Each event goes from
 * onTouch into a GestureDetector. Its inner listener claims every down event so that a later fling
 * is delivered. It then classifies the fling by its dominant axis and reports it to the
 * OnSwipeInterface given at construction.
 */
package edu.talrorex.connectingtomyfuture.misc

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * OnSwipeTouchListener
 *
 * Simple interface for default behavior on a swipeTouch listener.
 * Override any of the given methods in the interface for action.
 */
class OnSwipeTouchListener(ctx:Context, _listener:OnSwipeInterface) : View.OnTouchListener{

    private var listener:OnSwipeInterface? = null
    private val gestureDetector = GestureDetector(ctx,GestureListener())

    init {
        listener = _listener
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        private val _swipeThreshold = 100
        private val _swipeVelocityThreshold = 100

        /**
         * Returning true here is required, because otherwise the detector drops the gesture and
         * onFling is never called.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Example: a drag 150 px right and 40 px down at 500 px/s horizontally is mostly
         * horizontal and beats both limits, so onSwipeRight fires and true is returned. Equal axes
         * go to the vertical branch. Moves of 100 px or less, or at 100 px/s or less, report
         * nothing.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try{
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                if(Math.abs(diffX) > Math.abs(diffY)){
                    if (Math.abs(diffX) > _swipeThreshold &&
                            Math.abs(velocityX) > _swipeVelocityThreshold){
                        if (diffX > 0){
                            listener?.onSwipeRight(); result = true
                        }else{
                            listener?.onSwipeLeft(); result = true
                        }
                    }
                } else {
                    if(Math.abs(diffY) > _swipeThreshold &&
                            Math.abs(velocityY) > _swipeVelocityThreshold){
                        // Screen Y grows downward, so a positive diffY is a swipe toward the
                        // bottom.
                        if(diffY > 0){
                            listener?.onSwipeBottom(); result  = true
                        } else {
                            listener?.onSwipeTop(); result  = true
                        }
                    }
                }
            } catch(e:Exception){
                e.printStackTrace()
            }
            return result
        }
    }

    /**
     * Interface method definations
     */
    interface OnSwipeInterface {
        fun onSwipeRight(){}
        fun onSwipeLeft(){}
        fun onSwipeTop(){}
        fun onSwipeBottom(){}
    }

}
