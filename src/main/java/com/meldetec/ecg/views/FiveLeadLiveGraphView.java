/*
 * Draws a live ECG display with two columns of three leads each plus a full-width rhythm strip,
 * and hands the layout, labels, lead names and calibration pulses to a FiveLeadGraphViewHelper. On
 * rotation the helper recomputes the pixel baseline of each row and the width is snapped to whole
 * 10 mm steps. Each frame, drawWaveformsInWindows reads those stored baselines while holding a
 * lock on the waveform and gives each channel its slice of the window to GraphViewUtils.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.meldetec.ecg.data.Waveform;

/**
 * A custom View that can plot simulated or actual data in two columns of leads plus a Rhythm Strip.
 */
public class FiveLeadLiveGraphView extends AbstractLiveGraphView {

    /**
     * Shared by every drawing method, since it holds the row baselines and lead names.
     */
    private FiveLeadGraphViewHelper graphViewHelper;

    /**
     * Constructor used for XML layouts
     *
     * @param context A context object
     * @param attrs An attribute set
     */
    public FiveLeadLiveGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // addCallback takes a SurfaceHolder.Callback, so this view must implement that interface
        // through its superclass.
        getHolder().addCallback(this);

        graphViewHelper = new FiveLeadGraphViewHelper();
    }

    public void setVPositionLabel(String vPosition) {
        graphViewHelper.setVPositionLabel(vPosition);
    }

    @Override
    protected void onViewRotation() {
        // Row baselines depend on the height and pixel density, so they are recomputed here before
        // the width is adjusted.
        graphViewHelper.updateXAxisVerticalPositions(heightInMM, verticalMarginInMM, gridTopPixel, pixelsPerMM);

        // Adjust horizontal size so the signal width is a multiple of 10
        widthInMM = ((widthInMM - 5) / 10) * 10 + 5;
        // The 5 mm left of the signal area matches the 5 mm offset where waveforms start; with
        // integer millimetres a width of 127 becomes 125, leaving a 120 mm signal.
        fullSignalWidthInMM = widthInMM - 5;
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform) {
        graphViewHelper.drawLabels(canvas, waveform, gridXOffsetInPx, 0,
                fullSignalWidthInMM, pixelsPerMM, 1, 5, labelPaint, secondaryLabelPaint);
    }

    @Override
    protected void drawWaveformsInWindows(
            Canvas canvas,
            Waveform waveform,
            float waveformYAxisRecenteringOffsets[],
            int startingDataPointPosition,
            int endingDataPointPosition,
            int windowSizeInDataPoints,
            float horizontalScalingFactor,
            float verticalScalingFactor,
            Paint paint) {

        int[] xAxisVerticalPositions = graphViewHelper.getXAxisVerticalPositions();
        // Holding the waveform's monitor keeps its data unchanged during the draw against any
        // other code that locks the same object.
        synchronized (waveform) {
            // Draw two columns of leads
            for (int channel = 0; channel < 6; channel++) {
                // channel%3 puts channels 0 to 2 and 3 to 5 on the same three rows, so channel 4
                // uses row 1; the recentering offset is in mm and becomes pixels here.
                int adjustedXAxisVerticalPosition = xAxisVerticalPositions[channel%3] + (int)(pixelsPerMM * waveformYAxisRecenteringOffsets[channel]);
                // The left column draws data points 0 to window/2 and the right column draws
                // window/2 to window, so with a 1000-point window channel 4 draws points 500 to
                // 1000.
                GraphViewUtils.drawWindowedSingleChannelFragment(canvas, waveform, startingDataPointPosition, endingDataPointPosition, channel,
                        adjustedXAxisVerticalPosition, gridXOffsetInPx + (int)(5 * pixelsPerMM), channel / 3 * windowSizeInDataPoints / 2, (channel / 3 + 1) * windowSizeInDataPoints / 2, windowSizeInDataPoints, pixelsPerMM, horizontalScalingFactor, verticalScalingFactor, paint, missingDataPaint);
            }
            // Draw the rhythm strip
            GraphViewUtils.drawWindowedSingleChannelFragment(canvas, waveform, startingDataPointPosition, endingDataPointPosition, graphViewHelper.getRhythmStripChannel(),
                    xAxisVerticalPositions[3] + (int)(pixelsPerMM * waveformYAxisRecenteringOffsets[6]), gridXOffsetInPx + (int)(5 * pixelsPerMM), 0, windowSizeInDataPoints, windowSizeInDataPoints, pixelsPerMM, horizontalScalingFactor, verticalScalingFactor, paint, missingDataPaint);
        }
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int channelsWithLeadsOff[]) {
        String[] leadNames = graphViewHelper.getLeadNames();
        // An empty array draws no warning at all.
        if (channelsWithLeadsOff.length > 0) {
            String leadsOffList = "Possible Leads Off:";
            for (int leadIdLeadsOff : channelsWithLeadsOff) {
                // Each reported channel is used directly as an index into the helper's lead names.
                leadsOffList += "   " + leadNames[leadIdLeadsOff];
            }
            // The warning sits 2 mm right of the grid's left edge and 5 mm below the top.
            GraphViewUtils.drawWarning(canvas, leadsOffList, gridXOffsetInPx + (int) (2 * pixelsPerMM),
                    (int) (5 * pixelsPerMM), warningPaint);
        }
    }

    /**
     * Draw the ECG voltage calibration signals
     */
    @Override
    protected void drawCalibrationSignals(Canvas canvas) {
        // Passing the current vertical scaling keeps the pulse height in step with the waveform
        // gain.
        graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM, getVerticalScalingFactor(), 1,
                gridXOffsetInPx, 0, 5,
                primaryWaveformPaint);
    }

}
