package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.analysis.leadoff.LeadOffDetector;

/**
 * A {@code SurfaceView} class that sweeps a live waveform horizontally across the display.  Any
 * redrawing of the image happens in the onDraw() function, not directly in response to receiving
 * new data, and only the sections of the view that changed since the last frame are redrawn.
 *
 * The waveforms are drawn into two cached bitmaps (one behind the grid, one in front of it), which
 * are then copied onto the view on every frame.
 */
public abstract class AbstractLiveGraphView extends AbstractGraphView {

    /**
     * The number of data-points over which the signal offsets for each channel are calculated.
     */
    private static final int SIGNAL_CENTERING_OFFSET_SAMPLE_SIZE = 1000;

    /**
     * The number of newest data-points skipped when calculating the signal offsets.
     */
    private static final int SIGNAL_CENTERING_OFFSET_SAMPLING_INDEX = 20;

    /**
     * Store how much of the signal was last drawn, so that only the last little bit of signal needs
     * to be updated each time.
     */
    protected int lastWindowPositionDrawn;

    /**
     * Cached bitmaps holding the waveforms drawn behind and in front of the grid.
     */
    protected Bitmap cachedBitmapBehindGrid, cachedBitmapInFrontOfGrid;

    /**
     * The canvas corresponding to the cached bitmap
     */
    protected Canvas cachedCanvasBehindGrid, cachedCanvasInFrontOfGrid;

    /**
     * After transitioning between {@code horizontalScalingFactor}s and
     * {@code verticalScalingFactor}'s, the cache has to be fully refreshed once before returning
     * to using the subsequent invalidate messages to perform incremental cache refreshes.
     */
    protected boolean cacheRequiresFullRefresh;

    /**
     * Number of data-points before the end of the window at which the listener is told that the
     * cursor has reached the edge of the screen.
     */
    protected static final int EDGE_OF_SCREEN_MARGIN_IN_POINTS = 80;

    /**
     * Object to alert when the cursor approaches the edge of the screen and data starts over again
     * from the left side.
     */
    protected CursorAtEdgeOfScreenListener listener;

    /**
     * An object that tracks whether leads are connected to the patient or not.  When this class is
     * present then we can draw a little label that displays which leads are disconnected.
     */
    private LeadOffDetector leadOffDetector;

    /**
     * The y-axis offset used to center each channel's signal vertically.  One element per channel.
     */
    private float[] yAxisOffsetsToCenterChannel;

    /**
     * Callback interface that a class can use to register to a listener that waits for a
     * "end of screen" message and resets itself when it sees it.
     */
    public interface CursorAtEdgeOfScreenListener {
        /**
         * Run code when the cursor hits the edge of the screen and starts over at the
         * beginning.
         */
        public abstract void cursorAtScreenEdge();
    }

    /**
     * Initialize an instance of this class.
     *
     * @param context The context that this view will run in.
     */
    protected AbstractLiveGraphView(Context context, AttributeSet attrs) {
        // Sizes come from surfaceChanged(), so the cached bitmaps stay null until the surface
        // exists.
        super(context, attrs);
    }

    /**
     * Save the listener for future reference.
     *
     * @param listener A callback for when cursor if near the edge of the screen.
     */
    public void setListener(CursorAtEdgeOfScreenListener listener) {
        this.listener = listener;
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // A new surface size reallocates both bitmaps, which discards the trace drawn so far; the
        // next frame redraws the whole window.
        resetCache(width, height);
    }

    /**
     * @param leadOffDetector Object that can tell us which leads are disconnected
     */
    public void setLeadOffDetector(LeadOffDetector leadOffDetector) {
        this.leadOffDetector = leadOffDetector;
    }

    /**
     * Resets the "in progress" cached displays to their starting state.  It reallocates and
     * resizes the cache images to the given size.
     */
    private void resetCache(int width, int height) {
        // Reset internal tracking state, as necessary
        lastWindowPositionDrawn = 0;
        cacheRequiresFullRefresh = true;

        // Reallocate the cache and canvases
        cachedBitmapBehindGrid
                = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing goes through this canvas, so it must be rebuilt whenever the bitmap it wraps is
        // replaced.
        cachedCanvasBehindGrid = new Canvas(cachedBitmapBehindGrid);

        // ARGB_8888 keeps alpha, so areas of the front bitmap with no trace leave the grid drawn
        // beneath it visible.
        cachedBitmapInFrontOfGrid
                = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cachedCanvasInFrontOfGrid = new Canvas(cachedBitmapInFrontOfGrid);
    }

