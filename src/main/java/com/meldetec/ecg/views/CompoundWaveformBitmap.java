package com.meldetec.ecg.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Holds one long waveform as a row of tiles, each at most maxBitmapWidthInPx wide, all at a fixed
 * 110 mm height.
 */
public class CompoundWaveformBitmap
{
    // Bitmap paint
    private static final Paint COPY_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Height of rendered bitmap
    private static final float CHANNEL_HEIGHT_IN_MM = 110f;

    // Bitmaps
    private Bitmap []bitmaps;

    // Rendered bitmap parameters
    private int maxTileWidthInDataPoints;
    private int maxTileWidthInPx;
    private int totalWidthInPx;
    private int totalDataPoints;
    private int bitmapHeightInPx;

    public CompoundWaveformBitmap(int totalDataPoints, float pointsPerMM, float pixelsPerMM, int maxBitmapWidthInPx)
    {
        // Save total data points
        this.totalDataPoints = totalDataPoints;

        // Calculate how wide the combined bitmap is
        this.totalWidthInPx = (int)(totalDataPoints / pointsPerMM * pixelsPerMM);

        // Calculate max tile/bitmap width in data points and pixels
        this.maxTileWidthInDataPoints = (int)(maxBitmapWidthInPx / pixelsPerMM * pointsPerMM);
        // Rounded back from whole data points so every tile edge falls on a data point. For
        // example, 2048 px at 10 px/mm and 3 points/mm gives 614 points and a 2046 px tile.
        this.maxTileWidthInPx = (int)(maxTileWidthInDataPoints / pointsPerMM * pixelsPerMM);

        // Calculate bitmap height
        this.bitmapHeightInPx = (int)(CHANNEL_HEIGHT_IN_MM * pixelsPerMM);

        // Calculate the number of bitmaps
        int numBitmaps = totalWidthInPx / maxTileWidthInPx + 1;

        // Create bitmaps
        bitmaps = new Bitmap[numBitmaps];
        for (int i = 0; i < numBitmaps; i++)
        {
            int bitmapWidth = Math.min(totalWidthInPx - maxTileWidthInPx * i, maxTileWidthInPx);

            // This is a hack to avoid bitmaps with 0 width
            // Since this will line up with the next bitmap at 0 width, nothing will ever try to retrieve
            // the data, so there is no problem, but the Bitmap.createBitmap() method will throw an
            // exception for a 0 width bitmap
            bitmapWidth = Math.max(1, bitmapWidth);

            // All tiles are allocated up front at 4 bytes per pixel.
            bitmaps[i] = Bitmap.createBitmap(bitmapWidth, bitmapHeightInPx, Bitmap.Config.ARGB_8888);
        }
    }

    public int numTiles()
    {
        return bitmaps.length;
    }

    public Bitmap getTile(int tileIndex)
    {
        // Returns null for any index outside the tile range.
        return (tileIndex >= 0 && tileIndex < bitmaps.length) ? bitmaps[tileIndex] : null;
    }

    public int getTileStartingDataPoint(int tileIndex)
    {
        return maxTileWidthInDataPoints * tileIndex;
    }

    public int getTileEndingDataPoint(int tileIndex)
    {
        // The end equals the next tile's start, capped at totalDataPoints, so ranges of
        // neighbouring tiles meet without overlap.
        return Math.min(maxTileWidthInDataPoints * (tileIndex + 1), totalDataPoints);
    }

    public int getBitmapHeightInPx()
    {
        return bitmapHeightInPx;
    }

    public void drawToCanvas(Canvas canvas, int sourceLeftInPx, int widthInPx, int destinationLeftInPx, int destinationTopInPx)
    {
        // If the region to be drawn fits in a single bitmap see if it straddles
        // two bitmaps or not
        if (sourceLeftInPx / maxTileWidthInPx == (sourceLeftInPx + widthInPx) / maxTileWidthInPx)
        {
            // All of the source region is in one bitmap, so draw it that way
            // to avoid seams between bitmaps

            drawToCanvasFromSingleTile(canvas, sourceLeftInPx / maxTileWidthInPx, sourceLeftInPx % maxTileWidthInPx, widthInPx, destinationLeftInPx, destinationTopInPx);

        }
        else
         {
            // Draw this in two passes
            int boundary = (sourceLeftInPx + widthInPx) / maxTileWidthInPx * maxTileWidthInPx;
            // For example, with 1000 px tiles, left 900 and width 300, the boundary is 1000, so
            // 100 px come from the first tile and 200 px from the next.
            int preBoundaryDrawWidth = boundary - sourceLeftInPx;
            int postBoundaryDrawWidth = widthInPx - preBoundaryDrawWidth;

            // First draw region up until the boundary between bitmaps
            drawToCanvasFromSingleTile(canvas, sourceLeftInPx / maxTileWidthInPx, sourceLeftInPx % maxTileWidthInPx, preBoundaryDrawWidth, destinationLeftInPx, destinationTopInPx);

            // Then draw the rest
            drawToCanvasFromSingleTile(canvas, sourceLeftInPx / maxTileWidthInPx + 1, 2, postBoundaryDrawWidth - 2, destinationLeftInPx + preBoundaryDrawWidth + 2, destinationTopInPx);
        }
    }

    private void drawToCanvasFromSingleTile(Canvas canvas, int tileIndex, int sourceLeftInPx, int widthInPx, int destinationLeftInPx, int destinationTopInPx)
    {
        // An index past the last tile draws nothing.
        if (tileIndex < bitmaps.length)
        {
            Rect source = new Rect(sourceLeftInPx, 0, sourceLeftInPx + widthInPx, bitmapHeightInPx);
            // The destination matches the source size, so the copy is unscaled and always covers
            // the full tile height.
            Rect destination = new Rect(destinationLeftInPx, destinationTopInPx, destinationLeftInPx + widthInPx, bitmapHeightInPx + destinationTopInPx);

            Bitmap sourceBitmap = bitmaps[tileIndex];
            canvas.drawBitmap(sourceBitmap, source, destination, COPY_PAINT);
        }
    }
}
