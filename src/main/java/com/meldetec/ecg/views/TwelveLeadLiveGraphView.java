/*
 * Draws a live 12-lead ECG using the drawing hooks of AbstractLiveGraphView: four columns of three
 * leads each, with a full-width rhythm strip below them. TwelveLeadGraphViewHelper supplies row
 * positions, lead names, labels, calibration pulses and the rhythm strip channel. onViewRotation
 * refreshes the row positions and trims the width, and the draw methods then use those values
 * along with base-class fields such as pixelsPerMM, gridXOffsetInPx and the paints.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.meldetec.ecg.data.Waveform;

public class TwelveLeadLiveGraphView extends AbstractLiveGraphView {

    private TwelveLeadGraphViewHelper graphViewHelper;
    
    public TwelveLeadLiveGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view as its own SurfaceHolder callback, which the base class has to
        // implement.
        getHolder().addCallback(this);
        
        graphViewHelper = new TwelveLeadGraphViewHelper();
    }
    
    @Override
    protected void onViewRotation() {
        // Row positions depend on the view height, so they are recomputed before the width is
        // changed below.
        graphViewHelper.updateXAxisVerticalPositions(heightInMM, verticalMarginInMM, gridTopPixel, pixelsPerMM);
        
        // round the signal area after the 5 mm lead-in down to whole 20 mm blocks
        widthInMM = 20*((widthInMM - 5)/20) + 5;
        // The signal area starts 5 mm to the right of the grid origin, which matches the 5 mm x
        // offset used in drawWaveformsInWindows.
        fullSignalWidthInMM = widthInMM - 5;
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform) {
        graphViewHelper.drawLabels(canvas, waveform, gridXOffsetInPx, 0, fullSignalWidthInMM,
                pixelsPerMM, 1.0f, 5, labelPaint, secondaryLabelPaint);
    }

    @Override
    protected void drawWaveformsInWindows(Canvas canvas, Waveform waveform,
        float[] waveformYAxisRecenteringOffsets, int startingDataPointPosition, int endingDataPointPosition,
        int windowSizeInDataPoints, float horizontalScalingFactor, float verticalScalingFactor, Paint paint) {
        
        // Indices 0 to 2 are the three rows shared by the columns, and index 3 is the rhythm strip
        // row.
        int[] xAxisVerticalPositions = graphViewHelper.getXAxisVerticalPositions();
        
        // Holding the waveform lock keeps its data from changing partway through a frame, for any
        // code that locks the same object.
        synchronized (waveform) {
            // we divide the screen into 4 columns, and in each column we display 3 channels, each of which are vertically
            // shifted relative to each other by the recentering offset
            for (int graphIndex = 0; graphIndex < 12; ++graphIndex) {
                // graphIndex % 3 picks the row and graphIndex / 3 picks the column. For example,
                // channel 7 is drawn on row 1 in column 2, shifted by its recentering offset
                // converted from mm to pixels.
                int adjustedXAxisVerticalPosition = xAxisVerticalPositions[graphIndex % 3] +
                                                    (int)(pixelsPerMM * waveformYAxisRecenteringOffsets[graphIndex]);
                
                // Each column covers a quarter of the window. With W data points, column 2 spans
                // points 2W/4 to 3W/4, and all columns start after the 5 mm lead-in.
                GraphViewUtils.drawWindowedSingleChannelFragment(canvas, waveform, startingDataPointPosition,
                            endingDataPointPosition, graphIndex, adjustedXAxisVerticalPosition, gridXOffsetInPx +
                            (int)(5.0f*pixelsPerMM), ((graphIndex/3)*windowSizeInDataPoints)/4,
                            (((graphIndex/3)+1)*windowSizeInDataPoints)/4, windowSizeInDataPoints, pixelsPerMM,
                            horizontalScalingFactor, verticalScalingFactor, paint, missingDataPaint);    
            }
            // The rhythm strip channel is drawn again on row 3 over the whole window, from 0 to W.
            GraphViewUtils.drawWindowedSingleChannelFragment(canvas, waveform, startingDataPointPosition,
                    endingDataPointPosition, graphViewHelper.getRhythmStripChannel(), 
                    xAxisVerticalPositions[3] + (int)(pixelsPerMM * waveformYAxisRecenteringOffsets[graphViewHelper.getRhythmStripChannel()]),
                    gridXOffsetInPx + (int)(5.0f*pixelsPerMM), 0,
                    windowSizeInDataPoints, windowSizeInDataPoints, pixelsPerMM,
                    horizontalScalingFactor, verticalScalingFactor, paint, missingDataPaint);
        }
    }

    @Override
    protected void drawCalibrationSignals(Canvas canvas) {
        graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM, getVerticalScalingFactor(), 1.0f,
                gridXOffsetInPx, 0, 5, primaryWaveformPaint);
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int[] channelsWithLeadsOff) {
        
        // Channel indices in channelsWithLeadsOff index directly into this array of lead names.
        String[] leadNames = graphViewHelper.getLeadNames();

        // An empty array draws nothing. Otherwise each name is added after three spaces, for
        // example "Possible Leads Off:   " followed by two lead names.
        if (channelsWithLeadsOff.length > 0) {
            String warning = "Possible Leads Off:";
            
            for (int channelIndex : channelsWithLeadsOff) {
                warning += "   " + leadNames[channelIndex];
            }

            // Placed 2 mm right of the grid's left edge and 5 mm from the top.
            GraphViewUtils.drawWarning(canvas, warning, gridXOffsetInPx + (int)(2*pixelsPerMM),
                                       (int)(5*pixelsPerMM), warningPaint);
        }
    }
}
