/*
 * Slows a fling a little on each update call, reports that step's movement to a listener and ends
 * once the velocity falls below the threshold.
 */
package com.obdetra.androidphone.CustomObjects.ZoomableImageView;

public class FlingAnimation implements Animation {
    /**
     * Velocity in pixels per second.
     */
    private float velocityX;
    private float velocityY;

    private FlingAnimationListener listener;

    /**
     * Factor which degrades velocity every loop step.
     */
    private float factor = 0.85f;

    /**
     * Threshold when animation ends.
     */
    private float threshold = 10;

    /**
     * Moves by the current velocity times the elapsed time, then scales velocity by factor once
     * per call whatever the duration. For example, 1000 px/s over 16 ms moves 16 px and leaves
     * 850. Ends as soon as either axis is at or below 10, calling onComplete after the last
     * onMove.
     */
    @Override
    public boolean update(GestureImageView view, long durationMs) {
        float deltaTimeSec = ((float) durationMs) / 1000;
        float deltaX = velocityX * deltaTimeSec;
        float deltaY = velocityY * deltaTimeSec;

        velocityX *= factor;
        velocityY *= factor;

        boolean running = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        if (listener != null) {
            listener.onMove(deltaX, deltaY);
            if (!running) {
                listener.onComplete();
            }
        }

        return running;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
