/*
 * Labels a twelve-lead layout of three rows by four columns, plus a rhythm strip of lead II on a
 * fourth row. Lead i goes to row i % 3 and column i / 3, so I, II and III fill column 0 and V4, V5
 * and V6 fill column 3; the strip label repeats lead II at row 3, column 0. A label's x is its
 * column's share of the graph width plus the calibration pulse width, in millimetres.
 */
package com.meldetec.ecg.views;

import android.graphics.Canvas;
import android.graphics.Paint;

public class PseudoTwelveLeadGraphViewHelper extends AbstractMultiLeadFourRowGraphViewHelper {

    public PseudoTwelveLeadGraphViewHelper() {
        leadNames = new String[]{"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};
        rhythmStripChannel = 1;
        numChannelsRenderedInColumns = leadNames.length;
        numColumns = 4;
    }

    public void drawLabelsBasedOnActiveVPosition(Canvas canvas, int vPosition, int xOffsetInPx, int graphWidthInMM, float pixelsPerMM, int calibrationPulseWidthInMM, Paint labelPaint, Paint secondaryLabelPaint) {
        final int splitChannelLabels = 3;
        for (int i = 0; i < numChannelsRenderedInColumns; i++) {
            drawLabelBasedOnActiveVPosition(canvas, vPosition, i, leadNames[i], i % splitChannelLabels, i / splitChannelLabels, xOffsetInPx, graphWidthInMM, pixelsPerMM, calibrationPulseWidthInMM, labelPaint, secondaryLabelPaint);
        }
        drawLabelBasedOnActiveVPosition(canvas, vPosition, rhythmStripChannel, leadNames[rhythmStripChannel], 3, 0, xOffsetInPx, graphWidthInMM, pixelsPerMM, calibrationPulseWidthInMM, labelPaint, secondaryLabelPaint);
    }

    protected void drawLabelBasedOnActiveVPosition(Canvas canvas, int vPosition, int currChannel, String label, int yPosition, int xPosition, int xOffsetInPx, int graphWidthInMM, float pixelsPerMM, int calibrationPulseWidthInMM, Paint labelPaint, Paint secondaryLabelPaint) {
        Paint textPaintToUse;
        if ((vPosition == 1 && currChannel <= 6) || (currChannel == vPosition - 1 + 6)) {
            textPaintToUse = labelPaint;
        } else {
            textPaintToUse = secondaryLabelPaint;
        }

        // graphWidthInMM / numColumns uses integer division before the pulse width is added.
        final int xGridLocationToBeginDrawing = (int) ((xPosition * graphWidthInMM / numColumns + calibrationPulseWidthInMM) * pixelsPerMM);

        final int xGraphicsLocationToBeginDrawing = xOffsetInPx + xGridLocationToBeginDrawing;
        if (currChannel <= 6) {
            GraphViewUtils.drawLabel(canvas, label, xAxisVerticalPositions[yPosition], xGraphicsLocationToBeginDrawing, pixelsPerMM, GraphViewUtils.VERTICAL_LINE_HEIGHT_IN_MM, textPaintToUse);
        } else {
            int verticalLineSize = 28;
            GraphViewUtils.drawLabelWithDoubleVerticalLine(canvas, label, xAxisVerticalPositions[yPosition], xGraphicsLocationToBeginDrawing, pixelsPerMM, verticalLineSize, textPaintToUse);
        }
    }

}
