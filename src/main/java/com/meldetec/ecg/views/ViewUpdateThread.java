/*
 * Runs a background loop that keeps redrawing a set of surface views until its run flag is
 * cleared. On each pass it locks each holder's canvas, asks the matching view to redraw, posts the
 * canvas, and then sleeps for sleepPeriodInMs. views and surfaceHolders are matched by index, so
 * views needs at least as many entries as surfaceHolders.
 */
package com.meldetec.ecg.views;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

public class ViewUpdateThread extends Thread {

    private int sleepPeriodInMs;
    /**
     * volatile so that a setRunning(false) call made on another thread is seen by the loop, which
     * exits after finishing its current pass and sleep.
     */
    private volatile boolean run = false;
    private SurfaceHolder[] surfaceHolders;
    private View[] views;
    
    public ViewUpdateThread(View[] views, SurfaceHolder[] surfaceHolders, int sleepPeriodInMs) {
        this.views = views;
        this.surfaceHolders = surfaceHolders;
        this.sleepPeriodInMs = sleepPeriodInMs;
    }
    
    public void setRunning(boolean run) {
        this.run = run;
    }

    public boolean isRunning() {
        return run;
    }

    @Override
    public void run() {
        
        Canvas c;
        
        Log.i("Chow", "ViewUpdateThread starting.");
        while (run) {
            c = null;
            
            // update the views in descending order
            for (int i = surfaceHolders.length - 1; i >= 0; --i) {
                try {
                    synchronized (surfaceHolders) {
                        // lockCanvas can return null, for example before the surface exists, so
                        // the finally block only posts a canvas it actually got. Other code that
                        // locks the same array has to wait.
                        c = surfaceHolders[i].lockCanvas();
                        views[i].postInvalidate();
                    }
                }
                finally {
                    if (c != null) {
                        surfaceHolders[i].unlockCanvasAndPost(c);
                    }
                }
            }
            
            try {
                // An interrupt is ignored here; only the run flag ends the loop.
                Thread.sleep(sleepPeriodInMs);
            }
            catch (InterruptedException e) {}
        }

        Log.i("Chow", "ViewUpdateThread dying.");
    }
}
