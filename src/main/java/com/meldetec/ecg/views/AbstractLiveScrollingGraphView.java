package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.meldetec.ecg.data.analysis.leadoff.LeadOffDetector;
import com.meldetec.ecg.data.dsp.DspQRSDetector;

/**
 * A {@code SurfaceView} class that scrolls a live waveform horizontally across the display.  Any
 * redrawing of the image happens in the onDraw() function, not directly in response to receiving
 * new data.
 *
 * Each channel and the rhythm strip are drawn into their own cached circular bitmaps, which are
 * then composed onto the view on every frame.
 */
public abstract class AbstractLiveScrollingGraphView extends AbstractGraphView {

    /**
     * The height of each channel's trace, in mm.
     */
    protected static final float CHANNEL_HEIGHT_IN_MM = 100;

    /**
     * Store the most recent drawing's cursor coordinate so that only the last little bit of signal
     * needs to be updated each time.
     */
    protected int previousCursorPositionInDataPoints;

    /**
     * Store the most recent drawing's cursor coordinate so that only the last little bit of signal
     * needs to be updated each time.
     */
    protected float previousCursorPositionInPx;

    /**
     * Cached bitmaps holding each channel's column and the rhythm strip, with their canvases.
     */
    protected Bitmap[] cachedChannelBitmaps;
    protected Canvas[] cachedChannelCanvases;
    protected ChannelBitmapMaxMins cachedChannelBitmapMaxMins;
    protected Bitmap cachedRhythmStripBitmap;
    protected Canvas cachedRhythmStripCanvas;

    /**
     * After transitioning between {@code horizontalScalingFactor}s and
     * {@code verticalScalingFactor}'s, the cache has to be fully refreshed once before returning
     * to using the subsequent invalidate messages to perform incremental cache refreshes.
     */
    protected boolean cacheRequiresFullRefresh;

    /**
     * Helper that describes the column layout of the channels and the rhythm strip channel.
     */
    protected AbstractMultiLeadFourRowGraphViewHelper graphViewHelper;

    /**
     * An object that tracks whether leads are connected to the patient or not.  When this class is
     * present then we can draw a little label that displays which leads are disconnected.
     */
    private LeadOffDetector leadOffDetector;

    /**
     * An object that detects QRS waves present in the signal.  When this class is present then we
     * can draw a little label that displays the current heart rate.
     */
    private DspQRSDetector qrsDetector;

    /**
     * Object to alert when the cursor wraps back to the screen edge.
     */
    private AbstractLiveGraphView.CursorAtEdgeOfScreenListener listener;

    /**
     * Create a new view with no particular width and height. The correct values are
     * generated when the view is placed into the layout.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    protected AbstractLiveScrollingGraphView(Context context, AttributeSet attrs) {
        // Caches are built in surfaceChanged(), once the view has a size.
        super(context, attrs);
    }

    /**
     * Change the size of the view so that the cache is resized.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        // Resizing rebuilds every channel bitmap and restarts drawing from data-point 0.
        resetCache();
    }

    /**
     * @param leadOffDetector Object that can tell us which leads are disconnected
     */
    public void setLeadOffDetector(LeadOffDetector leadOffDetector) {
        this.leadOffDetector = leadOffDetector;
    }

    /**
     * @param qrsDetector Object that provides the current heart rate
     */
    public void setQrsDetector(DspQRSDetector qrsDetector) {
        this.qrsDetector = qrsDetector;
    }

