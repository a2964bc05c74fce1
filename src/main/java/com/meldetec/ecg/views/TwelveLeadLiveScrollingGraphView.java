/*
 * Draws a scrolling 12-lead ECG by putting together bitmaps cached per channel, in the same layout
 * of three-lead columns plus a rhythm strip. AbstractLiveScrollingGraphView supplies the caches
 * and the scroll offset; this class sets the graphViewHelper field it uses. Row and column counts
 * come from the helper rather than fixed numbers, and onViewRotation trims the width in the same
 * way as the non-scrolling live view.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.meldetec.ecg.data.Waveform;

public class TwelveLeadLiveScrollingGraphView extends AbstractLiveScrollingGraphView {

    public TwelveLeadLiveScrollingGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        
        graphViewHelper = new TwelveLeadGraphViewHelper();
    }

    @Override
    protected void onViewRotation() {
        graphViewHelper.updateXAxisVerticalPositions(heightInMM, verticalMarginInMM, gridTopPixel, pixelsPerMM);
        
        // round the signal area after the 5 mm lead-in down to whole 20 mm blocks
        widthInMM = 20*((widthInMM - 5)/20) + 5;
        fullSignalWidthInMM = widthInMM - 5;
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform) {
        graphViewHelper.drawLabels(canvas, waveform, gridXOffsetInPx, 0, fullSignalWidthInMM,
                pixelsPerMM, 1.0f, 5, labelPaint, secondaryLabelPaint);
    }

    @Override
    protected void composeViewFromCachedWaveformBitmaps(Canvas canvas, Bitmap[] channelCaches,
            Bitmap rhythmStripCache, int absoluteXOffsetInPx) {
        
        int[] xAxisVerticalPositions = graphViewHelper.getXAxisVerticalPositions();
        float fullSignalWidthInPx = (fullSignalWidthInMM * pixelsPerMM);
        // Splits the full signal width evenly among the helper's columns.
        float columnWidthInPx = fullSignalWidthInPx / graphViewHelper.getNumColumns();
        int numChannelsPerColumn = graphViewHelper.getNumChannelsPerColumn();
        
        // If the helper reports 4 columns, 3 channels per column and a 160 mm signal width,
        // channel 5 is drawn on row 2 at column 1. That puts it 40 mm of pixels plus the scroll
        // offset across, with a 40 mm start value.
        for (int graphIndex = 0; graphIndex < graphViewHelper.getNumChannelsRenderedInColumns(); ++graphIndex) {
            
            drawChannelFromCache(canvas, graphIndex, channelCaches[graphIndex], columnWidthInPx,
                    xAxisVerticalPositions[graphIndex % numChannelsPerColumn],
                    (int)((graphIndex/numChannelsPerColumn) * columnWidthInPx + absoluteXOffsetInPx),
                    (fullSignalWidthInMM/graphViewHelper.getNumColumns()) * (graphIndex/numChannelsPerColumn));
        }
        // The rhythm strip uses the row just after the column rows, spans the full signal width,
        // and starts at 0 mm.
        drawChannelFromCache(canvas, graphViewHelper.getRhythmStripChannel(), rhythmStripCache, fullSignalWidthInPx, 
                xAxisVerticalPositions[numChannelsPerColumn], absoluteXOffsetInPx, 0);
    }

    @Override
    protected void drawCalibrationSignals(Canvas canvas) {
        graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM, getVerticalScalingFactor(), 1.0f,
                gridXOffsetInPx, 0, 5, primaryWaveformPaint);
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int[] channelsWithLeadsOff) {

        String[] leadNames = graphViewHelper.getLeadNames();

        // An empty array draws no warning; otherwise the lead names are joined after the heading.
        if (channelsWithLeadsOff.length > 0) {
            String warning = "Possible Leads Off:";
            
            for (int channelIndex : channelsWithLeadsOff) {
                warning += "   " + leadNames[channelIndex];
            }

            GraphViewUtils.drawWarning(canvas, warning, gridXOffsetInPx + (int)(2*pixelsPerMM),
                                       (int)(5*pixelsPerMM), warningPaint);
        }
    }
}