    public void reset() {
        // Uses the current view size, so the bitmaps are reallocated at the same size and the
        // sweep restarts at the left edge.
        resetCache(getWidth(), getHeight());
    }

    /**
     * Calculate the upper and lower bounds of the most recent data-points of each channel and use
     * the point half-way between them as the offset for centering the channel in the view.
     */
    private void recomputeYAxisOffsetsToCenterChannel(Waveform waveform) {
        for (int channel = 0; channel < waveform.getNumChannels(); channel++) {
            // Samples the 1000 points that end 20 before the newest point, e.g. indices 3980 to
            // 4979 when a channel holds 5000 points.
            int endIndex = waveform.getNumDataPoints(channel) - SIGNAL_CENTERING_OFFSET_SAMPLING_INDEX;
            int beginIndex = endIndex - SIGNAL_CENTERING_OFFSET_SAMPLE_SIZE;
            float maxValue = -Float.MAX_VALUE;
            float minValue = Float.MAX_VALUE;

            for (int i = beginIndex; i < endIndex; i++) {
                float value = waveform.getValue(channel, i);
                // NaN gaps are ignored. If every sampled value is NaN, max and min stay at -MAX
                // and +MAX, so the midpoint works out to 0.
                if (Float.isNaN(value) == false) {
                    maxValue = Math.max(maxValue, value);
                    minValue = Math.min(minValue, value);
                }
            }

            // The new offset is half-way between the high and the low, limited to +-50
            float offset = (maxValue + minValue) / 2.0f;
            // The offset is clamped to [-50, 50]. A midpoint of 80 becomes 50 and one of -12 stays
            // -12.
            offset = Math.min(50.0f, offset);
            offset = Math.max(-50.0f, offset);
            yAxisOffsetsToCenterChannel[channel] = offset;
        }
    }

    private void initializeYAxisOffsetsToCenterChannelIfNecessary(Waveform waveform) {
        // The array is allocated once, with its length fixed by the channel count of the first
        // waveform drawn. Offsets start at 0 until the first wrap.
        if (yAxisOffsetsToCenterChannel == null) {
            yAxisOffsetsToCenterChannel = new float[waveform.getNumChannels()];
            for (int channel = 0; channel < yAxisOffsetsToCenterChannel.length; channel++) {
                yAxisOffsetsToCenterChannel[channel] = 0;
            }
        }
    }

    /**
     * Draws window positions start to end. When start > end, the range wraps past the right edge.
     * A null waveform is a no-op, so optional traces can be left unset.
     */
    protected void recursivelyDrawWaveforms(Canvas canvas, Waveform waveform, int startingDataPointPosition,
                                            int endingDataPointPosition, Paint paint) {
        if (waveform == null) {
            return;
        }
        if (waveform.getPointsPerMM() < 0.01f) {
            // No usable data yet; skip drawing so the window size below isn't computed from ~0
            return;
        }

        // Get the number of data points that fit within the available width of the signal area
        int windowSizeInDataPoints = (int) (fullSignalWidthInMM * waveform.getPointsPerMM()
                / horizontalScalingFactor);

        // Must run before the wrap branch, because the recompute writes into this array.
        initializeYAxisOffsetsToCenterChannelIfNecessary(waveform);

        // If the range wraps around the end of the window, draw up to the end of the window, then
        // recompute the centering offsets and draw the rest from the beginning of the window
        if (startingDataPointPosition > endingDataPointPosition) {
            recursivelyDrawWaveforms(canvas, waveform, startingDataPointPosition,
                    windowSizeInDataPoints, paint);

            // Offsets change only between the two halves of a wrap, so a channel's vertical
            // position stays fixed for a whole sweep instead of jumping mid-screen.
            recomputeYAxisOffsetsToCenterChannel(waveform);
            // This call starts at 0, which is never greater than the end, so it does not wrap
            // again.
            recursivelyDrawWaveforms(canvas, waveform, 0,
                    endingDataPointPosition, paint);
        } else {
            drawWaveformsInWindows(canvas, waveform, yAxisOffsetsToCenterChannel,
                    startingDataPointPosition, endingDataPointPosition, windowSizeInDataPoints,
                    horizontalScalingFactor, verticalScalingFactor, paint);
        }
    }

