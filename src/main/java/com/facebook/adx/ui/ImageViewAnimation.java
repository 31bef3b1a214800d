/*
 * Plays a list of bitmaps as a frame-by-frame slideshow inside an image view. Callers add bitmaps,
 * optionally set the frame interval, a pause at each cycle end and a cycle limit, then call
 * launchAnimation. A runnable shows the next frame and reposts itself on a handler.
 * getNextImagePosition advances the index and, at each wrap back to the first bitmap, starts the
 * pause and counts cycles, using the shared stopRunnable flag to halt or resume the loop.
 */
package com.facebook.adx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageViewAnimation extends ImageView {

    /**
     * Both handlers are made in the constructor without a looper argument, so they post to the
     * looper of the thread that builds the view; mHandler carries frame ticks and mHandlerDelay
     * only the resume after a pause.
     */
    private Handler mHandler;
    private Handler mHandlerDelay;
    private ArrayList<Bitmap> bitmapArray;
    public Context mContext;
    public Thread animationThread;
    private int interval = 1000; // milliseconds
    /**
     * repeat is the number of full cycles before stopping, with 0 meaning loop forever; delay is
     * the pause in milliseconds at each wrap, with 0 meaning no pause.
     */
    private int repeat = 0;
    private int delay = 0;
    private int repeatCount = 0;
    public boolean stopRunnable = false;

    public ImageViewAnimation(Context context) {
        this(context, null);
    }

    public ImageViewAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        mHandler = new Handler();
        mHandlerDelay = new Handler();
        bitmapArray = new ArrayList<>();
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void addImages(Bitmap...bitmaps) {
        for (Bitmap bitmap:bitmaps
                ) {
            this.bitmapArray.add(bitmap);
        }
    }

    public void addImage(Bitmap bitmap) {
        this.bitmapArray.add(bitmap);
    }

    public void launchAnimation() {
        // The first tick runs directly on the calling thread, so the first frame appears at once.
        if (bitmapArray.size() > 1) {
            mStatusChecker.run();
        } else if (bitmapArray.size() == 1) {
            setImageBitmap(bitmapArray.get(0));
        } else {
            setVisibility(View.GONE);
        }
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (!stopRunnable) {
                setImageBitmap(bitmapArray.get(getNextImagePosition()));
                // This post happens even when getNextImagePosition has just set stopRunnable; that
                // tick then sees the flag and ends without reposting.
                mHandler.postDelayed(mStatusChecker, interval);
            }
        }
    };

    private int currentPosition;

    /**
     * With 3 bitmaps and repeat 2, starting from position 0, the calls return 1, 2, 0 (first
     * wrap), 1, 2, 0 (second wrap, which stops the loop).
     */
    public int getNextImagePosition() {
        if (bitmapArray.size() > currentPosition + 1) {
            currentPosition++;
        } else {
            currentPosition = 0;
            if (delay > 0) {
                // Pauses between cycles: the loop stops at this wrap and resumes after delay
                stopRunnable = true;
                mHandlerDelay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageViewAnimation.this.stopRunnable = false;
                        mHandler.removeCallbacks(mStatusChecker);
                        mHandler.postDelayed(mStatusChecker, interval);
                    }
                }, delay);
            }
            if (repeat > 0) {
                repeatCount++;
                if (repeatCount >= repeat) {
                    stopRunnable = true;
                    // Drops any pending frame post and pause so a stop takes effect even if a
                    // tick or a resume is already queued.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandlerDelay.removeCallbacksAndMessages(null);
                }
            }

        }
        return currentPosition;
    }

    /**
     * A tick already queued on mHandler still runs, but it returns at the flag check.
     */
    public void stopImage() {
        stopRunnable = true;
        mHandlerDelay.removeCallbacksAndMessages(null);
        for (Bitmap bitmap :
                bitmapArray) {
            bitmap.recycle();
        }
    }

}
