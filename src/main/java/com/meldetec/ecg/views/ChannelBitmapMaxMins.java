/*
 * Keeps, for each channel, the highest and lowest y drawn in each 8-pixel-wide strip of a bitmap.
 * It averages the strips behind a given x to find where the trace has recently been centred
 * vertically. addPixelDrawn records points as they are drawn, and getMostRecentVerticalCenter
 * reads them back, wrapping around the bitmap width.
 */
package com.meldetec.ecg.views;

public class ChannelBitmapMaxMins
{
    // Constants
    private static final int PIXELS_PER_BUCKET = 8;
    /**
     * Must equal log2 of PIXELS_PER_BUCKET so that x >>> 3 divides by 8.
     */
    private static final int PIXELS_PER_BUCKET_BIT_SHIFTS = 3;
    private static final float MM_TO_AVERAGE_FOR_VERTICAL_CENTER = 50f;

    // Data store
    private int[][] cachedChannelBitmapMaximums;
    private int[][] cachedChannelBitmapMinimums;

    // Cache variables
    final private int numBuckets;
    final private int numBucketsToAverageForVerticalCenter;
    final private int bitmapHeight;
    private int[] mostRecentBucketWrittenTo;

    public ChannelBitmapMaxMins(int numChannels, int bitmapWidth, int bitmapHeight, float pixelsPerMM)
    {
        // The extra bucket covers the partial strip at the right edge: width 1000 gives 126
        // buckets, enough for x up to 1007.
        this.numBuckets = bitmapWidth / PIXELS_PER_BUCKET + 1;
        // About 50 mm of buckets: at 6 px/mm, 300 / 8 gives 37.
        this.numBucketsToAverageForVerticalCenter = (int)(MM_TO_AVERAGE_FOR_VERTICAL_CENTER * pixelsPerMM) / PIXELS_PER_BUCKET;
        this.bitmapHeight = bitmapHeight;

        cachedChannelBitmapMaximums = new int[numChannels][];
        cachedChannelBitmapMinimums = new int[numChannels][];
        mostRecentBucketWrittenTo = new int[numChannels];

        for (int i = 0; i < numChannels; i++)
        {
            cachedChannelBitmapMaximums[i] = new int[numBuckets];
            cachedChannelBitmapMinimums[i] = new int[numBuckets];

            for (int j = 0; j < numBuckets; j++)
            {
                cachedChannelBitmapMaximums[i][j] = 0;
                // Max 0 and min bitmapHeight mark an empty bucket; its sum is bitmapHeight, so it
                // pulls the average toward mid-height.
                cachedChannelBitmapMinimums[i][j] = bitmapHeight;
            }
        }
    }

    public void addPixelDrawn(int channel, int x, int y)
    {
        // x must be non-negative and below numBuckets * 8; x = 21 lands in bucket 2.
        int bucket = x >>> PIXELS_PER_BUCKET_BIT_SHIFTS;

        // The first write into a new bucket clears values left from an earlier sweep. The check is
        // against the last bucket this channel wrote.
        if (bucket != mostRecentBucketWrittenTo[channel])
        {
            cachedChannelBitmapMaximums[channel][bucket] = 0;
            cachedChannelBitmapMinimums[channel][bucket] = bitmapHeight;
        }

        cachedChannelBitmapMaximums[channel][bucket] = Math.max(cachedChannelBitmapMaximums[channel][bucket], y);
        cachedChannelBitmapMinimums[channel][bucket] = Math.min(cachedChannelBitmapMinimums[channel][bucket], y);

        mostRecentBucketWrittenTo[channel] = bucket;
    }

    public int getMostRecentVerticalCenter(int channel, int xOffsetInPixels)
    {
        int runningMinimumsTotal = 0;
        int runningMaximumsTotal = 0;
        int xOffsetInBuckets = xOffsetInPixels >>> PIXELS_PER_BUCKET_BIT_SHIFTS;

        for (int i = 0; i < numBucketsToAverageForVerticalCenter; i++)
        {
            // Walks back from the bucket at xOffset and wraps past 0: from bucket 2 with 126
            // buckets it reads 2, 1, 0, 125 and onward.
            int bucketIndex = (xOffsetInBuckets - i + numBuckets) % numBuckets;
            runningMinimumsTotal += cachedChannelBitmapMinimums[channel][bucketIndex];
            runningMaximumsTotal += cachedChannelBitmapMaximums[channel][bucketIndex];
        }

        // Mean of the per-bucket midpoints, truncated by both integer divisions.
        return (runningMinimumsTotal + runningMaximumsTotal) / numBucketsToAverageForVerticalCenter / 2;
    }
}