    protected abstract void drawWaveformsInWindows(Canvas canvas, Waveform waveform,
                                                   float[] yAxisOffsetsToCenterChannel, int startingDataPointPosition, int endingDataPointPosition,
                                                   int windowSizeInDataPoints, float horizontalScalingFactor, float verticalScalingFactor,
                                                   Paint paint);

    private void drawCursor(Canvas canvas, Waveform waveform) {
        // The cursor is placed 5 mm past the grid's left offset, e.g. 50 px at 10 px/mm, matching
        // where traces start.
        GraphViewUtils.drawCursor(canvas, waveform, 0, gridXOffsetInPx + (int) (5 * pixelsPerMM), lastWindowPositionDrawn,
                gridTopPixel, gridBottomPixel, pixelsPerMM, horizontalScalingFactor, timeCursorPaint);
    }

    /**
     * Update the cached images with the new data.  This should only be called inside the
     * {@code onDraw()} method so that drawing only happens in the one chief drawing method of
     * the view.
     */
    private void updateCachedImagesWithNewData(Canvas canvasBehindGrid, Canvas canvasInFrontOfGrid) {
        if (primaryWaveform == null) {
            return;
        }
        if (primaryWaveform.getNumChannels() == 0) {
            return;
        }

        // Window width in data-points, using the same formula as recursivelyDrawWaveforms so
        // clearing and drawing cover the same range.
        int windowSize = (int) (fullSignalWidthInMM * primaryWaveform.getPointsPerMM()
                / horizontalScalingFactor);

        // Guard against a window size of 0, which would cause a divide by zero below
        int newestDataPointInWindow = 0;
        if (windowSize > 0) {
            // The drawn position trails the newest sample by 50 points. Example: 1270 points in a
            // 500-point window gives (1270 - 50) % 500 = 220.
            newestDataPointInWindow = Math.max(primaryWaveform.getNumDataPoints(0)
                    - 50, 0) % windowSize;
        }

        if (cacheRequiresFullRefresh) {
            // Redraw the whole window from the beginning
            lastWindowPositionDrawn = 0;
            // Drawing from 0 to the full window width repaints every position once, after a
            // rescale, resize or empty waveform.
            newestDataPointInWindow = windowSize;
            cacheRequiresFullRefresh = false;
        }

        // The cursor has wrapped around to the beginning of the window
        if (newestDataPointInWindow < lastWindowPositionDrawn) {
            // A smaller newest position than last time means the sweep restarted at the left, so
            // the margins are cleared once per sweep.
            clearTopAndBottomMargins(cachedCanvasBehindGrid);
            clearTopAndBottomMargins(cachedCanvasInFrontOfGrid);
        }

        // Refresh the display by clearing a rectangle in front of the old cursor
        clearDrawArea(canvasBehindGrid,
                pixelsPerMM / primaryWaveform.getPointsPerMM() * horizontalScalingFactor,
                lastWindowPositionDrawn,
                newestDataPointInWindow,
                windowSize);
        clearDrawArea(canvasInFrontOfGrid,
                pixelsPerMM / primaryWaveform.getPointsPerMM() * horizontalScalingFactor,
                lastWindowPositionDrawn,
                newestDataPointInWindow,
                windowSize);

        // Draw over it with the new signal lines: tertiary and secondary waveforms behind the
        // grid, the primary waveform in front of it
        recursivelyDrawWaveforms(canvasBehindGrid, tertiaryWaveform, lastWindowPositionDrawn,
                newestDataPointInWindow, tertiaryWaveformPaint);
        // Secondary is drawn after tertiary, so it lies on top where they overlap. Both stay
        // behind the grid.
        recursivelyDrawWaveforms(canvasBehindGrid, secondaryWaveform, lastWindowPositionDrawn,
                newestDataPointInWindow, secondaryWaveformPaint);
        recursivelyDrawWaveforms(canvasInFrontOfGrid, primaryWaveform, lastWindowPositionDrawn,
                newestDataPointInWindow, primaryWaveformPaint);

        // Check for if the cursor has rolled over and reached the edge of the view
        if (windowSize > 0) {
            // This is one point behind the newest position, wrapping to the last index: 220 gives
            // 219, and 0 gives 499 in a 500-point window. After a full refresh it is 499, so the
            // listener fires.
            int currentWindowPosition = (windowSize - 1 + newestDataPointInWindow) % windowSize;
            // With a 500-point window the listener fires on every frame whose position is 420 or
            // more, and on the frame where the sweep wraps back.
            if ((currentWindowPosition >= windowSize - EDGE_OF_SCREEN_MARGIN_IN_POINTS
                    || lastWindowPositionDrawn > currentWindowPosition)
                    && listener != null) {
                listener.cursorAtScreenEdge();
            }
            // This becomes the start of the next frame's incremental range.
            lastWindowPositionDrawn = currentWindowPosition;
        }
    }

