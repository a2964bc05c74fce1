/*
 * Shows the five-lead layout in scrolling mode by copying per-channel bitmaps that were already
 * drawn, instead of plotting samples each frame. Column count, rows per column and the number of
 * column channels come from the helper, and the shared scroll offset shifts every strip together.
 * Rotation handling, labels, lead-off warnings and calibration pulses work as in the non-scrolling
 * live view.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.meldetec.ecg.data.Waveform;

public class FiveLeadLiveScrollingGraphView extends AbstractLiveScrollingGraphView {

    public FiveLeadLiveScrollingGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);

        // This fills the inherited helper field that the other methods read, so it has to be set
        // before any drawing happens.
        graphViewHelper = new FiveLeadGraphViewHelper();
    }

    /**
     * The cast holds because the constructor always stores a FiveLeadGraphViewHelper.
     */
    public void setVPositionLabel(String vPosition) {
        ((FiveLeadGraphViewHelper)graphViewHelper).setVPositionLabel(vPosition);
    }

    @Override
    protected void onViewRotation() {
        graphViewHelper.updateXAxisVerticalPositions(heightInMM, verticalMarginInMM, gridTopPixel, pixelsPerMM);

        // Adjust horizontal size so the signal width is a multiple of 10
        widthInMM = ((widthInMM - 5) / 10) * 10 + 5;
        fullSignalWidthInMM = widthInMM - 5;
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform) {
        graphViewHelper.drawLabels(canvas, waveform, gridXOffsetInPx, 0,
                fullSignalWidthInMM, pixelsPerMM, 1, 5, labelPaint, secondaryLabelPaint);
    }

    /**
     * Compose the view from the cached per-channel bitmaps: the column leads plus the rhythm strip.
     */
    @Override
    protected void composeViewFromCachedWaveformBitmaps(
            Canvas canvas,
            Bitmap[] channelCaches,
            Bitmap rhythmStripCache,
            int absoluteXOffsetInPx) {

        int[] xAxisVerticalPositions = graphViewHelper.getXAxisVerticalPositions();

        float fullSignalWidthInPx = fullSignalWidthInMM * pixelsPerMM;
        // With a 120 mm signal at 10 px/mm and two columns, each column is 600 px wide.
        float columnWidthInPx = fullSignalWidthInPx / graphViewHelper.getNumColumns();

        int numChannelsPerColumn = graphViewHelper.getNumChannelsPerColumn();
        for (int channel = 0; channel < graphViewHelper.getNumChannelsRenderedInColumns(); channel++) {
            // With three channels per column, channel 4 goes to row 1 of column 1.
            int channelWithinColumn = channel % numChannelsPerColumn;
            int column = channel / numChannelsPerColumn;
            // The x position is the column's start plus the scroll offset, and the last argument
            // is that column's start in mm.
            drawChannelFromCache(
                    canvas,
                    channel,
                    channelCaches[channel],
                    columnWidthInPx,
                    xAxisVerticalPositions[channelWithinColumn],
                    (int) (column * columnWidthInPx + absoluteXOffsetInPx),
                    column * (fullSignalWidthInMM / graphViewHelper.getNumColumns()));
        }

        // The rhythm strip uses the row index equal to the channels per column, the row below the
        // column leads, and spans the full width from offset 0.
        drawChannelFromCache(
                canvas,
                graphViewHelper.getRhythmStripChannel(),
                rhythmStripCache,
                fullSignalWidthInPx,
                xAxisVerticalPositions[numChannelsPerColumn],
                absoluteXOffsetInPx,
                0);
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int channelsWithLeadsOff[]) {
        String[] leadNames = graphViewHelper.getLeadNames();
        // An empty array draws nothing; each entry indexes the lead name array.
        if (channelsWithLeadsOff.length > 0) {
            String leadsOffList = "Possible Leads Off:";
            for (int leadIdLeadsOff : channelsWithLeadsOff) {
                leadsOffList += "   " + leadNames[leadIdLeadsOff];
            }
            GraphViewUtils.drawWarning(canvas, leadsOffList, gridXOffsetInPx + (int) (2 * pixelsPerMM),
                    (int) (5 * pixelsPerMM), warningPaint);
        }
    }

    /**
     * Draw the ECG voltage calibration signals
     */
    @Override
    protected void drawCalibrationSignals(Canvas canvas) {
        // The calibration height follows the current vertical scaling.
        graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM, getVerticalScalingFactor(), 1,
                gridXOffsetInPx, 0, 5,
                primaryWaveformPaint);
    }

}
