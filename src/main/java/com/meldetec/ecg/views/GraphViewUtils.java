/*
 * Draws ECG traces and their chart furniture onto an Android Canvas: waveform segments read from a
 * Waveform, the millimetre grid, time markers, a cursor, lead labels and a calibration pulse.
 * Positions come from millimetres times pixelsPerMM. A data index becomes a length in millimetres
 * by dividing by the waveform's points per millimetre and stretching by hScale, and a value
 * becomes a height above zeroYValue scaled by vScale. Several methods treat the x axis as a window
 * of windowSizeInDataPoints slots that data wraps around. When a range crosses the window's end,
 * they call themselves once for the tail and once for the head. All methods are static and keep no
 * state between calls.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.WindowManager;

import com.meldetec.ecg.data.Waveform;

public class GraphViewUtils {
    /**
     * Height in millimetres of the label line drawn by drawLabel for ordinary leads; the
     * twelve-lead helper passes it for its single-line labels.
     */
    public static final int VERTICAL_LINE_HEIGHT_IN_MM = 20;
    private static final float VERTICAL_LINE_WIDTH_IN_MM = 0.75f;
    private static final int WIDTH_BETWEEN_DOUBLE_VERTICAL_LINES_IN_MM = 2;

    /**
     * Reads the newest sample stored in a window slot. The index is pushed forward one window at a
     * time until it passes the end of the data (point count plus time offset), then stepped back
     * once, giving the largest index in the same slot below that end. With 1000 points, no offset
     * and a window of 300, index 50 goes 350, 650, 950, 1250 and settles on 950. Returns 0 when
     * the index already lies past the data; windowSizeInDataPoints must be positive or the loop
     * never ends.
     */
    private static float getValueGivenWindow(Waveform waveform, int channel, int windowedIndex, int windowSizeInDataPoints) {
        final int length = waveform.getNumDataPoints(channel) + waveform.getTimeOffset();
        float val = 0;
        if (windowedIndex < length) {
            while (windowedIndex < length) {//translate windowed index into real index
                windowedIndex += windowSizeInDataPoints;
            }
            windowedIndex -= windowSizeInDataPoints;
            val = waveform.getValue(channel, windowedIndex - waveform.getTimeOffset());
        }
        return val;
    }

    // Given a windowed data point, get the Y value uniquely mapped to it
    private static float getYFromWindowedDataPoint(Waveform waveform, int currChannel, float zeroYValue, int windowedIndex, int windowSizeInDataPoints, float pixelsPerMM, float vScale) {
        final int length = waveform.getNumDataPoints(currChannel) + waveform.getTimeOffset();
        // Uses the same slot lookup as getValueGivenWindow, then converts the sample to a pixel
        // height above zeroYValue; an index past the data yields -1.
        float y = -1;
        if (windowedIndex < length) {
            while (windowedIndex < length) {
                windowedIndex += windowSizeInDataPoints;
            }
            windowedIndex -= windowSizeInDataPoints;
            final float val = waveform.getValue(currChannel, windowedIndex - waveform.getTimeOffset());
            y = zeroYValue - val * pixelsPerMM * vScale;
        }
        return y;
    }

    /**
     * Draws data points beginPosition up to endPosition as a polyline starting at xOffsetInPx,
     * each point one step of pixelsPerMM / pointsPerMM * hScale further right, reading values at
     * the index minus the time offset. For example, 25 px per mm, 5 points per mm and hScale 1
     * give 5 px per point. Nothing is drawn for a null waveform, an out-of-range channel or zero
     * points per millimetre.
     */
    public static void drawSingleChannelFragment(Canvas canvas, Waveform waveform, int channel, int beginPosition, int endPosition, float pixelsPerMM, int zeroYValue, int xOffsetInPx, float hScale, float vScale, Paint waveformPaint, Paint missingDataPaint) {
        if (waveform != null && channel < waveform.getNumChannels() && waveform.getPointsPerMM() != 0) {
            float lastXPixel = xOffsetInPx;
            // Starting with NaN sends the first step to the gap branch, a zero-length baseline
            // segment at xOffsetInPx, so the trace begins at the first real point.
            float lastYPixel = Float.NaN;
            for (int i = beginPosition; i < endPosition; i++) {

                final float xPixel = xOffsetInPx + (i - beginPosition) * pixelsPerMM / waveform.getPointsPerMM() * hScale;
                final float val = waveform.getValue(channel, i - waveform.getTimeOffset());
                final float yPixel = zeroYValue - val * pixelsPerMM * vScale;

                if (!Float.isNaN(yPixel) && !Float.isNaN(lastYPixel)) {
                    canvas.drawLine(lastXPixel, lastYPixel, xPixel, yPixel, waveformPaint);
                } else {
                    // Gaps are drawn as a flat line at the baseline, as the windowed form does.
                    canvas.drawLine(lastXPixel, zeroYValue, xPixel, zeroYValue, missingDataPaint);
                }

                lastXPixel = xPixel;
                lastYPixel = yPixel;
            }
        }
    }

    /**
     * In this windowed variant, positions are absolute slot indices, so x is xOffsetInPx plus
     * index times pixels per point rather than an offset from beginPosition, and each y comes from
     * the newest sample held in that slot. The requested range is first clamped to
     * beginDataPoint..endDataPoint, and a range lying wholly outside it draws nothing.
     */
    public static void drawWindowedSingleChannelFragment(Canvas canvas, Waveform waveform, int beginPosition, int endPosition, int currChannel, int zeroYValue, int xOffsetInPx, int beginDataPoint, int endDataPoint, int windowSizeInDataPoints, float pixelsPerMM, float hScale, float vScale, Paint waveformPaint, Paint missingDataPaint) {
        if (waveform != null && currChannel < waveform.getNumChannels() && waveform.getPointsPerMM() != 0) {
            if (beginPosition < beginDataPoint) {
                beginPosition = beginDataPoint;
            } else if (beginPosition > endDataPoint) {
                return;
            }
            if (endPosition > endDataPoint) {
                endPosition = endDataPoint;
            } else if (endPosition < beginDataPoint) {
                return;
            }
            // After clamping, a begin past the end means the range wraps: the first call draws
            // from begin to the window end, the second from slot 0 to end, and each half is
            // clamped again in its own call.
            if (beginPosition > endPosition) {//do two loops if overflow
                drawWindowedSingleChannelFragment(canvas, waveform, beginPosition, windowSizeInDataPoints, currChannel, zeroYValue, xOffsetInPx, beginDataPoint, endDataPoint, windowSizeInDataPoints, pixelsPerMM, hScale, vScale, waveformPaint, missingDataPaint);
                //noinspection SuspiciousNameCombination
                drawWindowedSingleChannelFragment(canvas, waveform, 0, endPosition, currChannel, zeroYValue, xOffsetInPx, beginDataPoint, endDataPoint, windowSizeInDataPoints, pixelsPerMM, hScale, vScale, waveformPaint, missingDataPaint);
            } else {
                float lastXPixel, lastYPixel, xPixel, yPixel;
                final float pixelsPerDataPoint = pixelsPerMM / waveform.getPointsPerMM() * hScale;
                lastXPixel = xOffsetInPx + beginPosition * pixelsPerDataPoint;
                // Seeding with the first point's own position makes the first step a zero-length
                // segment, so the line starts at beginPosition.
                lastYPixel = getYFromWindowedDataPoint(waveform, currChannel, zeroYValue, beginPosition, windowSizeInDataPoints, pixelsPerMM, vScale);
                for (int i = beginPosition; i < endPosition; i++) {

                    xPixel = xOffsetInPx + i * pixelsPerDataPoint;
                    yPixel = getYFromWindowedDataPoint(waveform, currChannel, zeroYValue, i, windowSizeInDataPoints, pixelsPerMM, vScale);

                    if (!Float.isNaN(yPixel) && !Float.isNaN(lastYPixel)) {
                        canvas.drawLine(lastXPixel, lastYPixel, xPixel, yPixel, waveformPaint);
                    } else {
                        canvas.drawLine(lastXPixel, zeroYValue, xPixel, zeroYValue, missingDataPaint);
                    }
                    lastXPixel = xPixel;
                    lastYPixel = yPixel;
                }
            }
        }
    }


    /**
     * Draw a fragment of the waveform. Note that beginWindowedDataPoint is INCLUSIVE and endWindowedDataPoint is EXCLUSIVE.
     */
    public static void recursivelyDrawWaveformFragmentOntoCircularBuffer(Canvas canvas, Waveform waveform, int beginWindowedDataPoint, int endWindowedDataPoint, int currChannel, int outputChannel, int zeroYValue, int windowSizeInDataPoints, float pixelsPerMM, float hScale, float vScale, ChannelBitmapMaxMins cachedChannelBitmapMaxMins, Paint waveformPaint, Paint backgroundFillingPaint, Paint bufferPaint) {
        // The canvas is the circular buffer itself, so x starts at 0 with no offset and data index
        // i lands in slot i mod windowSizeInDataPoints. A range ending at or before 0 draws
        // nothing.
        if (waveform != null && currChannel < waveform.getNumChannels() && waveform.getPointsPerMM() != 0 && endWindowedDataPoint > 0) {
            beginWindowedDataPoint = Math.max(0, beginWindowedDataPoint);

            final int circularBufferBeginWindowedDataPoint = beginWindowedDataPoint % windowSizeInDataPoints;
            int circularBufferEndWindowedDataPoint = endWindowedDataPoint % windowSizeInDataPoints;
            // An end exactly on a window boundary maps to slot windowSizeInDataPoints, the right
            // edge, rather than slot 0, so a range such as 480..500 in a 500-point window is not
            // taken as wrapping.
            if (circularBufferEndWindowedDataPoint == 0) {
                circularBufferEndWindowedDataPoint = windowSizeInDataPoints;
            }

            // The range is split at the last window boundary at or below the end: with a 500-point
            // window, 480..520 becomes 480..500 and 500..520, and each half fits in one pass.
            if (circularBufferBeginWindowedDataPoint > circularBufferEndWindowedDataPoint) {//do two loops if overflow
                recursivelyDrawWaveformFragmentOntoCircularBuffer(canvas, waveform, beginWindowedDataPoint, endWindowedDataPoint - (endWindowedDataPoint % windowSizeInDataPoints), currChannel, outputChannel, zeroYValue, windowSizeInDataPoints, pixelsPerMM, hScale, vScale, cachedChannelBitmapMaxMins, waveformPaint, backgroundFillingPaint, bufferPaint);
                recursivelyDrawWaveformFragmentOntoCircularBuffer(canvas, waveform, endWindowedDataPoint - (endWindowedDataPoint % windowSizeInDataPoints), endWindowedDataPoint, currChannel, outputChannel, zeroYValue, windowSizeInDataPoints, pixelsPerMM, hScale, vScale, cachedChannelBitmapMaxMins, waveformPaint, backgroundFillingPaint, bufferPaint);
            } else {
                float lastXPixel, lastYPixel;
                final float pixelsPerDataPoint = pixelsPerMM / waveform.getPointsPerMM() * hScale;

                // Covers the slots about to be drawn with bufferPaint across the full canvas
                // height before the new trace goes on top.
                canvas.drawRect(circularBufferBeginWindowedDataPoint * pixelsPerDataPoint, 0, circularBufferEndWindowedDataPoint * pixelsPerDataPoint, canvas.getHeight(), bufferPaint);
                // The first segment starts one slot left of begin, at the previous sample's height
                // (index 0 when begin is 0), joining this fragment to the one before; after a wrap
                // to slot 0 that start lies one step left of the canvas edge.
                lastXPixel = ((beginWindowedDataPoint % windowSizeInDataPoints) - 1) * pixelsPerDataPoint;
                int lastIndex = Math.max(0, beginWindowedDataPoint - 1);
                lastYPixel = zeroYValue - waveform.getValue(currChannel, lastIndex) * pixelsPerMM * vScale;
                float xPixel, yPixel;
                for (int i = beginWindowedDataPoint; i < endWindowedDataPoint; i++) {
                    int pixelIndex = i % windowSizeInDataPoints;
                    if (pixelIndex == 0 && i == endWindowedDataPoint) {
                        pixelIndex = windowSizeInDataPoints;
                    }
                    xPixel = (pixelIndex) * pixelsPerDataPoint;
                    yPixel = zeroYValue - waveform.getValue(currChannel, i) * pixelsPerMM * vScale;

                    if (!Float.isNaN(yPixel) && !Float.isNaN(lastYPixel)) {
                        canvas.drawLine(lastXPixel, lastYPixel, xPixel, yPixel, waveformPaint);
                        // Each drawn point is recorded in the cache under outputChannel; a null
                        // cache or a negative output channel skips this.
                        if (cachedChannelBitmapMaxMins != null && outputChannel >= 0) {
                            cachedChannelBitmapMaxMins.addPixelDrawn(outputChannel, (int) xPixel, (int) yPixel);
                        }
                    } else {
                        // A NaN at either end turns the step into a baseline segment in
                        // backgroundFillingPaint.
                        lastYPixel = zeroYValue;
                        canvas.drawLine(lastXPixel, lastYPixel, xPixel, zeroYValue, backgroundFillingPaint);
                    }
                    lastXPixel = xPixel;
                    lastYPixel = yPixel;
                }
            }
        }
    }

    /**
     * Labels seconds along the bottom, one small box above yBottomPx. Labels start at box 50 and
     * repeat every 25 * hScale boxes, and each label is the box index divided by 25 and then by
     * hScale in integer arithmetic. At hScale 1, boxes 50 and 75 read 2 s and 3 s; at hScale 2,
     * boxes 50, 100 and 150 read 1 s, 2 s and 3 s. hScale must be at least 1 or the loop never
     * advances.
     */
    public static void drawTimeMarkers(Canvas canvas, int heightInSmallBoxes, int widthInSmallBoxes, float pixelsPerBox, int yOffsetPx, int yBottomPx, int xOffsetPx, int widthPx, int hScale, Paint timePaint) {
        int i;
        for (i = 50; i < widthInSmallBoxes; i += hScale * 25) {
            final String msg = String.format("%d s", i / 25 / hScale);
            float xLocation = xOffsetPx + i * pixelsPerBox;
            float yLocation = yBottomPx - pixelsPerBox;
            canvas.drawText(msg, xLocation, yLocation, timePaint);
        }
    }

    /**
     * Minor lines are drawn first and every fifth line afterwards, so major lines lie on top where
     * they cross minor ones; the two sets never overlap because minor lines skip multiples of 5.
     * Vertical lines every 25 boxes use boldPaint and other major lines use paint, while
     * horizontal major lines are never bold. For a grid 60 boxes wide, bold lines fall at 0, 25
     * and 50, plain lines at 5, 10, 15, 20, 30 and so on, and minor lines everywhere else.
     */
    public static void drawGrid(Canvas canvas, int heightInSmallBoxes, int widthInSmallBoxes, float pixelsPerBox, int yOffsetPx, int yBottomPx, int xOffsetPx, int widthPx, Paint boldPaint, Paint paint, Paint noBoldPaint) {
        int i;
        for (i = 0; i <= heightInSmallBoxes; i++) {
            int yLocation = (int) (i * pixelsPerBox) + yOffsetPx;
            if (i % 5 != 0) {// small grid lines
                canvas.drawLine(xOffsetPx, yLocation, xOffsetPx + widthPx, yLocation, noBoldPaint);
            }
        }
        for (i = 0; i <= widthInSmallBoxes; i++) {
            if (i % 5 != 0) {// small grid lines
                canvas.drawLine(xOffsetPx + i * pixelsPerBox, yBottomPx, xOffsetPx + i * pixelsPerBox, yOffsetPx, noBoldPaint);
            }
        }
        for (i = 0; i <= heightInSmallBoxes; i++) {
            if (i % 5 != 0) continue;
            int yLocation = (int) (i * pixelsPerBox) + yOffsetPx;
            canvas.drawLine(xOffsetPx, yLocation, xOffsetPx + widthPx, yLocation, paint);
        }
        for (i = 0; i <= widthInSmallBoxes; i++) {
            if (i % 5 != 0) continue;
            if (i % 25 == 0) {//large grid lines bold
                canvas.drawLine(xOffsetPx + i * pixelsPerBox, yBottomPx, xOffsetPx + i * pixelsPerBox, yOffsetPx, boldPaint);
            } else {//large grid lines not bold
                canvas.drawLine(xOffsetPx + i * pixelsPerBox, yBottomPx, xOffsetPx + i * pixelsPerBox, yOffsetPx, paint);
            }
        }
    }

    /**
     * Fills slots from begin (inclusive) to end (exclusive) with backgroundPaint across the full
     * height, shifted by gridXOffsetInPx. A begin past the end means the range wraps, so it clears
     * from begin to the window width and then from 0 to end. Equal bounds or a negative end clear
     * nothing.
     */
    public static void clearDrawArea(Canvas canvas, float pixelsPerWaveformDataPoint, int gridXOffsetInPx, int gridTotalHeightInPx, int beginWindowedDataPointInclusive, int endWindowedDataPointExclusive, int windowWidthInDataPoints, Paint backgroundPaint) {
        if (endWindowedDataPointExclusive >= 0) {
            if (beginWindowedDataPointInclusive < endWindowedDataPointExclusive) {
                final float beginX = gridXOffsetInPx + beginWindowedDataPointInclusive * pixelsPerWaveformDataPoint;
                final float endX = gridXOffsetInPx + endWindowedDataPointExclusive * pixelsPerWaveformDataPoint;
                canvas.drawRect(beginX, 0, endX, gridTotalHeightInPx, backgroundPaint);
            } else if (beginWindowedDataPointInclusive > endWindowedDataPointExclusive) {
                clearDrawArea(canvas, pixelsPerWaveformDataPoint, gridXOffsetInPx, gridTotalHeightInPx, beginWindowedDataPointInclusive, windowWidthInDataPoints, windowWidthInDataPoints, backgroundPaint);
                clearDrawArea(canvas, pixelsPerWaveformDataPoint, gridXOffsetInPx, gridTotalHeightInPx, 0, endWindowedDataPointExclusive, windowWidthInDataPoints, backgroundPaint);
            }
        }
    }

    /**
     * Converts the cursor's data index to x the same way the traces do, then draws a bar
     * two-thirds of a millimetre wide from one pixel below yOffsetInPx to one pixel above
     * gridTotalHeightInPx, which is an absolute y rather than a height measured from the offset.
     */
    public static void drawCursor(Canvas canvas, Waveform waveform, int channel, int xOffsetInPx, int cursor, int yOffsetInPx, int gridTotalHeightInPx, float pixelsPerMM, float hScale, Paint paint) {

        if (waveform != null && waveform.getPointsPerMM() > 0 && channel <= waveform.getNumChannels()) {
            final float xOffsetPx_cursor = xOffsetInPx + (cursor * pixelsPerMM / waveform.getPointsPerMM() * hScale);

            canvas.drawRect(xOffsetPx_cursor, yOffsetInPx + 1, xOffsetPx_cursor + 2 * pixelsPerMM / 3, gridTotalHeightInPx - 1, paint);
        }

    }

    public static void drawWarning(Canvas canvas, String msg, int locationPxX, int locationPxY, Paint paint) {
        canvas.drawText(msg, locationPxX, locationPxY, paint);

    }

    /**
     * Takes y before x, the reverse of Canvas.drawText, and passes them back in Canvas order.
     */
    public static void drawText(Canvas canvas, String label, int y, int x, Paint labelPaint) {
        canvas.drawText(label, x, y, labelPaint);
    }

    /**
     * Specified x offset is the xLocation in pixels of the vertical line.
     */
    public static void drawLabel(Canvas canvas, String label, int channelYOffset, int xOffsetInPx, float pixelsPerMM, int heightInMM, Paint labelPaint) {
        // The vertical line, heightInMM long, is centred on channelYOffset; the label sits 1 mm to
        // its right, with its baseline one text size below the line's top, raised by half a
        // millimetre.
        float halfHeight = heightInMM * pixelsPerMM / 2;
        canvas.drawText(label, xOffsetInPx + pixelsPerMM, channelYOffset - halfHeight + labelPaint.getTextSize() - pixelsPerMM / 2, labelPaint);
        canvas.drawLine(xOffsetInPx, channelYOffset - halfHeight, xOffsetInPx, channelYOffset + halfHeight, labelPaint);
    }

    /**
     * Specified x offset is the xLocation in pixels of the vertical line.
     */
    protected static void drawLabelWithDoubleVerticalLine(Canvas canvas, String label, int channelYOffset, int xOffsetInPx, float pixelsPerMM, int heightInMM, Paint labelPaint) {
        // Copies labelPaint so the thicker stroke does not change the caller's paint.
        float halfHeight = heightInMM * pixelsPerMM / 2;
        final Paint verticalLinePaint = new Paint(labelPaint);
        verticalLinePaint.setStrokeWidth(VERTICAL_LINE_WIDTH_IN_MM * pixelsPerMM);
        canvas.drawLine(xOffsetInPx, channelYOffset - halfHeight, xOffsetInPx, channelYOffset + halfHeight, verticalLinePaint);
        // The second line sits 2 mm right of the first, and the label starts 1 mm right of the
        // second line.
        canvas.drawLine(xOffsetInPx + WIDTH_BETWEEN_DOUBLE_VERTICAL_LINES_IN_MM * pixelsPerMM, channelYOffset - halfHeight, xOffsetInPx + WIDTH_BETWEEN_DOUBLE_VERTICAL_LINES_IN_MM * pixelsPerMM, channelYOffset + halfHeight, verticalLinePaint);

        canvas.drawText(label, xOffsetInPx + pixelsPerMM + WIDTH_BETWEEN_DOUBLE_VERTICAL_LINES_IN_MM * pixelsPerMM, channelYOffset - halfHeight + labelPaint.getTextSize() - pixelsPerMM / 2, labelPaint);
    }

    /**
     * Returns the larger of the current display's width and height.
     *
     * @return Maximum bitmap width that can be drawn, in pixels.
     */
    public static int getMaximumBitmapWidthInPx(Context context) {
        // Taking the larger display dimension gives a value that covers both orientations.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        return Math.max(size.x, size.y);
    }

    /**
     * Draws a rectangular calibration pulse cpMM wide, beginning at xOffsetInPx.
     */
    public static void drawCalibrationPulse(Canvas canvas, int zeroYValue, float pixelsPerMM, float vScale, int xOffsetInPx, int cpMM, Paint pulsePaint) {
        // The pulse spans 5 mm times vScale on each side of zeroYValue, 10 mm in total at vScale
        // 1. It runs flat along the bottom for 1 mm, rises, stays high until 1 mm before cpMM,
        // drops, and runs flat to cpMM. With 10 px per mm, vScale 1 and cpMM 5, the bottom is at
        // zeroYValue + 50 and the top at zeroYValue - 50; the pulse is high between x offsets 10
        // and 40 and ends at 50.
        final float val = 5;
        final float cpHeight = val * pixelsPerMM * vScale;
        final float beginCalibrationTimeStamp = pixelsPerMM;
        final float endCalibrationTimeStamp = (cpMM - 1) * pixelsPerMM;
        final float yTop = zeroYValue - cpHeight;
        final float yBottom = zeroYValue + cpHeight;

        canvas.drawLine(xOffsetInPx, yBottom, xOffsetInPx + beginCalibrationTimeStamp, yBottom, pulsePaint);
        canvas.drawLine(xOffsetInPx + beginCalibrationTimeStamp, yBottom, xOffsetInPx + beginCalibrationTimeStamp, yTop, pulsePaint);
        canvas.drawLine(xOffsetInPx + beginCalibrationTimeStamp, yTop, xOffsetInPx + endCalibrationTimeStamp, yTop, pulsePaint);
        canvas.drawLine(xOffsetInPx + endCalibrationTimeStamp, yTop, xOffsetInPx + endCalibrationTimeStamp, yBottom, pulsePaint);
        canvas.drawLine(xOffsetInPx + endCalibrationTimeStamp, yBottom, xOffsetInPx + cpMM * pixelsPerMM, yBottom, pulsePaint);
    }


}