    /**
     * Prepare for signal changes by forcing the cache's refresh to do a complete recalculation
     * of the data.
     *
     * @param horizontalScalingFactor New horizontal scaling factor
     */
    @Override
    protected void setHorizontalScalingFactor(float horizontalScalingFactor) {
        this.horizontalScalingFactor = horizontalScalingFactor;

        // Force the display to update with a full-refresh during the next onDraw() call
        cacheRequiresFullRefresh = true;
    }

    /**
     * @param verticalScalingFactor New vertical scaling factor
     */
    @Override
    protected void setVerticalScalingFactor(float verticalScalingFactor) {
        this.verticalScalingFactor = verticalScalingFactor;

        // No updates are performed, but we do want to make sure to update the data stored for
        // each digitalChannel during the next onDraw() call
        cacheRequiresFullRefresh = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no data, the next frame does a full refresh, so new data starts drawing from the
        // left edge.
        if (primaryWaveform != null && primaryWaveform.getNumDataPoints(0) == 0) {
            cacheRequiresFullRefresh = true;
        }

        // Redraw new data elements to the cached bitmaps, then copy them around the grid
        updateCachedImagesWithNewData(cachedCanvasBehindGrid, cachedCanvasInFrontOfGrid);
        // Order matters: the behind-grid traces, then the grid and time labels, then the primary
        // trace on top. The cache is updated first so this frame shows the newest data.
        canvas.drawBitmap(cachedBitmapBehindGrid, 0, 0, labelPaint);
        drawGrid(canvas);
        drawTimeLabels(canvas);
        canvas.drawBitmap(cachedBitmapInFrontOfGrid, 0, 0, labelPaint);

        // Draw calibration signals once there is data
        if (primaryWaveform != null && primaryWaveform.getNumDataPoints(0) > 0) {
            drawCalibrationSignals(canvas);
        }

        // The cursor is drawn after both bitmaps so it stays visible over every trace.
        drawCursor(canvas, primaryWaveform);

        // Draw the channel labels
        drawLabels(canvas, primaryWaveform);

        // Draw markers indicating how much signal is currently visible both vertically and
        // horizontally
        drawScalingMarkers(canvas);

        // Draw warnings for leads that are disconnected
        if (leadOffDetector != null
                && primaryWaveform != null && primaryWaveform.getNumDataPoints(0) > 0) {
            // Lead-off status is queried on every frame, but only once the primary waveform holds
            // data.
            int[] leadsOff = leadOffDetector.leadOffChannels();
            drawLeadOffWarnings(canvas, leadsOff);
        }

        // Draw a warning when the system is set to one of the "demo data" modes of operation
        drawDemoDataModeWarning(canvas);
    }

    protected abstract void drawLeadOffWarnings(Canvas canvas, int[] leadsOff);
}
