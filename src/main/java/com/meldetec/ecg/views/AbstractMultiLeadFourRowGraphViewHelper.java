/*
 * Lays out and labels a multi-lead ECG grid of four rows: three rows of column leads and a bottom
 * row for the rhythm strip channel. updateXAxisVerticalPositions fills the shared
 * xAxisVerticalPositions array with each row's pixel baseline. drawLabels and
 * drawCalibrationSignals both read that array, so it must run first and again whenever grid height
 * or scale changes. The subclass supplies leadNames, rhythmStripChannel,
 * numChannelsRenderedInColumns and numColumns.
 */
package com.meldetec.ecg.views;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.meldetec.ecg.data.Waveform;

public abstract class AbstractMultiLeadFourRowGraphViewHelper
{
    protected String[] leadNames;
    protected int rhythmStripChannel;
    protected int   numChannelsRenderedInColumns;
    protected int numColumns;

    protected int[] xAxisVerticalPositions = new int[4];

    public int getNumColumns()
    {
        return numColumns;
    }

    public int getNumChannelsRenderedInColumns()
    {
        return numChannelsRenderedInColumns;
    }

    /**
     * Integer division, so numColumns must be nonzero; 12 channels over 4 columns gives 3.
     */
    public int getNumChannelsPerColumn()
    {
        return numChannelsRenderedInColumns / numColumns;
    }

    public int getRhythmStripChannel()
    {
        return rhythmStripChannel;
    }

    public int[] getXAxisVerticalPositions()
    {
        return xAxisVerticalPositions;
    }

    public String[] getLeadNames() { return leadNames; }

    public void updateXAxisVerticalPositions(int heightInMM, int verticalMarginInMM, int gridTopPixel, float pixelsPerMM)
    {
        for (int i = 0; i < 4; i++)
        {
            // Centres row i at (2i+1)/8 of the height left after both margins, in whole
            // millimetres: height 200 with margin 10 leaves 180 mm, giving 22, 67, 112 and 157 mm
            // for rows 0 to 3.
            xAxisVerticalPositions[i] = (i * 2 + 1) * (heightInMM - verticalMarginInMM * 2) / 8;
            // Adds back the top margin, converts to pixels and offsets by the grid top; at 4 px/mm
            // and grid top 0, row 0 lands at (22 + 10) * 4 = 128 px.
            xAxisVerticalPositions[i] = (int) ((xAxisVerticalPositions[i] + verticalMarginInMM) * pixelsPerMM) + gridTopPixel;
        }
    }

    public void drawLabels(Canvas canvas, Waveform waveform, int gridXOffsetInPx, int gridYOffsetInPx, int fullSignalWidthInMM, float pixelsPerMM, float zoomFactor, int calibrationSignalWidthInMM, Paint labelPaint, Paint secondaryLabelPaint)
    {
        // Draw leads labels
        for (int channel = 0; channel<numChannelsRenderedInColumns; channel++)
        {
            // Fills each column top to bottom over three rows, so channel 7 goes to row 1 of
            // column 2; leadNames needs an entry for every rendered channel and for the rhythm
            // strip channel.
            drawLabel(canvas, waveform, channel, leadNames[channel], channel % 3, channel / 3, zoomFactor, gridXOffsetInPx, gridYOffsetInPx, fullSignalWidthInMM, pixelsPerMM, calibrationSignalWidthInMM, labelPaint, secondaryLabelPaint);
        }

        // Draw rhythm strip label
        drawLabel(canvas, waveform, rhythmStripChannel, leadNames[rhythmStripChannel], 3, 0, zoomFactor, gridXOffsetInPx, gridYOffsetInPx, fullSignalWidthInMM, pixelsPerMM, calibrationSignalWidthInMM, labelPaint, secondaryLabelPaint);
    }

    private void drawLabel(Canvas canvas, Waveform waveform, int channel, String label, int yPosition, int xPosition, float zoomFactor, int gridXOffsetInPx, int gridYOffsetInPx, int fullSignalWidthInMM, float pixelsPerMM, int calibrationSignalWidthInMM, Paint labelPaint, Paint secondaryLabelPaint)
    {
        // Labels
        Paint textPaintToUse = labelPaint;
        // Uses the secondary paint when there is no waveform or the waveform has no such channel.
        if (waveform == null || channel >= waveform.getNumChannels())
        {
            textPaintToUse = secondaryLabelPaint;
        }

        // Column start plus calibration pulse width, in zoomed pixels; a 250 mm signal over 4
        // columns with a 5 mm pulse puts column 2 at 2 * 250 / 4 + 5 = 130 mm.
        int xPx = gridXOffsetInPx + (int) (((float) xPosition * fullSignalWidthInMM / numColumns + calibrationSignalWidthInMM) * pixelsPerMM * zoomFactor);
        if (waveform == null || waveform.getEncodingType() == null || !waveform.getEncodingType().equals(Waveform.ENCODING_TYPE_PRE_COMPUTED_UNSYNCHRONIZED_V))
        {
            GraphViewUtils.drawLabel(canvas, label, (int) (gridYOffsetInPx + xAxisVerticalPositions[yPosition] * zoomFactor), xPx, pixelsPerMM * zoomFactor, GraphViewUtils.VERTICAL_LINE_HEIGHT_IN_MM, textPaintToUse);
        }
        else
        {
            int verticalLineHeightInMM;
            // Under the pre-computed unsynchronized encoding, channels 0 to 6 keep the plain label
            // and higher channels get a 28 mm double vertical line; any other or missing encoding
            // always gets the plain label.
            if (channel <= 6)
            {
                GraphViewUtils.drawLabel(canvas, label, (int) (gridYOffsetInPx + xAxisVerticalPositions[yPosition] * zoomFactor), xPx, pixelsPerMM * zoomFactor, GraphViewUtils.VERTICAL_LINE_HEIGHT_IN_MM, textPaintToUse);
            }
            else
            {
                verticalLineHeightInMM = 28;
                GraphViewUtils.drawLabelWithDoubleVerticalLine(canvas, label, (int) (gridYOffsetInPx + xAxisVerticalPositions[yPosition] * zoomFactor), xPx, pixelsPerMM * zoomFactor, verticalLineHeightInMM, textPaintToUse);
            }
        }
    }

    public void drawCalibrationSignals(Canvas canvas, float pixelsPerMM, float verticalScalingFactor, float zoomFactor, int gridXOffsetInPx, int gridYOffsetInPx, int calibrationSignalWidthInMM, Paint primaryWaveformPaint)
    {
        for (int xAxisVerticalPosition : xAxisVerticalPositions)
        {
            GraphViewUtils.drawCalibrationPulse(canvas, (int) (gridYOffsetInPx + xAxisVerticalPosition * zoomFactor), pixelsPerMM * zoomFactor, verticalScalingFactor, gridXOffsetInPx, calibrationSignalWidthInMM, primaryWaveformPaint);
        }
    }
}
