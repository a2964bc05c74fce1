/*
 * Draws one selected channel of a live waveform across a grid, with a text label and a calibration
 * pulse, all placed on the grid's vertical center line. The constructor reads the label and
 * channel from layout attributes, and the two setters can change them later. onViewRotation
 * derives verticalReferencePixel and trims the width; every drawing hook uses that center, which
 * stays 0 until onViewRotation runs.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.Waveform;

public class SingleLeadLiveGraphView extends AbstractLiveGraphView
{
    private int channel;
    private String name;

    // The vertical center of the grid
    private float verticalReferencePixel;

    public SingleLeadLiveGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The TypedArray is recycled in the finally block, so it is released even if reading an
        // attribute throws.
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.GraphView, 0, 0);
        try
        {
            // Attribute index 0 is the name, index 1 is the channel
            name = styledAttributes.getString(0);
            // Falls back to channel 0 when the layout does not set the attribute.
            channel = styledAttributes.getInt(1, 0);
        }
        finally
        {
            styledAttributes.recycle();
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setChannel(int channel)
    {
        // Out-of-range values, and any call made while primaryWaveform is null, are ignored, so
        // the previous channel is kept.
        if (channel >= 0 && primaryWaveform != null && channel < primaryWaveform.getNumChannels())
        {
            this.channel = channel;
        }
    }

    @Override
    protected void onViewRotation()
    {
        // Calculated once the grid is set up, and grid size set
        verticalReferencePixel = gridTopPixel  + (heightInMM * pixelsPerMM) / 2.0f;

        // Round down to the nearest multiple of 5 for the width in MM
        widthInMM = widthInMM / 5 * 5;

        // The whole trimmed width is signal; for example, 93 mm is cut to 90 mm by the integer
        // division above.
        fullSignalWidthInMM = widthInMM;
    }

    @Override
    protected void drawWaveformsInWindows(
            Canvas canvas,
            Waveform waveform,
            float[] waveformYAxisRecenteringOffsets,
            int startingDataPointPosition,
            int endingDataPointPosition,
            int windowSizeInDataPoints,
            float horizontalScalingFactor,
            float verticalScalingFactor,
            Paint paint)
    {
        // The baseline is the grid center plus this channel's recentering offset converted from mm
        // to pixels. The trace starts 5 mm right of the grid offset.
        GraphViewUtils.drawWindowedSingleChannelFragment(canvas,
                waveform,
                startingDataPointPosition,
                endingDataPointPosition,
                channel,
                (int)verticalReferencePixel + (int)(pixelsPerMM * waveformYAxisRecenteringOffsets[channel]),
                gridXOffsetInPx + (int)(5.0f * pixelsPerMM),
                0,
                windowSizeInDataPoints,
                windowSizeInDataPoints,
                pixelsPerMM,
                horizontalScalingFactor,
                verticalScalingFactor,
                paint,
                missingDataPaint);
    }

    @Override
    protected void drawLabels(Canvas canvas, Waveform waveform)
    {
        GraphViewUtils.drawLabel(canvas,
                name,
                (int)verticalReferencePixel,
                gridXOffsetInPx,
                pixelsPerMM,
                30,
                labelPaint);
    }

    @Override
    protected void drawLeadOffWarnings(Canvas canvas, int[] channelsWithLeadsOff)
    {
        // Lead off warnings are not drawn in this view
    }

    @Override
    protected void drawCalibrationSignals(Canvas canvas)
    {
        // The pulse shares the trace's center line and the current vertical scaling, so it matches
        // the signal's scale.
        GraphViewUtils.drawCalibrationPulse(canvas,
                (int)verticalReferencePixel,
                pixelsPerMM,
                getVerticalScalingFactor(),
                gridXOffsetInPx,
                5,
                primaryWaveformPaint);
    }
}