    public void setListener(AbstractLiveGraphView.CursorAtEdgeOfScreenListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the cursor to the newest point, telling the listener when it has wrapped back to the
     * screen edge since the last update. fullSignalWidthInDataPoints must be above 0.
     */
    protected void moveCursorTo(int newestDataPointIndex, int fullSignalWidthInDataPoints) {
        if (listener != null && newestDataPointIndex / fullSignalWidthInDataPoints
                > previousCursorPositionInDataPoints / fullSignalWidthInDataPoints) {
            listener.cursorAtScreenEdge();
        }
        previousCursorPositionInDataPoints = newestDataPointIndex;
    }

    /**
     * Resets the "in progress" cached displays to their starting state.  It reallocates and
     * resizes the cache images based on the primary waveforms's size.
     */
    protected void resetCache() {
        // Reset internal tracking state, as necessary
        previousCursorPositionInDataPoints = 0;
        previousCursorPositionInPx = 0;
        cacheRequiresFullRefresh = true;

        // primaryWaveform and graphViewHelper must both be set before this runs, and at least one
        // channel is required, since bitmap 0 sizes ChannelBitmapMaxMins.
        int numChannels = primaryWaveform.getNumChannels();
        int fullSignalWidthInPx = (int) Math.ceil(fullSignalWidthInMM * pixelsPerMM);
        // Example: 250 mm at 10 px/mm over 4 columns gives ceil(2500 / 4) = 625 px per channel
        // bitmap. The rhythm strip gets the full 2500 px.
        int columnWidthInPx = (int) Math.ceil(fullSignalWidthInMM * pixelsPerMM
                / graphViewHelper.getNumColumns());
        // 100 mm at 10 px/mm gives a 1000 px tall bitmap for every channel, which leaves room for
        // vertical recentering.
        int signalHeightInPx = (int) (CHANNEL_HEIGHT_IN_MM * pixelsPerMM);

        // Reallocate the cache and canvases
        cachedChannelBitmaps = new Bitmap[numChannels];
        cachedChannelCanvases = new Canvas[numChannels];
        cachedRhythmStripBitmap = Bitmap.createBitmap(fullSignalWidthInPx, signalHeightInPx,
                Bitmap.Config.ARGB_8888);
        cachedRhythmStripCanvas = new Canvas(cachedRhythmStripBitmap);
        for (int channel = 0; channel < numChannels; channel++) {
            cachedChannelBitmaps[channel] = Bitmap.createBitmap(columnWidthInPx, signalHeightInPx,
                    Bitmap.Config.ARGB_8888);
            cachedChannelCanvases[channel] = new Canvas(cachedChannelBitmaps[channel]);
        }

        cachedChannelBitmapMaxMins = new ChannelBitmapMaxMins(numChannels,
                cachedChannelBitmaps[0].getWidth(), cachedChannelBitmaps[0].getHeight(),
                pixelsPerMM);
    }

    public void reset() {
        resetCache();
    }

    /**
     * Draw a column of the channel in the bitmap to the canvas at the specified location.
     *
     * @param canvas                   The canvas to draw the channel bitmap on
     * @param channel                  The digitalChannel number whose vertical center is used
     * @param sourceBitmap             The cached circular bitmap to copy from
     * @param outputWidthInPx          The width of the digitalChannel to draw.
     * @param outputXAxisVerticalPositionInPx The y-coordinate of 0mV for this bitmap
     * @param outputXOffsetInPx        The x-coordinate to draw the digitalChannel at, with 0 corresponding
     *                                 to the left side of the view.
     * @param outputTimeOffsetInMM     The time offset of the drawn bitmap.
     */
    protected void drawChannelFromCache(Canvas canvas, int channel, Bitmap sourceBitmap,
                                        float outputWidthInPx, int outputXAxisVerticalPositionInPx,
                                        int outputXOffsetInPx, float outputTimeOffsetInMM) {
        if (channel < 0 || channel > cachedChannelBitmaps.length) {
            Log.e("EcgViewer", "Attempting to draw channel from cache but channel > cached " +
                    "channel bitmaps");
            return;
        }
        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();

        float timeOffsetInPx = outputTimeOffsetInMM * pixelsPerMM;

        // Position in the circular source bitmap that corresponds to the current cursor
        int sourceStartIndexInPx = (int) (previousCursorPositionInPx % outputWidthInPx);
        // The end may pass the bitmap's right edge, which selects the two-part copy below.
        float sourceEndIndexInPx = sourceStartIndexInPx + outputWidthInPx;

        // Shift the output vertically so the channel is centered around its most recent values
        int adjustedXAxisVerticalPosition = outputXAxisVerticalPositionInPx
                - cachedChannelBitmapMaxMins.getMostRecentVerticalCenter(channel, (int) sourceEndIndexInPx);

        // Draw in one part if the range fits in the bitmap, otherwise in two parts around the
        // wrap-around point, leaving a small margin at the crossover
        if (sourceEndIndexInPx < sourceWidth) {
            canvas.drawBitmap(sourceBitmap, new Rect(sourceStartIndexInPx, 0,
                            (int) (sourceEndIndexInPx), sourceHeight),
                    new Rect(outputXOffsetInPx, adjustedXAxisVerticalPosition,
                            (int) (outputXOffsetInPx + outputWidthInPx), sourceHeight + adjustedXAxisVerticalPosition),
                    labelPaint);
        } else {
            // The gap at the seam is at least 2 px, e.g. 3 px at 10 px/mm. The first part is
            // trimmed by it at both source and destination, so the copy is not stretched.
            int crossOverMargin = Math.max(2, (int) (pixelsPerMM * 0.3));
            // Example with source 625 wide and start 280: source 283..625 lands at x+283..x+345,
            // and source 0..280 fills x+345..x+625.
            canvas.drawBitmap(sourceBitmap, new Rect(sourceStartIndexInPx + crossOverMargin,
                            0, sourceWidth, sourceHeight),
                    new Rect(outputXOffsetInPx + crossOverMargin, adjustedXAxisVerticalPosition,
                            outputXOffsetInPx + sourceWidth - sourceStartIndexInPx,
                            sourceHeight + adjustedXAxisVerticalPosition), labelPaint);
            canvas.drawBitmap(sourceBitmap, new Rect(0, 0, (int) (sourceEndIndexInPx - sourceWidth),
                            sourceHeight),
                    new Rect(outputXOffsetInPx + sourceWidth - sourceStartIndexInPx,
                            adjustedXAxisVerticalPosition, (int) (outputXOffsetInPx + outputWidthInPx),
                            sourceHeight + adjustedXAxisVerticalPosition), labelPaint);
        }
    }

    /**
     * Add the newest data to the cache.
     */
    protected void updateCachedImagesWithNewData() {
        if (primaryWaveform == null) {
            return;
        }
        if (primaryWaveform.getNumChannels() == 0) {
            return;
        }
        // Below 0.1 points/mm the widths derived from the rate would be near zero, so nothing is
        // drawn.
        if (primaryWaveform.getPointsPerMM() < 0.1f) {
            return;
        }

        // Counted in data-points: 250 mm * 2 points/mm / scale 1 = 500.
        int fullSignalWidthInDataPoints = (int) (fullSignalWidthInMM * primaryWaveform.getPointsPerMM()
                / horizontalScalingFactor);
        // Drawing stays 50 points behind the newest sample. With fewer than 50 points this index
        // stays at 0, so the cursor never goes negative.
        int newestDataPointIndex = Math.max(0, primaryWaveform.getNumDataPoints(
                0) - 50);

        if (cacheRequiresFullRefresh) {
            // Restarting from data-point 0 redraws the whole history on the next pass.
            previousCursorPositionInDataPoints = 0;
            previousCursorPositionInPx = 0;
            cacheRequiresFullRefresh = false;
        }

        // Example: 10 px/mm / 2 points/mm * 2 = 10 px per data-point.
        float pixelsPerDataPoint =
                pixelsPerMM / primaryWaveform.getPointsPerMM() * horizontalScalingFactor;
        // The scaled window split into columns, the int cast before the division: 250 mm * 2.5 /
        // scale 1 = 625, and 625 / 4 = 156.
        int numDataPointsPerColumn = fullSignalWidthInDataPoints / graphViewHelper.getNumColumns();
        for (int channel = 0; channel < primaryWaveform.getNumChannels(); channel++) {
            Canvas canvas = cachedChannelCanvases[channel];
            int canvasHeight = canvas.getHeight();
            // Each column shows older data than the one to its right. With 4 columns of 3 channels
            // and 125 points each, channels 0-2 lag by 375 points and channels 9-11 by 0.
            int dataOffset = (graphViewHelper.getNumColumns()
                    - (channel / graphViewHelper.getNumChannelsPerColumn()) - 1)
                    * numDataPointsPerColumn;

            // The range is shifted back by the column lag so each column's bitmap holds its own
            // stretch of time.
            updateCachedImageChannelWithNewData(canvas, canvasHeight,
                    previousCursorPositionInDataPoints - dataOffset,
                    newestDataPointIndex - dataOffset,
                    numDataPointsPerColumn, channel, channel);
        }

        // Draw the rhythm strip channel across the full width
        updateCachedImageChannelWithNewData(cachedRhythmStripCanvas,
                cachedRhythmStripCanvas.getHeight(), previousCursorPositionInDataPoints,
                newestDataPointIndex, fullSignalWidthInDataPoints, graphViewHelper.getRhythmStripChannel(),
                -1);

        // Remember the cursor position for the next update
        if (fullSignalWidthInDataPoints > 0) {
            // Skipped when the width is 0, so the cursor holds still rather than advancing on a
            // zero-width cache.
            moveCursorTo(newestDataPointIndex, fullSignalWidthInDataPoints);
            // Example: 1220 points * 5 px = 6100 px, which drawChannelFromCache wraps by the
            // output width.
            previousCursorPositionInPx = previousCursorPositionInDataPoints * pixelsPerDataPoint;
        }
    }

    /**
     * Draw a waveform fragment of the given channel onto the given caching canvas.
     *
     * @param canvas                      Canvas to draw this segment on
     * @param canvasHeight                Height of the canvas, used to calculate where 0mV is vertically
     *                                    on the canvas.
     * @param startingDataPointPosition   The first data-point to draw.
     * @param endingDataPointPosition     The last data-point to draw.
     * @param columnSizeInDataPoints      Number of data-points per column.
     * @param sourceWaveformChannel       The channel of the waveform to fetch data from.
     * @param destinationChannelConstant  The output channel, or -1 for the rhythm strip.
     */
    protected void updateCachedImageChannelWithNewData(Canvas canvas, int canvasHeight,
                                                       int startingDataPointPosition, int endingDataPointPosition, int columnSizeInDataPoints,
                                                       int sourceWaveformChannel, int destinationChannelConstant) {

        // The waveform is wrapped around in this cache and written seamlessly across its edge
        GraphViewUtils.recursivelyDrawWaveformFragmentOntoCircularBuffer(canvas, primaryWaveform,
                startingDataPointPosition, endingDataPointPosition,
                sourceWaveformChannel, destinationChannelConstant, canvasHeight / 2,
                columnSizeInDataPoints,
                pixelsPerMM, horizontalScalingFactor, verticalScalingFactor,
                cachedChannelBitmapMaxMins, primaryWaveformPaint, missingDataPaint, backgroundPaint);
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
        if (primaryWaveform != null && primaryWaveform.getNumDataPoints(0) == 0) {
            cacheRequiresFullRefresh = true;
        }

        // Redraw new data elements to the cached bitmaps
        updateCachedImagesWithNewData();

        // The grid goes down first and the cached traces are composed over it.
        drawGrid(canvas);

        // Draw time labels in the margin at the bottom of the view
        drawTimeLabels(canvas);

        // Draw the waveform
        composeViewFromCachedWaveformBitmaps(canvas, cachedChannelBitmaps, cachedRhythmStripBitmap,
                gridXOffsetInPx + (int) (5 * pixelsPerMM));

        // Draw calibration signals once there is data
        if (primaryWaveform != null && primaryWaveform.getNumDataPoints(0) > 0) {
            drawCalibrationSignals(canvas);
        }

        // Draw the channel labels
        drawLabels(canvas, primaryWaveform);

        // Draw markers indicating how much signal is currently visible both vertically and
        // horizontally
        drawScalingMarkers(canvas);

        // Draw warnings for leads that are disconnected
        if (leadOffDetector != null
                && primaryWaveform != null && primaryWaveform.getNumDataPoints(0) > 0) {
            int[] leadsOff = leadOffDetector.leadOffChannels();
            drawLeadOffWarnings(canvas, leadsOff);
        }

        // Draw a label showing the current heart rate
        if (qrsDetector != null && primaryWaveform != null) {
            // The detector's output is refreshed before it is read, on every frame that has a
            // detector and a waveform.
            qrsDetector.updateOutput();
            setHeartRate(qrsDetector.getHeartRate());
            drawHeartRate(canvas);
        }

        // Draw a warning when the system is set to one of the "demo data" modes of operation
        drawDemoDataModeWarning(canvas);
    }

    /**
     * Draw the heart rate at the top right of the view.
     */
    protected void drawHeartRate(Canvas canvas) {
        // Skip drawing while no heart rate has been detected yet
        if (heartRate < 1) {
            // Any rate below 1 BPM is treated as not yet detected, so no label is drawn.
            return;
        }
        // %.0f rounds to whole beats, e.g. 72.6 is shown as 73.
        String heartRateString = String.format("Heart Rate %.0f BPM", heartRate);
        // The text is 5 mm tall at any screen density, e.g. 50 px at 10 px/mm.
        heartRatePaint.setTextSize(5 * pixelsPerMM);
        GraphViewUtils.drawText(canvas, heartRateString,
                (int) (6 * pixelsPerMM),
                (int) (gridXOffsetInPx + gridWidthInPx - pixelsPerMM),
                heartRatePaint);
    }

    protected abstract void composeViewFromCachedWaveformBitmaps(Canvas canvas, Bitmap[] channelBitmaps,
                                                                 Bitmap rhythmStripBitmap, int outputXOffsetInPx);

    protected abstract void drawLeadOffWarnings(Canvas canvas, int[] leadsOff);
}
