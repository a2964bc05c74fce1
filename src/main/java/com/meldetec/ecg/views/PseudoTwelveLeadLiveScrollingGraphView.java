package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.meldetec.ecg.data.Waveform;

/**
 * Simulates a 12-lead display from a waveform with fewer channels.
 */
public class PseudoTwelveLeadLiveScrollingGraphView extends AbstractLiveScrollingGraphView
{
    private boolean graphDataUpdating = false;

    private static final int numOfDisplayChannels = 12;

    // Start offsets into the cached bitmaps, respectively, for each of the 12 channels and the
    // rhythm strip. While scrolling, the start offset follows the cursor position modulo the
    // output width, so the slice drawn wraps around the end of the cached bitmap.
    int[] cachedChannelBitmapsStartIndexInPx;
    int cachedRhythmStripBitmapStartIndexInPx;

    private int columnWidthInPx;
    private int fullSignalWidthInPx;

    private int vPosition;

    public PseudoTwelveLeadLiveScrollingGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        //Register the SurfaceView's callbacks
        getHolder().addCallback(this);

        graphViewHelper = new PseudoTwelveLeadGraphViewHelper();
    }

    public PseudoTwelveLeadGraphViewHelper getGraphViewHelper()
    {
        return (PseudoTwelveLeadGraphViewHelper)graphViewHelper;
    }

    @Override
    protected void onViewRotation()
    {
        // The x-axis positions depend only on height, so they do not need the rounded width
        // computed below.
        graphViewHelper.updateXAxisVerticalPositions(
                heightInMM, verticalMarginInMM, gridTopPixel, pixelsPerMM);

        // Round down to the nearest multiple of 20 for the width in MM, respecting the relative
        // position of the grid
        widthInMM = (widthInMM - 5) / 20 * 20 + 5;

        fullSignalWidthInMM = widthInMM - 5;
        fullSignalWidthInPx = (int)Math.ceil(fullSignalWidthInMM * pixelsPerMM);
        // Ceil so the column bitmaps are never narrower than their share. For example, 180 mm at 8
        // px/mm over 4 columns gives 360 px.
        columnWidthInPx = (int)Math.ceil(fullSignalWidthInMM * pixelsPerMM
                / graphViewHelper.getNumColumns());
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform)
    {
        ((PseudoTwelveLeadGraphViewHelper)graphViewHelper).drawLabelsBasedOnActiveVPosition(canvas,
                vPosition,
                gridXOffsetInPx,
                fullSignalWidthInMM,
                pixelsPerMM,
                5,
                labelPaint,
                secondaryLabelPaint
        );
    }

    @Override
    protected void resetCache()
    {
        previousCursorPositionInDataPoints = 0;
        previousCursorPositionInPx = 0.0f;

        cacheRequiresFullRefresh = true;

        cachedChannelBitmapsStartIndexInPx = new int[numOfDisplayChannels];
        cachedRhythmStripBitmapStartIndexInPx = 0;

        // Every cache bitmap is 100 mm tall, truncated to whole pixels.
        int signalHeightInPx = (int) (CHANNEL_HEIGHT_IN_MM * pixelsPerMM);

        cachedChannelBitmaps = new Bitmap[numOfDisplayChannels];
        cachedChannelCanvases = new Canvas[numOfDisplayChannels];

        cachedRhythmStripBitmap = Bitmap.createBitmap(
                fullSignalWidthInPx, signalHeightInPx, Bitmap.Config.ARGB_8888);
        cachedRhythmStripCanvas = new Canvas(cachedRhythmStripBitmap);

        for (int channel = 0; channel < numOfDisplayChannels; channel++)
        {
            cachedChannelBitmaps[channel] = Bitmap.createBitmap(
                    columnWidthInPx, signalHeightInPx, Bitmap.Config.ARGB_8888);
            cachedChannelCanvases[channel] = new Canvas(cachedChannelBitmaps[channel]);
        }

        // Sized from channel 0 alone, which relies on every channel bitmap sharing one size.
        cachedChannelBitmapMaxMins = new ChannelBitmapMaxMins(numOfDisplayChannels,
                cachedChannelBitmaps[0].getWidth(),
                cachedChannelBitmaps[0].getHeight(),
                pixelsPerMM);
    }

    public void resetCacheBasedOnVPosition()
    {
        // Builds the caches lazily if none exist yet. After that, only the slots active for the
        // current vPosition are replaced, so inactive channels keep their last drawn trace.
        if (cachedChannelBitmaps == null || cachedChannelCanvases == null)
        {
            resetCache();
        }

        previousCursorPositionInDataPoints = 0;
        previousCursorPositionInPx = 0.0f;

        cacheRequiresFullRefresh = true;

        // For the first V position, all waveform channels and the rhythm strip are active.
        if (vPosition == 1)
        {
            for (int channel = 0; channel < primaryWaveform.getNumChannels(); channel++)
            {
                cachedChannelBitmaps[channel] = Bitmap.createBitmap(
                        columnWidthInPx, (int)(CHANNEL_HEIGHT_IN_MM * pixelsPerMM), Bitmap.Config.ARGB_8888);
                cachedChannelCanvases[channel] = new Canvas(cachedChannelBitmaps[channel]);
                cachedChannelBitmapsStartIndexInPx[channel] = 0;
            }

            cachedRhythmStripBitmap = Bitmap.createBitmap(
                    fullSignalWidthInPx, (int)(CHANNEL_HEIGHT_IN_MM * pixelsPerMM), Bitmap.Config.ARGB_8888);
            cachedRhythmStripCanvas = new Canvas(cachedRhythmStripBitmap);
            cachedRhythmStripBitmapStartIndexInPx = 0;
        }
        else  // Starting from the second V position, there is only 1 active channel in each view
        {
            // vPosition 2 maps to slot 7 and 6 maps to slot 11. Values above 6 index past the 12
            // slots. The same mapping appears in shouldDrawChannelAsScrolling and
            // updateCachedImagesWithNewData and must stay in step.
            int graphChannel = vPosition - 1 + 6;
            cachedChannelBitmaps[graphChannel] = Bitmap.createBitmap(
                    columnWidthInPx, (int)(CHANNEL_HEIGHT_IN_MM * pixelsPerMM), Bitmap.Config.ARGB_8888);
            cachedChannelCanvases[graphChannel] = new Canvas(cachedChannelBitmaps[graphChannel]);
            cachedChannelBitmapsStartIndexInPx[graphChannel] = 0;
        }
    }

    /**
     * Returns true if the specified channel bitmap should be drawn as scrolling.
     */
    private boolean shouldDrawChannelAsScrolling(int channel)
    {
        boolean isScrolling = false;

        // If we are currently updating the graph with data, we will update and draw all the
        // channels that are active in the current vPosition together.
        if (isGraphDataUpdating())
        {
            // && binds tighter than ||. For vPosition 1 the second term also matches channel 6.
            // When updating is off, every channel is drawn from its stored start offset and stays
            // frozen.
            isScrolling = vPosition == 1 && channel < primaryWaveform.getNumChannels()
                    || channel == vPosition - 1 + 6;
        }

        return isScrolling;
    }

    /**
     * Not used in this graph - see
     * {@link #drawChannelFromCacheAndUpdateCachedBitmapStartIndex}, because the channel bitmaps
     * require more details to update the starting position in the array after drawing them.
     */
    protected void drawChannelFromCache(
            Canvas canvas,
            int channel,
            Bitmap sourceBitmap,
            int outputWidthInPx,
            int outputXAxisVerticalPositionInPx,
            int outputXOffsetInPx,
            int outputTimeOffsetInMM)
    {
        // Do nothing
    }

    /**
     * Draws a channel that requires updating the cache start pointer after the fact.
     */
    private void drawChannelFromCacheAndUpdateCachedBitmapStartIndex(
            Canvas canvas,
            int channel,
            boolean isRhythmStrip,
            Bitmap sourceBitmap,
            float outputWidthInPx,
            int outputXAxisVerticalPositionInPx,
            int outputXOffsetInPx,
            float outputTimeOffsetInMM)
    {
        if (channel < 0 || channel > cachedChannelBitmaps.length)
        {
            Log.e("Meldetec", "Attempting to draw channel from cache but channel > cached channel bitmaps");
            return;
        }

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();

        float outputTimeOffsetInPx = outputTimeOffsetInMM * pixelsPerMM;

        int sourceStartIndexInPx;

        boolean drawChannelAsScrolling = shouldDrawChannelAsScrolling(channel);

        if (drawChannelAsScrolling)
        {
            // Scrolling channels follow the cursor and store the offset, so a later frozen draw
            // resumes from the same slice.
            sourceStartIndexInPx = (int)(previousCursorPositionInPx % outputWidthInPx);

            if (isRhythmStrip)
            {
                cachedRhythmStripBitmapStartIndexInPx = sourceStartIndexInPx;
            }
            else
            {
                cachedChannelBitmapsStartIndexInPx[channel] = sourceStartIndexInPx;
            }
        }
        else
        {
            if (isRhythmStrip)
            {
                sourceStartIndexInPx = cachedRhythmStripBitmapStartIndexInPx;
            }
            else
            {
                sourceStartIndexInPx = cachedChannelBitmapsStartIndexInPx[channel];
            }
        }

        // Wrap example: source 200 px, output 200 px, start 50 gives end 250. The slice is drawn
        // as 50..200 to x..x+150, then 0..50 to x+150..x+200. When end equals the source width,
        // the else branch runs with an empty second part.
        int sourceEndIndexInPx = (int)(sourceStartIndexInPx + outputWidthInPx);

        // Re-center the waveform vertically based on the cached bitmap's most recent values
        int adjustedXAxisVerticalPosition = outputXAxisVerticalPositionInPx
                - cachedChannelBitmapMaxMins.getMostRecentVerticalCenter(
                        channel,
                        sourceEndIndexInPx);

        // This is the simple case where the full source bitmap is already in the same order as the
        // graph is drawing, so we just need to take the source slice that we need and draw it.
        if (sourceEndIndexInPx < sourceWidth)
        {
            canvas.drawBitmap(
                    sourceBitmap,
                    new Rect(
                            sourceStartIndexInPx, 0,
                            sourceEndIndexInPx, sourceHeight
                    ),
                    new Rect(
                            outputXOffsetInPx,
                            adjustedXAxisVerticalPosition,
                            (int)(outputXOffsetInPx + outputWidthInPx),
                            sourceHeight + adjustedXAxisVerticalPosition
                    ),
                    labelPaint
            );
        }
        else
        {
            // The source slice wraps around the end of the source bitmap, so it is drawn in
            // 2 parts: first from the start index up to the end of the source bitmap.
            canvas.drawBitmap(
                    sourceBitmap,
                    new Rect(sourceStartIndexInPx, 0, sourceWidth, sourceHeight),
                    new Rect(
                            outputXOffsetInPx,
                            adjustedXAxisVerticalPosition,
                            outputXOffsetInPx + sourceWidth - sourceStartIndexInPx,
                            sourceHeight + adjustedXAxisVerticalPosition),
                    labelPaint
            );

            // Now we draw the 2nd part, taking the remainder from the beginning of the source
            // bitmap
            canvas.drawBitmap(
                    sourceBitmap,
                    new Rect(0, 0, sourceEndIndexInPx - sourceWidth, sourceHeight),
                    new Rect(
                            outputXOffsetInPx + sourceWidth - sourceStartIndexInPx,
                            adjustedXAxisVerticalPosition,
                            (int)(outputXOffsetInPx + outputWidthInPx),
                            sourceHeight + adjustedXAxisVerticalPosition
                    ),
                    labelPaint);
        }
    }

    @Override
    protected void updateCachedImagesWithNewData()
    {
        // The pointsPerMM floor keeps the divisions below away from near-zero values. When
        // updating is off, the caches are left untouched.
        if (primaryWaveform == null
                || primaryWaveform.getNumChannels() == 0
                || primaryWaveform.getPointsPerMM() < 0.1f
                || !isGraphDataUpdating())
        {
            return;
        }

        // Derived from pointsPerMM, not pixelsPerMM. It is the window size for the updates and the
        // cursor modulus. For example, 180 mm * 10 points/mm /
        // 2 = 900.
        int fullSignalWidthInDataPoints = (int)(fullSignalWidthInMM
                * primaryWaveform.getPointsPerMM() / horizontalScalingFactor);

        // Holds back the last 50 points of channel 0, and stays at 0 while fewer than 50 exist.
        int newestDataPointIndex = Math.max(0, primaryWaveform.getNumDataPoints(0) - 50);

        if (cacheRequiresFullRefresh)
        {
            previousCursorPositionInDataPoints = 0;
            previousCursorPositionInPx = 0.0f;
            cacheRequiresFullRefresh = false;
        }

        // pixelsPerDataPoint = pixelsPerMM / pointsPerMM / horizontalScalingFactor
        float pixelsPerDataPoint = pixelsPerMM / primaryWaveform.getPointsPerMM() / horizontalScalingFactor;

        // The scaled window split into columns, the cast before the division. For example,
        // (int)(180 * 10 / 1) / 4 = 450.
        int numDataPointsPerColumn = fullSignalWidthInDataPoints / graphViewHelper.getNumColumns();

        if (vPosition == 1)
        {
            // Each column shows data offset by a whole column's worth of data points; the last
            // column shows the newest data.
            for (int channel = 0; channel < primaryWaveform.getNumChannels(); channel++)
            {
                Canvas canvas = cachedChannelCanvases[channel];
                int canvasHeight = canvas.getHeight();

                // Earlier columns show older data. With 4 columns of 3 channels and 450 points per
                // column, channels 0-2 are offset by 1350 points and channels 9-11 by 0, the
                // newest.
                int dataOffset = (graphViewHelper.getNumColumns()
                        - channel / graphViewHelper.getNumChannelsPerColumn() - 1)
                        * numDataPointsPerColumn;

                updateCachedImageChannelWithNewData(
                        canvas,
                        canvasHeight,
                        previousCursorPositionInDataPoints - dataOffset,
                        newestDataPointIndex - dataOffset,
                        numDataPointsPerColumn,
                        channel,
                        channel  // Cache channel is the same as the data channel
                );
            }

            // The rhythm strip spans the full width, uses the helper's rhythm channel as data, and
            // passes -1 as its cache channel.
            updateCachedImageChannelWithNewData(
                    cachedRhythmStripCanvas,
                    cachedRhythmStripCanvas.getHeight(),
                    previousCursorPositionInDataPoints,
                    newestDataPointIndex,
                    fullSignalWidthInDataPoints,
                    graphViewHelper.getRhythmStripChannel(),
                    -1
            );
        }
        else
        {
            int graphChannel = vPosition - 1 + 6;
            Canvas canvas = cachedChannelCanvases[graphChannel];

            // In later V positions the waveform's last channel is drawn into the slot for that
            // position.
            int dataChannel = primaryWaveform.getNumChannels() - 1;
            int canvasHeight = canvas.getHeight();

            updateCachedImageChannelWithNewData(
                    canvas,
                    canvasHeight,
                    previousCursorPositionInDataPoints,
                    newestDataPointIndex,
                    numDataPointsPerColumn,
                    dataChannel,
                    graphChannel
            );
        }

        // Avoids a modulo by zero.
        if (fullSignalWidthInDataPoints > 0)
        {
            moveCursorTo(newestDataPointIndex, fullSignalWidthInDataPoints);

            // Truncated to whole pixels before wrapping. For example, 1000 points * 0.8 = 800, and
            // 800 % 900 = 800.
            previousCursorPositionInPx =
                    (int)(previousCursorPositionInDataPoints * pixelsPerDataPoint)
                            % fullSignalWidthInDataPoints;
        }
    }

    @Override
    protected void composeViewFromCachedWaveformBitmaps(
            Canvas canvas,
            Bitmap[] channelCaches,
            Bitmap rhythmStripCache,
            int absoluteXOffsetInPx)
    {
        int[] xAxisVerticalPositions = graphViewHelper.getXAxisVerticalPositions();

        // These are unrounded floats, unlike the ceil'd fields, and are passed on as the output
        // widths.
        float fullSignalWidthInPx = fullSignalWidthInMM * pixelsPerMM;
        float columnWidthInPx = fullSignalWidthInPx / graphViewHelper.getNumColumns();
        // Integer division. For example, 180 / 4 = 45 mm per column.
        int columnWidthInMM = fullSignalWidthInMM / graphViewHelper.getNumColumns();
        int numChannelsPerColumn = graphViewHelper.getNumChannelsPerColumn();

        for (int channel = 0; channel < numOfDisplayChannels; channel++)
        {
            // channel / numChannelsPerColumn picks the column, and channel % numChannelsPerColumn
            // below picks the row.
            float outputXOffsetInPx = (channel / numChannelsPerColumn) * columnWidthInPx + absoluteXOffsetInPx;
            int outputTimeOffsetInMM = columnWidthInMM * (channel / numChannelsPerColumn);

            // Channels 7 and 8 are shifted by one extra column worth of time
            if (channel == 7 || channel == 8)
            {
                outputTimeOffsetInMM += columnWidthInMM;
            }

            drawChannelFromCacheAndUpdateCachedBitmapStartIndex(canvas,
                    channel,
                    false,
                    channelCaches[channel],
                    columnWidthInPx,
                    xAxisVerticalPositions[channel % numChannelsPerColumn],
                    (int)outputXOffsetInPx,
                    outputTimeOffsetInMM
            );
        }

        // Draw the rhythm strip at the very end.
        drawChannelFromCacheAndUpdateCachedBitmapStartIndex(canvas,
                graphViewHelper.getRhythmStripChannel(),
                true,
                rhythmStripCache,
                fullSignalWidthInPx,
                xAxisVerticalPositions[numChannelsPerColumn],
                absoluteXOffsetInPx,
                0
        );
    }

    @Override
    protected void drawCalibrationSignals(Canvas canvas)
    {
        graphViewHelper.drawCalibrationSignals(
                canvas,
                pixelsPerMM,
                getVerticalScalingFactor(),
                1.0f,
                gridXOffsetInPx,
                0,
                5,
                primaryWaveformPaint
        );
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int[] channelsWithLeadsOff)
    {
        String[] leadNames = graphViewHelper.getLeadNames();

        if (channelsWithLeadsOff.length > 0)
        {
            String warning = "Possible Leads Off:";

            for (int channel : channelsWithLeadsOff)
            {
                // Channel numbers must be valid indices into the helper's lead names.
                warning += "   " + leadNames[channel];
            }

            GraphViewUtils.drawWarning(canvas,
                    warning,
                    gridXOffsetInPx + (int)(2 * pixelsPerMM),
                    (int)(5 * pixelsPerMM),
                    warningPaint);
        }
    }

    //region V Position Setter
    public void setVPosition(int vPosition)
    {
        // Only stores the value and requests a redraw. Cache slots for the new position are reset
        // by resetCacheBasedOnVPosition.
        this.vPosition = vPosition;
        invalidate();
    }
    //endregion

    public boolean isGraphDataUpdating()
    {
        return graphDataUpdating;
    }

    /**
     * While false, updateCachedImagesWithNewData returns early and all channels draw from their
     * stored offsets.
     */
    public void setGraphDataUpdating(boolean graphDataUpdating)
    {
        this.graphDataUpdating = graphDataUpdating;
    }
}
