/*
 * Renders a fixed window of a multi-channel waveform as short per-channel columns in three rows
 * plus a full-width rhythm strip, and lets the user scroll that window, pinch-zoom and pan. At
 * normal scale each channel is pre-rendered into tiled CompoundWaveformBitmap strips, which are
 * composed into a view-sized snapshot that onDraw stretches by the zoom rectangle. Once zoomed
 * past 1.1 with no finger down, drawWithoutCache instead repaints everything on a virtual plane
 * scaled by zoomFactor and shifted by the zoom offsets. staticViewOffset and numViewableDataPoints
 * choose which data points appear, while zoomFactor and the two zoom offsets choose which part of
 * the view is magnified. onTouchEvent, the scale listener and the scaling-factor setters update
 * this shared state and invalidate; the strip cache and the minimap are dropped on such changes
 * and rebuilt lazily on a later draw.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import com.meldetec.ecg.R;
import com.meldetec.ecg.analytics.EventLogger;
import com.meldetec.ecg.analytics.MasterEventLogger;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.persistence.ExportHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Extends AbstractGraphView to provide a specific implementation of displaying
 * static waveforms (for example the previous 10 seconds of a waveform).
 */
public abstract class AbstractStaticGraphView extends AbstractGraphView implements ExportHelper.ExportableView {

	/**
	 * Supplies the row positions, column count, number of column-rendered channels and the rhythm
	 * strip channel. Every drawing path dereferences it, including the no-waveform branch of
	 * drawFromCache, so it must be set before the first draw; only onViewRotation checks it for
	 * null.
	 */
	protected AbstractMultiLeadFourRowGraphViewHelper graphViewHelper;

	/**
	 * Upper limit for the pinch zoom factor.
	 */
	private static final float MAX_ZOOM_FACTOR = 8.0f;

	/**
	 * Fraction of the canvas width and height that the minimap occupies. It is also the scaling
	 * factor used to paint the waveform and the zoom rectangle into it: 0.2 on a 1000x600 canvas
	 * gives a 200x120 minimap.
	 */
	private static final float MINIMAP_PROPORTION = 0.2f;
	/**
	 * Gap kept between the minimap and the right and bottom edges of the canvas.
	 */
	private static final int MINIMAP_MARGIN_IN_PX = 10;

	/**
	 * staticViewOffset is the index of the first data point shown, and it is shared by the cached
	 * and the full-resolution drawing paths. numViewableDataPoints is how many points fit across
	 * the signal width at the current horizontal scale.
	 */
	private int staticViewOffset, numViewableDataPoints;

	/**
	 * Sets the scaling measure for the "zoom labels" to the given proportion of
	 * the size of the view.
	 * 
	 * Labels for zoomed views should be smaller than labels at normal scale, so
	 * as the ECG is enlarged the labels remain readable but not obtrusive.
	 */
	private static final float ZOOMED_LABELS_PROPORTION = 0.02f;

	/**
	 * Above this zoom factor, and when the user is not in the middle of a
	 * zoom/pan gesture, the view is redrawn at full resolution instead of
	 * scaling the cached bitmap.
	 */
	private static final float ZOOM_MIN_THRESHOLD_TO_REDRAW_ZOOMED_IMAGE = 1.1f;

	/**
	 * Below this zoom factor the user can scroll the waveform, and the cached
	 * normal sized image is refreshed.
	 */
	private static final float ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING = 1.01f;

	/**
	 * Receives every touch event before onTouchEvent's own switch, so pinches update zoomFactor
	 * and the offsets through ZoomDetector.
	 */
	private ScaleGestureDetector zoomDetector;

	/**
	 * Top-left corner of the magnified region in unzoomed view pixels. The snapshot source
	 * rectangle, the virtual-plane origin (negated and multiplied by the zoom) and the minimap
	 * rectangle are all derived from these two values.
	 */
	private int zoomXOffsetInPx;
	private int zoomYOffsetInPx;

	/**
	 * Magnification of the view. Pinching keeps it between 1 and MAX_ZOOM_FACTOR, and
	 * surfaceChanged and resetZoom set it back to 1.
	 */
	private float zoomFactor;

	/**
	 * Position of the previous touch event, so that each ACTION_MOVE handles only the delta since
	 * the last event.
	 */
	private float lastTouchXPosition, lastTouchYPosition;

	/**
	 * Full surface height from surfaceChanged, used as the vertical bound when clamping the pan
	 * offset.
	 */
	private int gridHeightInPx;

	/**
	 * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL. While it is set, full redraws and minimap builds are
	 * deferred.
	 */
	private boolean inMiddleOfUserZoomPanAction;

	/**
	 * One tiled strip per channel, covering the whole recording at the current scales. A null
	 * value means the strips must be rebuilt, and drawFromCache does this lazily; both
	 * scaling-factor setters clear it.
	 */
	protected CompoundWaveformBitmap[] cachedStaticWaveformBitmaps;

	/**
	 * Cached bitmap, we sometimes want to redraw this
	 */
	private Bitmap normalSizedBitmap;

	/**
	 * Canvas drawing into normalSizedBitmap. It is replaced together with the bitmap in
	 * surfaceChanged.
	 */
	private Canvas normalSizedCanvas;

	/**
	 * Widest bitmap allowed, passed to each CompoundWaveformBitmap so long recordings are split
	 * into several tiles.
	 */
	private int maxBitmapWidthInPx;

	protected AbstractStaticGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once here, so every strip built later uses the same tile width limit.
		maxBitmapWidthInPx = GraphViewUtils.getMaximumBitmapWidthInPx(context);

		zoomDetector = new ScaleGestureDetector(context, new ZoomDetector());
		inMiddleOfUserZoomPanAction = false;

		eventLogger = new MasterEventLogger(context);
		eventPayload = new JSONObject();

		initializeZoomedPaints(context);
	}

	@Override
	protected void onViewRotation() {
		if (graphViewHelper != null) {
			graphViewHelper.updateXAxisVerticalPositions(heightInMM,
					verticalMarginInMM, gridTopPixel, pixelsPerMM);
		}
		// Keeps the 5 mm lead-in and, under integer division, rounds the rest down to whole 10 mm
		// blocks: 137 becomes 132 / 10 * 10 + 5 = 135, leaving 130 mm of signal.
		widthInMM = (widthInMM - 5) / 10 * 10 + 5;
		fullSignalWidthInMM = widthInMM - 5;
	}

	@Override
	protected void drawLabels(Canvas canvas, Waveform waveform) {
		// Draws at scale 1 with no vertical shift, because this path paints into the unzoomed
		// snapshot.
		graphViewHelper.drawLabels(canvas, waveform, gridXOffsetInPx, 0,
				fullSignalWidthInMM, pixelsPerMM, 1.0f, 5, labelPaint,
				secondaryLabelPaint);
	}

	/**
	 * Draws the heart rate.
	 * 
	 * @param canvas
	 * @param scalingFactor
	 */
	protected void drawHeartRate(Canvas canvas, float scalingFactor) {
		// A rate below 1, including the unset value 0, draws nothing.
		if (heartRate < 1) {
			// if we dont' have a heart rate, don't display anything
			return;
		}

		String heartRateString = String.format("Heart Rate %.0f BPM",
				heartRate);

		// Maps the unzoomed origin onto the zoomed virtual plane: with zoom offset 200 px and
		// scale 2, the plane starts at -400 px.
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		// The anchor sits 6 mm below the plane's top and 1 mm inside the grid's right edge, and
		// the text extends leftwards from there by its measured width.
		int nonFloatingBottom = (int) (virtualTopEdge + 6 * pixelsPerMM
				* scalingFactor);
		int nonFloatingRight = (int) (virtualLeftEdge + (gridXOffsetInPx
				+ gridWidthInPx - pixelsPerMM)
				* scalingFactor);

		heartRatePaint.setTextSize(5 * pixelsPerMM * zoomFactor);
		int nonFloatingLeft = nonFloatingRight
				- (int) heartRatePaint.measureText(heartRateString);

		// The anchored text is used only while some of it can be on screen horizontally and its
		// baseline is below the top. Otherwise it falls back to a fixed corner position, with text
		// sized at 2% of the canvas width (20 px on a 1000 px canvas), so the rate stays visible
		// when the user has panned away.
		if (nonFloatingLeft < canvas.getWidth() && nonFloatingBottom > 0) {
			GraphViewUtils.drawText(canvas, heartRateString,
					(int) (virtualTopEdge + 6 * pixelsPerMM * scalingFactor),
					(int) (virtualLeftEdge + (gridXOffsetInPx + gridWidthInPx - pixelsPerMM)
							* scalingFactor), heartRatePaint);
		} else {
			float textSize = ZOOMED_LABELS_PROPORTION
					* canvas.getWidth();
			heartRatePaint.setTextSize(textSize);
			GraphViewUtils.drawText(canvas, heartRateString,
					(int) textSize + 10, canvas.getWidth() - 10,
					heartRatePaint);
		}
	}

	protected void drawStaticWaveformsFromCache(Canvas canvas,
			CompoundWaveformBitmap[] prerenderedWaveforms, int absoluteXOffsetInPx) {
		int[] xAxisVerticalPositions = graphViewHelper
				.getXAxisVerticalPositions();

		// Splits the signal width evenly between the columns: 130 mm at 10 px/mm gives 1300 px,
		// which is 325 px per column when there are four columns.
		float numViewablePixels = fullSignalWidthInMM * pixelsPerMM;
		float columnWidthInPx = numViewablePixels
				/ graphViewHelper.getNumColumns();

		// Capped at the number of prerendered strips so the loop never indexes beyond the array
		// when the waveform has fewer channels than the layout.
		int numRenderableChannels = Math
				.min(graphViewHelper.getNumChannelsRenderedInColumns(),
						prerenderedWaveforms.length);
		for (int channel = 0; channel < numRenderableChannels; channel++) {
			// channel / 3 picks the column and channel % 3 the row. Channel 7 is therefore column
			// 2, row 1, copied from strip pixel offset + 650 when columns are 325 px wide. Each
			// column shows a different time slice of its own channel.
			int sourceLeft = (int) (absoluteXOffsetInPx + (channel / 3)
					* columnWidthInPx);
			// Strips are centred on their row's axis, so half the strip height is subtracted.
			int destinationTop = xAxisVerticalPositions[channel % 3]
					- prerenderedWaveforms[channel].getBitmapHeightInPx() / 2;
			// The destination skips the 5 mm lead-in that holds the calibration signal.
			int destinationLeft = gridXOffsetInPx
					+ (int) (5 * pixelsPerMM + (channel / 3)
							* columnWidthInPx);
			prerenderedWaveforms[channel].drawToCanvas(canvas,
					sourceLeft, (int) columnWidthInPx, destinationLeft,
					destinationTop);
		}

		// Draw rhythm strip
		prerenderedWaveforms[graphViewHelper.getRhythmStripChannel()]
				.drawToCanvas(
						canvas,
						absoluteXOffsetInPx,
						(int) numViewablePixels,
						gridXOffsetInPx + (int) (5 * pixelsPerMM),
						xAxisVerticalPositions[3]
								- prerenderedWaveforms[graphViewHelper
										.getRhythmStripChannel()]
										.getBitmapHeightInPx() / 2);
	}

	@Override
	protected void drawCalibrationSignals(Canvas canvas) {
		// Draws at scale 1 with no vertical shift, into the unzoomed snapshot.
		graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM,
				getVerticalScalingFactor(), 1.0f, gridXOffsetInPx, 0, 5,
				primaryWaveformPaint);
	}

	/**
	 * The list of places in the data to highlight as QRS complexes.
	 */
	protected List<Integer> qrsWavePositions;

	/**
	 * @param qrsPositions
	 *            the qrs positions to set
	 */
	public void setQRSPositions(List<Integer> qrsPositions) {
		this.qrsWavePositions = qrsPositions;
	}

	/** {@inheritDoc} */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.surfaceChanged(holder, format, width, height);

		// The whole surface height becomes the vertical pan bound used in onTouchEvent.
		gridHeightInPx = height;

		if (primaryWaveform != null && primaryWaveform.getNumChannels() > 0) {
			// numViewableDataPoints is recomputed first because the clamp below depends on it.
			updateNumViewableDataPoints();
			staticViewOffset = Math.min(staticViewOffset,
					primaryWaveform.getNumDataPoints(0) - numViewableDataPoints);
		}

		// A resize drops any zoom and the minimap, and reallocates the snapshot at the new surface
		// size, because drawFromCache copies it 1:1 onto the view.
		zoomFactor = 1.0f;
		// The zoom offsets are in old-surface pixels, so they are cleared along with the zoom.
		zoomXOffsetInPx = 0;
		zoomYOffsetInPx = 0;

		normalSizedBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		normalSizedCanvas = new Canvas(normalSizedBitmap);
		resetMinimap();
	}

	/** {@inheritDoc} */
	@Override
	public void setWaveforms(Waveform primaryWaveform,
			Waveform secondaryWaveform, Waveform tertiaryWaveform) {
		super.setWaveforms(primaryWaveform, secondaryWaveform, tertiaryWaveform);

		updateNumViewableDataPoints();
	}

	/**
	 * Window length in data points: 130 mm at 20 points/mm and factor 1 is 2600 points; at factor
	 * 2 the points are spaced twice as wide, so 1300 fit. It is left unchanged while there is no
	 * primary waveform.
	 */
	private void updateNumViewableDataPoints() {
		if (primaryWaveform != null) {
			numViewableDataPoints = (int) (fullSignalWidthInMM
					* primaryWaveform.getPointsPerMM() / horizontalScalingFactor);
		}
	}

	/**
	 * Paints for the full-resolution zoomed path and the minimap. They are separate from the
	 * superclass paints so that resizing strokes and text for zoom leaves the snapshot's
	 * appearance alone. initializeMinimap also changes some of them, so drawWithoutCache sets
	 * widths and text sizes again before each use.
	 */
	private final Paint zoomedPrimaryWaveformPaint = new Paint(
			Paint.ANTI_ALIAS_FLAG), zoomedSecondaryWaveformPaint = new Paint(
					Paint.ANTI_ALIAS_FLAG), zoomedActiveLabelPaint = new Paint(
							Paint.ANTI_ALIAS_FLAG), zoomedInactiveLabelPaint = new Paint(
									Paint.ANTI_ALIAS_FLAG),
			zoomedScalingMarkersPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			zoomedTimeMarkersPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			zoomedGridPrimaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			zoomedGridSecondayPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			zoomedGridTertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private void initializeZoomedPaints(Context context) {

		// Note that this does not change the appearance of the static version.
		zoomedPrimaryWaveformPaint.setColor(primaryWaveformColor);
		zoomedSecondaryWaveformPaint.setColor(secondaryWaveformColor);

		zoomedActiveLabelPaint.setColor(context.getResources().getColor(
				R.color.grid_label));
		zoomedActiveLabelPaint.setTextAlign(Align.LEFT);

		zoomedInactiveLabelPaint.setColor(context.getResources().getColor(
				R.color.grid_label_secondary));
		zoomedInactiveLabelPaint.setTextAlign(Align.LEFT);

		zoomedScalingMarkersPaint.setColor(context.getResources().getColor(
				R.color.scaling_labels));

		zoomedTimeMarkersPaint.setColor(context.getResources().getColor(
				R.color.scaling_labels));

		zoomedGridPrimaryPaint.setColor(context.getResources().getColor(
				R.color.zoomed_grid_primary));
		zoomedGridSecondayPaint.setColor(context.getResources().getColor(
				R.color.zoomed_grid_secondary));
		zoomedGridTertiaryPaint.setColor(context.getResources().getColor(
				R.color.zoomed_grid_tertiary));
	}

	private void drawQRSWavePositions(Canvas canvas, Waveform waveform,
			int xOffsetInDataPoints) {
		if (qrsWavePositions != null && waveform != null) {
			float pointsPerMM = waveform.getPointsPerMM()
					/ horizontalScalingFactor;

			for (int i : qrsWavePositions) {
				if (i < xOffsetInDataPoints || i > numViewableDataPoints
						+ xOffsetInDataPoints) {
					continue;
				}

				float x = gridXOffsetInPx + (i - staticViewOffset) * pixelsPerMM
						/ pointsPerMM;

				canvas.drawLine(x, gridBottomPixel, x, gridTopPixel,
						qrsHighlightPaint);
			}
		}
	}

	/**
	 * Draws the waveform directly onto the canvas at the given scale, without
	 * using the cached bitmaps.
	 * 
	 * @param canvas
	 * @param waveform
	 * @param scalingFactor
	 * @param zoomXOffsetInPx
	 * @param zoomYOffsetInPx
	 * @param waveformPaint
	 *            the paint to use for drawing the waveform
	 */
	private void drawStaticWaveformsWithoutCache(Canvas canvas,
			Waveform waveform, float scalingFactor, int zoomXOffsetInPx,
			int zoomYOffsetInPx, Paint waveformPaint) {

		// This path reads the waveform directly, so it needs no strip cache and can draw at any
		// scale, including the 0.2 used for the minimap.
		int[] xAxisVerticalPositions = graphViewHelper
				.getXAxisVerticalPositions();

		int numViewablePixels = (int) (fullSignalWidthInMM * pixelsPerMM);
		int columnWidthInPx = numViewablePixels
				/ graphViewHelper.getNumColumns();

		int numRenderableChannels = Math
				.min(graphViewHelper.getNumChannelsRenderedInColumns(),
						waveform.getNumChannels());

		// A local window length computed from this waveform's own points per mm, so a secondary
		// waveform at a different rate still fills the same width. It hides the field of the same
		// name.
		int numViewableDataPoints = (int) (fullSignalWidthInMM
				* waveform.getPointsPerMM() / horizontalScalingFactor);

		// Each column shows its own time slice: 2600 viewable points over four columns gives 650
		// points each, so the column 1 channels start at staticViewOffset + 650.
		int columnWidthInDataPoints = numViewableDataPoints
				/ graphViewHelper.getNumColumns();

		/**
		 * As we zoom-in within this view, we will want to brush offscreen
		 * areas, as if we were drawing on an infinite plane. We use offset
		 * variables to track our absolute location (position) on this "virtual
		 * plane".
		 */
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		for (int channel = 0; channel < numRenderableChannels; channel++) {
			int startIndex = staticViewOffset
					+ (channel / 3) * columnWidthInDataPoints;
			int stopIndex = startIndex + columnWidthInDataPoints;

			// Converts the column's data-point offset back into millimetres and then pixels: 650
			// points * 10 px/mm * factor 1 / 20 points/mm = 325 px. The 5 mm lead-in is added, and
			// the sum is scaled onto the virtual plane.
			int destinationLeft = virtualLeftEdge
					+ (int) ((gridXOffsetInPx
							+ 5
							* pixelsPerMM
							+ (float) (channel / 3)
							* columnWidthInDataPoints
							* pixelsPerMM
							* horizontalScalingFactor
							/ waveform.getPointsPerMM()) * scalingFactor);

			// A column is columnWidthInPx wide at any horizontal scale: fewer points, each wider.
			int destinationRight = (int) (destinationLeft + (columnWidthInPx
					* scalingFactor));
			// Skips channels whose column lies entirely off the canvas, so a heavily zoomed view
			// draws only the visible columns.
			if (destinationRight >= 0 && destinationLeft <= canvas.getWidth()) {

				int verticalPosition = virtualTopEdge
						+ (int) (xAxisVerticalPositions[channel % 3] * scalingFactor);

				GraphViewUtils.drawSingleChannelFragment(canvas, waveform,
						channel, startIndex, stopIndex, pixelsPerMM
								* scalingFactor, verticalPosition,
						destinationLeft, horizontalScalingFactor,
						verticalScalingFactor, waveformPaint, missingDataPaint);
			}
		}

		// The rhythm strip is drawn across the whole window without the visibility test used for
		// the columns.
		int destinationLeft = virtualLeftEdge
				+ (int) ((gridXOffsetInPx + 5 * pixelsPerMM) * scalingFactor);
		int verticalPosition = virtualTopEdge
				+ (int) (xAxisVerticalPositions[3] * scalingFactor);
		GraphViewUtils.drawSingleChannelFragment(canvas, waveform, graphViewHelper.getRhythmStripChannel(),
				staticViewOffset, staticViewOffset + numViewableDataPoints,
				pixelsPerMM * scalingFactor, verticalPosition, destinationLeft,
				horizontalScalingFactor, verticalScalingFactor, waveformPaint,
				missingDataPaint);
	}

	private void createStaticWaveformCache() {
		// Builds one strip per channel, each holding all of that channel's data points rather than
		// just the visible window, so scrolling only changes which part is copied.
		int numChannels = primaryWaveform.getNumChannels();
		cachedStaticWaveformBitmaps = new CompoundWaveformBitmap[numChannels];

		for (int channel = 0; channel < numChannels; channel++) {

			cachedStaticWaveformBitmaps[channel] = new CompoundWaveformBitmap(
					primaryWaveform.getNumDataPoints(channel),
					primaryWaveform.getPointsPerMM() / horizontalScalingFactor,
					pixelsPerMM, maxBitmapWidthInPx);

			// Each tile covers its own range of data points and is drawn starting at x 0,
			// vertically centred on half the strip height.
			for (int tileIndex = 0; tileIndex < cachedStaticWaveformBitmaps[channel]
					.numTiles(); tileIndex++) {
				Canvas cachedStaticWaveformCanvas = new Canvas(
						cachedStaticWaveformBitmaps[channel].getTile(tileIndex));
				// The secondary waveform is drawn first so the primary one is painted over it
				// where they overlap.
				if (secondaryWaveform != null) {
					GraphViewUtils.drawSingleChannelFragment(
							cachedStaticWaveformCanvas,
							secondaryWaveform,
							channel,
							cachedStaticWaveformBitmaps[channel]
									.getTileStartingDataPoint(tileIndex),
							cachedStaticWaveformBitmaps[channel]
									.getTileEndingDataPoint(tileIndex),
							pixelsPerMM,
							cachedStaticWaveformBitmaps[channel]
									.getBitmapHeightInPx() / 2, 0,
							horizontalScalingFactor, verticalScalingFactor,
							secondaryWaveformPaint, missingDataPaint);
				}
				GraphViewUtils
				.drawSingleChannelFragment(
						cachedStaticWaveformCanvas,
						primaryWaveform,
						channel,
						cachedStaticWaveformBitmaps[channel]
								.getTileStartingDataPoint(tileIndex),
						cachedStaticWaveformBitmaps[channel]
								.getTileEndingDataPoint(tileIndex),
						pixelsPerMM,
						cachedStaticWaveformBitmaps[channel]
								.getBitmapHeightInPx() / 2, 0,
								horizontalScalingFactor, verticalScalingFactor,
								primaryWaveformPaint, missingDataPaint);
			}
		}
	}

	/**
	 * Builds the strips at once instead of waiting for the first cached draw. It always replaces
	 * any existing cache.
	 */
	public void initializeStaticWaveformCache() {
		createStaticWaveformCache();
	}

	public boolean staticWaveformCacheIsEmpty() {
		return cachedStaticWaveformBitmaps == null;
	}

	/**
	 * Paints the unzoomed view in layers, each over the previous one: background, grid, time
	 * labels, waveforms, calibration, labels, scaling markers and heart rate.
	 */
	private void updateNormalSizedImageCache() {
		normalSizedCanvas.drawRect(0, 0, normalSizedCanvas.getWidth(),
				normalSizedCanvas.getHeight(), backgroundPaint);

		drawGrid(normalSizedCanvas);
		drawTimeLabels(normalSizedCanvas);

		// Ensure we don't go outside the sample space
		int waveformOffsetInPx = Math.max(
				(int) ((staticViewOffset * pixelsPerMM
						/ primaryWaveform.getPointsPerMM() * horizontalScalingFactor)),
				0);
		drawStaticWaveformsFromCache(normalSizedCanvas,
				cachedStaticWaveformBitmaps, waveformOffsetInPx);

		drawCalibrationSignals(normalSizedCanvas);

		drawLabels(normalSizedCanvas, primaryWaveform);

		drawScalingMarkers(normalSizedCanvas);

		drawHeartRate(normalSizedCanvas, 1);
	}

	private void drawFromCache(Canvas canvas) {

		// A zero points-per-mm value would divide by zero in the offset and window arithmetic, so
		// it is treated like a missing waveform and only the grid and labels are drawn.
		if (primaryWaveform == null || primaryWaveform.getPointsPerMM() == 0) {
			// if we don't have a waveform, still draw the grid
			drawGrid(canvas);
			drawLabels(canvas, primaryWaveform);
			return;
		} 
		if (cachedStaticWaveformBitmaps == null) {
			createStaticWaveformCache();
		}
		// The snapshot is repainted only near zoom 1, where scrolling is allowed. At higher zoom
		// the last snapshot is reused and stretched, so zooming does not repaint it.
		if (zoomFactor < ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING) {
			updateNormalSizedImageCache();
		}

		// Copies the magnified region onto the full view: on a 1000 px wide bitmap at zoom 2 with
		// x offset 200, source pixels 200 to 700 fill the whole width.
		Rect source = new Rect(zoomXOffsetInPx, zoomYOffsetInPx, zoomXOffsetInPx
				+ (int) (normalSizedBitmap.getWidth() / zoomFactor),
				zoomYOffsetInPx + (int) (normalSizedBitmap.getHeight() / zoomFactor));

		Rect destination = new Rect(0, 0, normalSizedBitmap.getWidth(),
				normalSizedBitmap.getHeight());
		canvas.drawBitmap(normalSizedBitmap, source, destination, labelPaint);
	}

	@Override
	public void drawForExport(Canvas onscreenCanvas, int ySpaceOffsetInPx) {
		// Renders into a view-sized offscreen bitmap so the colour filter can be applied to the
		// finished picture as a whole.
		Bitmap intermediateBitmap = Bitmap.createBitmap(this.getWidth(),
				this.getHeight(), Bitmap.Config.RGB_565);
		intermediateBitmap.eraseColor(Color.BLACK);

		Canvas canvas = new Canvas(intermediateBitmap);

		// Always uses the full-resolution path at the current zoom, whatever onDraw would choose.
		drawWithoutCache(canvas);
		if (zoomFactor >= ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING) {
			drawMinimap(canvas, zoomFactor, zoomXOffsetInPx, zoomYOffsetInPx);
		}

		Paint paint = new Paint();

		/**
		 * Invert colors (need to do in two steps): first invert, then convert
		 * to monochrome.
		 * 
		 */
		ColorMatrix intermediateMatrix = new ColorMatrix(new float[] { -1, 0,
				0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 1, 1, 1, 1, 0 });

		ColorMatrix monochromeMatrix = new ColorMatrix();
		monochromeMatrix.setSaturation(0);

		// setConcat multiplies the saturation matrix by the inversion matrix, so the inversion is
		// applied first and the result is then reduced to grey.
		intermediateMatrix.setConcat(monochromeMatrix, intermediateMatrix);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
				intermediateMatrix);
		paint.setColorFilter(filter);

		onscreenCanvas.drawBitmap(intermediateBitmap, 0, ySpaceOffsetInPx,
				paint);

	}

	private void drawScrollbar(Canvas canvas) {

		float nonFloatingY = gridBottomPixel - pixelsPerMM;
		float nonFloatingLeft = gridXOffsetInPx + pixelsPerMM;
		float nonFloatingRight = gridXOffsetInPx + pixelsPerMM
				* (widthInMM - 1);

		int totalDataPoints = primaryWaveform.getNumDataPoints(0);
		float scrollLeft = (nonFloatingRight - nonFloatingLeft)
				* staticViewOffset / totalDataPoints + nonFloatingLeft;
		float scrollRight = (nonFloatingRight - nonFloatingLeft)
				* (staticViewOffset + numViewableDataPoints) / totalDataPoints
				+ nonFloatingLeft;

		canvas.drawLine(nonFloatingLeft, nonFloatingY, nonFloatingRight,
				nonFloatingY, scrollbarBackgroundPaint);
		canvas.drawLine(scrollLeft, nonFloatingY, scrollRight, nonFloatingY,
				scrollbarForegroundPaint);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Full repaint only when clearly zoomed and no finger is down. During a gesture, or
		// between 1.01 and 1.1, the cheaper stretched snapshot keeps the pinch responsive.
		if (zoomFactor > ZOOM_MIN_THRESHOLD_TO_REDRAW_ZOOMED_IMAGE
				&& !inMiddleOfUserZoomPanAction) {
			drawWithoutCache(canvas);
		} else {

			drawFromCache(canvas);
		}

		// The minimap appears as soon as scrolling is disabled, which matches the threshold
		// onTouchEvent uses to switch from scrolling to panning.
		if (zoomFactor >= ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING) {
			drawMinimap(canvas, zoomFactor, zoomXOffsetInPx, zoomYOffsetInPx);
		}

	}

	/**
	 * Converts a millimetre drag into data points. For example, 5 mm at 20 points/mm and factor 1
	 * is 100 points, truncated into the int field. The lower clamp runs last, so the offset is
	 * never negative when the data is shorter than the view.
	 */
	public void changeStaticViewOffset(float incrementalOffsetInMM) {
		if (primaryWaveform != null && primaryWaveform.getNumChannels() != 0) {
			staticViewOffset += primaryWaveform.getPointsPerMM()
					* incrementalOffsetInMM / horizontalScalingFactor;
			staticViewOffset = Math
					.min(staticViewOffset, primaryWaveform.getNumDataPoints(0)
							- numViewableDataPoints);
			staticViewOffset = Math.max(staticViewOffset, 0);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first; the switch below then handles press, release
		// and drag for the same event.
		zoomDetector.onTouchEvent(event);

		float touchXPosition = event.getX();
		float touchYPosition = event.getY();

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

			// Setting this defers full redraws and minimap builds until the finger is lifted.
			inMiddleOfUserZoomPanAction = true;

			lastTouchXPosition = touchXPosition;
			lastTouchYPosition = touchYPosition;
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

			inMiddleOfUserZoomPanAction = false;
			// The finger is up (or the gesture was taken away), so inMiddleOfUserZoomPanAction is
			// now false. This invalidate lets onDraw replace the scaled snapshot with a full redraw.
			if (zoomFactor > ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING) {
				invalidate();
			}
			break;

			case MotionEvent.ACTION_MOVE:

			float xPositionChange = touchXPosition - lastTouchXPosition;

			// Near zoom 1 a horizontal drag scrolls the data. Dragging 50 px right at 10 px/mm is
			// -5 mm, so the offset moves back by 100 points at 20 points/mm.
			if (zoomFactor < ZOOM_MAX_THRESHOLD_TO_ALLOW_WAVEFORM_SCROLLING) {
				// we don't care about y positions, we only scroll left/right
				float valueChangeInMM = -xPositionChange / pixelsPerMM;

				changeStaticViewOffset(valueChangeInMM);

				// The minimap shows the old window after a scroll, so it is dropped and rebuilt on
				// a later draw.
				resetMinimap();

			} else {

				float yPositionChange = touchYPosition - lastTouchYPosition;

				// Screen deltas are divided by the zoom to get unzoomed pixels: a 100 px drag at
				// zoom 2 moves the offset by 50.
				zoomXOffsetInPx -= xPositionChange / zoomFactor;
				zoomYOffsetInPx -= yPositionChange / zoomFactor;

				// Keeps the magnified region inside the grid: at zoom 2 on an 800 px grid the x
				// offset stays between 0 and 400.
				zoomXOffsetInPx = Math
						.min(gridWidthInPx - (int) (gridWidthInPx / zoomFactor),
								Math.max(zoomXOffsetInPx, 0));
				zoomYOffsetInPx = Math.min(gridHeightInPx
						- (int) (gridHeightInPx / zoomFactor),
						Math.max(zoomYOffsetInPx, 0));
			}

			lastTouchXPosition = touchXPosition;
			lastTouchYPosition = touchYPosition;
			invalidate();
			break;
		}

		return true;
	}

	private void drawWithoutCache(Canvas canvas) {

		// Strokes grow with magnification but more slowly at high zoom. At 6 px/mm and zoom 2 the
		// product is 12, so the primary stroke is 3 px. At 2 or below, the widths set earlier, for
		// instance by the minimap, are kept.
		if (pixelsPerMM * zoomFactor > 4) {
			zoomedPrimaryWaveformPaint.setStrokeWidth(pixelsPerMM * zoomFactor
					* 0.25f);
			zoomedSecondaryWaveformPaint.setStrokeWidth(pixelsPerMM
					* zoomFactor * 0.3f);
		} else if (pixelsPerMM * zoomFactor > 2) {
			zoomedPrimaryWaveformPaint.setStrokeWidth(pixelsPerMM * zoomFactor
					* 0.5f);
			zoomedSecondaryWaveformPaint.setStrokeWidth(pixelsPerMM
					* zoomFactor * 0.6f);
		}

		zoomedActiveLabelPaint.setTextSize(pixelsPerMM * 6 * zoomFactor);
		zoomedInactiveLabelPaint.setTextSize(pixelsPerMM * 6 * zoomFactor);

		// The Math.max calls keep every line at least 1 px wide at low density.
		zoomedActiveLabelPaint.setStrokeWidth(Math.max(1, pixelsPerMM * 0.2f
				* zoomFactor));
		zoomedInactiveLabelPaint.setStrokeWidth(Math.max(1, pixelsPerMM * 0.2f
				* zoomFactor));

		zoomedGridPrimaryPaint.setStrokeWidth(Math.max(1, pixelsPerMM * 0.12f
				* zoomFactor));
		zoomedGridSecondayPaint.setStrokeWidth(Math.max(1, pixelsPerMM * 0.08f
				* zoomFactor));
		zoomedGridTertiaryPaint.setStrokeWidth(Math.max(1, pixelsPerMM * 0.05f
				* zoomFactor));

		drawZoomedGrid(canvas, zoomFactor);

		zoomedTimeMarkersPaint.setTextSize(pixelsPerMM * 4 * zoomFactor);
		drawZoomedTimeLabels(canvas, zoomFactor, zoomedTimeMarkersPaint);

		drawZoomedCalibrationSignals(canvas, zoomFactor,
				zoomedPrimaryWaveformPaint);

		// The secondary waveform is drawn before the primary one so the primary stays on top.
		if (secondaryWaveform != null) {
			drawStaticWaveformsWithoutCache(canvas, secondaryWaveform,
					zoomFactor, zoomXOffsetInPx, zoomYOffsetInPx,
					zoomedSecondaryWaveformPaint);
		}

		drawStaticWaveformsWithoutCache(canvas, primaryWaveform, zoomFactor,
				zoomXOffsetInPx, zoomYOffsetInPx, zoomedPrimaryWaveformPaint);

		drawZoomedLabels(canvas, primaryWaveform, zoomFactor, zoomXOffsetInPx,
				zoomYOffsetInPx, pixelsPerMM, zoomedActiveLabelPaint,
				zoomedInactiveLabelPaint);

		drawZoomedScalingMarkers(canvas, zoomFactor);

		drawHeartRate(canvas, zoomFactor);

	}

	private void drawZoomedGrid(Canvas canvas, float scalingFactor) {
		/**
		 * As we zoom-in within this view, we will want to brush offscreen
		 * areas, as if we were drawing on an infinite plane. We use offset
		 * variables to track our absolute location (position) on this "virtual
		 * plane".
		 */
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		// Passes the grid's top, bottom and left edges already scaled and shifted onto the virtual
		// plane, with the millimetre spacing multiplied by the zoom.
		GraphViewUtils.drawGrid(canvas, heightInMM, widthInMM, pixelsPerMM
				* scalingFactor, (int) (virtualTopEdge + gridTopPixel
				* scalingFactor),
				(int) (virtualTopEdge + gridBottomPixel * scalingFactor),
				(int) (virtualLeftEdge + gridXOffsetInPx * scalingFactor),
				(int) (gridWidthInPx * scalingFactor), zoomedGridPrimaryPaint,
				zoomedGridSecondayPaint, zoomedGridTertiaryPaint);
	}

	private void drawZoomedCalibrationSignals(Canvas canvas,
			float scalingFactor, Paint waveformPaint) {
		/**
		 * As we zoom-in within this view, we will want to brush offscreen
		 * areas, as if we were drawing on an infinite plane. We use offset
		 * variables to track our absolute location (position) on this "virtual
		 * plane".
		 */
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);

		// If the calibration signal is NOT onscreen, don't bother drawing it
		if (virtualLeftEdge + gridXOffsetInPx * scalingFactor + 5 * pixelsPerMM
				* scalingFactor < 0) {
			return;
		}

		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		graphViewHelper.drawCalibrationSignals(canvas, pixelsPerMM,
				getVerticalScalingFactor(), scalingFactor, (int) (virtualLeftEdge
				+ gridXOffsetInPx * scalingFactor), virtualTopEdge, 5,
				waveformPaint);
	}

	private void drawZoomedLabels(Canvas canvas, Waveform waveform,
			float scalingFactor, int zoomXOffsetInPx, int zoomYOffsetInPx,
			float pixelsPerMM, Paint activeLabelPaint, Paint inactiveLabelPaint) {
		/**
		 * As we zoom-in within this view, we will want to brush offscreen
		 * areas, as if we were drawing on an infinite plane. We use offset
		 * variables to track our absolute location (position) on this "virtual
		 * plane".
		 */
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		// Offsets and scale are parameters rather than fields so the minimap can call this with
		// scale 0.2 and zero offsets.
		graphViewHelper.drawLabels(canvas, waveform, (int) (virtualLeftEdge
				+ gridXOffsetInPx * scalingFactor), virtualTopEdge,
				fullSignalWidthInMM, pixelsPerMM, scalingFactor, 5,
				activeLabelPaint, inactiveLabelPaint);
	}

	private void drawZoomedTimeLabels(Canvas canvas, float scalingFactor,
			Paint labelPaint) {
		/**
		 * As we zoom-in within this view, we will want to brush offscreen
		 * areas, as if we were drawing on an infinite plane. We use offset
		 * variables to track our absolute location (position) on this "virtual
		 * plane".
		 */
		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		GraphViewUtils.drawTimeMarkers(canvas, heightInMM, widthInMM, pixelsPerMM
				* scalingFactor, (int) (virtualTopEdge + gridTopPixel
				* scalingFactor),
				(int) (virtualTopEdge + gridBottomPixel * scalingFactor),
				(int) (virtualLeftEdge + gridXOffsetInPx * scalingFactor),
				(int) (gridWidthInPx * scalingFactor),
				(int) horizontalScalingFactor, labelPaint);
	}

	private void drawZoomedScalingMarkers(Canvas canvas, float scalingFactor) {
		// Shows the scales as gain and paper speed: factors of 1 give "10.0 mm/mV 25.0 mm/s".
		String scalingText = String.format("%.1f mm/mV %.1f mm/s",
				verticalScalingFactor * 10, horizontalScalingFactor * 25);

		int virtualLeftEdge = (int) (-zoomXOffsetInPx * scalingFactor);
		int virtualTopEdge = (int) (-zoomYOffsetInPx * scalingFactor);

		// The text is anchored 1 mm inside the grid's bottom-left corner on the virtual plane.
		int nonFloatingLeft = (int) (virtualLeftEdge + (gridXOffsetInPx + pixelsPerMM)
				* scalingFactor);
		int nonFloatingBottom = (int) (virtualTopEdge + (gridBottomPixel - pixelsPerMM)
				* scalingFactor);

		zoomedScalingMarkersPaint.setTextSize(4 * pixelsPerMM * zoomFactor);
		int nonFloatingRight = nonFloatingLeft
				+ (int) zoomedScalingMarkersPaint.measureText(scalingText);

		// The anchored label is kept only while its right end is on screen and its baseline is not
		// below the canvas. Otherwise it is drawn 10 px from the bottom-left corner at 2% of the
		// canvas width.
		if (nonFloatingRight >= 0 && nonFloatingBottom <= canvas.getHeight()) {
			zoomedScalingMarkersPaint.setTextSize(4 * pixelsPerMM * zoomFactor);
			canvas.drawText(scalingText, nonFloatingLeft, nonFloatingBottom,
					zoomedScalingMarkersPaint);
		} else {
			zoomedScalingMarkersPaint.setTextSize(canvas.getWidth()
					* ZOOMED_LABELS_PROPORTION);
			canvas.drawText(scalingText, 10, canvas.getHeight() - 10,
					zoomedScalingMarkersPaint);
		}
	}

	/**
	 * Called from setHorizontalScalingFactor so a new time scale always starts unzoomed.
	 */
	private void resetZoom() {
		zoomFactor = 1.f;
		zoomXOffsetInPx = 0;
		zoomYOffsetInPx = 0;

		invalidate();
	}

	private void zoomToChannel(int channel) {
		if (primaryWaveform == null || graphViewHelper == null || channel < 0
				|| channel >= graphViewHelper.getNumChannelsRenderedInColumns()) {
			return;
		}

		int numViewablePixels = (int) (fullSignalWidthInMM * pixelsPerMM);
		int columnWidthInPx = numViewablePixels
				/ graphViewHelper.getNumColumns();

		zoomXOffsetInPx = gridXOffsetInPx + (channel / 3) * columnWidthInPx;

		int[] xAxisVerticalPositions = graphViewHelper
				.getXAxisVerticalPositions();

		zoomYOffsetInPx = xAxisVerticalPositions[channel % 3]
				- (int) (this.heightInMM / 8 * pixelsPerMM);

		zoomFactor = graphViewHelper.getNumColumns();

		invalidate();
	}

	private Bitmap minimapBitmap;
	private Canvas minimapCanvas;
	private Paint minimapActiveAreaPaint;

	/**
	 * Clearing the bitmap makes drawMinimap rebuild it on a later draw that happens outside a
	 * gesture.
	 */
	private void resetMinimap() {
		minimapBitmap = null;
		minimapCanvas = null;
	}

	private void initializeMinimap(Canvas canvas) {
		// Built once per reset, and only when there is a waveform to draw.
		if (primaryWaveform != null && minimapBitmap == null) {
			int fullWidthInPx = canvas.getWidth();
			int fullHeightInPx = canvas.getHeight();

			// The minimap is sized as a fraction of the canvas it is shown on, so export and
			// on-screen drawing each size it to their own canvas.
			minimapBitmap = Bitmap.createBitmap((int) (fullWidthInPx * MINIMAP_PROPORTION),
					(int) (fullHeightInPx * MINIMAP_PROPORTION),
							Bitmap.Config.ARGB_8888);

			minimapCanvas = new Canvas(minimapBitmap);

			Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			backgroundPaint.setColor(Color.WHITE);
			backgroundPaint.setStyle(Style.STROKE);
			backgroundPaint.setAlpha(255);

			// A white outline is drawn first, then a translucent dark grey fill over the same
			// rectangle.
			minimapCanvas.drawRect(0, 0, minimapBitmap.getWidth(),
					minimapBitmap.getHeight(), backgroundPaint);

			backgroundPaint.setStyle(Style.FILL);
			backgroundPaint.setColor(Color.DKGRAY);
			backgroundPaint.setAlpha(180);

			minimapCanvas.drawRect(0, 0, minimapBitmap.getWidth(),
					minimapBitmap.getHeight(), backgroundPaint);

			// These settings change shared paints that drawWithoutCache also uses. Text size and
			// stroke width are set again there, but fake bold stays on.
			zoomedActiveLabelPaint.setTextSize(20 * pixelsPerMM
					* MINIMAP_PROPORTION);
			zoomedActiveLabelPaint.setStrokeWidth(1);
			zoomedActiveLabelPaint.setFakeBoldText(true);

			zoomedPrimaryWaveformPaint.setStrokeWidth(1.5f);

			// Draws the whole unzoomed view at 0.2 scale with zero offsets, so the minimap always
			// shows the full layout regardless of the current zoom.
			drawStaticWaveformsWithoutCache(minimapCanvas, primaryWaveform,
					MINIMAP_PROPORTION, 0, 0, zoomedPrimaryWaveformPaint);
			drawZoomedLabels(minimapCanvas, primaryWaveform,
					MINIMAP_PROPORTION, 0, 0, pixelsPerMM,
					zoomedActiveLabelPaint, zoomedActiveLabelPaint);
		}
	}

	private void drawMinimap(Canvas canvas, float zoomFactor,
			int zoomXOffsetInPx, int zoomYOffsetInPx) {

		// Building is skipped during a gesture, so dragging never pays for rendering the minimap.
		if (minimapBitmap == null && !inMiddleOfUserZoomPanAction) {
			initializeMinimap(canvas);
		}

		int fullWidthInPx = canvas.getWidth();
		int fullHeightInPx = canvas.getHeight();

		if (minimapActiveAreaPaint == null) {
			minimapActiveAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			minimapActiveAreaPaint.setColor(Color.WHITE);
			minimapActiveAreaPaint.setAlpha(100);
		}

		// Until the minimap has been built, a translucent rectangle marks its place.
		if (minimapBitmap != null) {
			canvas.drawBitmap(minimapBitmap, (int) (fullWidthInPx * (1 - MINIMAP_PROPORTION))
					- MINIMAP_MARGIN_IN_PX, (int) (fullHeightInPx * (1 - MINIMAP_PROPORTION))
					- MINIMAP_MARGIN_IN_PX, labelPaint);
		} else {
			canvas.drawRect(
					(int) (fullWidthInPx * (1 - MINIMAP_PROPORTION)) - MINIMAP_MARGIN_IN_PX,
					(int) (fullHeightInPx * (1 - MINIMAP_PROPORTION)) - MINIMAP_MARGIN_IN_PX,
					fullWidthInPx - MINIMAP_MARGIN_IN_PX, fullHeightInPx
					- MINIMAP_MARGIN_IN_PX, minimapActiveAreaPaint);
		}

		// The magnified region is mapped into minimap space: on a 1000 px wide canvas at zoom 2
		// with x offset 200, the minimap starts at 790, so the rectangle spans 790 + 40 = 830 to
		// 790 + 700 * 0.2 = 930.
		Rect minimapActiveRect = new Rect(
				(int) (fullWidthInPx * (1 - MINIMAP_PROPORTION) - MINIMAP_MARGIN_IN_PX + zoomXOffsetInPx
						* MINIMAP_PROPORTION),
						(int) (fullHeightInPx * (1 - MINIMAP_PROPORTION) - MINIMAP_MARGIN_IN_PX + zoomYOffsetInPx
								* MINIMAP_PROPORTION),
								(int) (fullWidthInPx * (1 - MINIMAP_PROPORTION) - MINIMAP_MARGIN_IN_PX + (zoomXOffsetInPx + fullWidthInPx
										/ zoomFactor)
										* MINIMAP_PROPORTION),
										(int) (fullHeightInPx * (1 - MINIMAP_PROPORTION) - MINIMAP_MARGIN_IN_PX + (zoomYOffsetInPx + fullHeightInPx
												/ zoomFactor)
												* MINIMAP_PROPORTION));

		canvas.drawRect(minimapActiveRect, minimapActiveAreaPaint);

	}

	/** {@inheritDoc} */
	@Override
	protected void setHorizontalScalingFactor(float horizontalScalingFactor) {
		// Recomputes the window before clamping the offset, with the lower clamp last so the
		// offset is never negative here. The cache is dropped because its pixel spacing depends on
		// this factor, and so is the minimap.
		this.horizontalScalingFactor = horizontalScalingFactor;
		if (primaryWaveform != null && primaryWaveform.getNumChannels() > 0) {
			numViewableDataPoints = (int) (fullSignalWidthInMM
					* primaryWaveform.getPointsPerMM() / horizontalScalingFactor);
		}

		if (primaryWaveform != null && primaryWaveform.getNumChannels() > 0) {
			staticViewOffset = Math.min(staticViewOffset,
					primaryWaveform.getNumDataPoints(0) - numViewableDataPoints);
			staticViewOffset = Math.max(staticViewOffset, 0);
		}

		cachedStaticWaveformBitmaps = null;
		resetMinimap();

		// resetZoom also invalidates, so the new scale is drawn without further calls.
		resetZoom();
	}

	/** {@inheritDoc} */
	@Override
	protected void setVerticalScalingFactor(float verticalScalingFactor) {
		this.verticalScalingFactor = verticalScalingFactor;

		// The cached strips and the minimap were drawn at the old amplitude scale.
		cachedStaticWaveformBitmaps = null;
		resetMinimap();
	}

	/**
	 * Turns pinch gestures into zoomFactor and offset changes.
	 */
	private class ZoomDetector extends
	ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Logs the pinch using the event name and payload held in the public fields below.
			eventLogger.trackEvent(analyticsEventZoomPinch, eventPayload);
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newZoomFactor = zoomFactor * detector.getScaleFactor();

			// Pinching out below 1 snaps back to the unzoomed view with zero offsets.
			if (newZoomFactor < 1) {
				newZoomFactor = 1;

				zoomXOffsetInPx = 0;
				zoomYOffsetInPx = 0;
			} else {
				if (newZoomFactor > MAX_ZOOM_FACTOR) {
					newZoomFactor = MAX_ZOOM_FACTOR;
				}

				// Keeps the content under the pinch focus fixed on screen. With focus x 400 going
				// from zoom 1 to 2, the offset grows by 400 - 200 = 200, so content point 200 +
				// 400 / 2 = 400 remains under the fingers.
				zoomXOffsetInPx = zoomXOffsetInPx
						+ (int) (detector.getFocusX() / zoomFactor)
						- (int) (detector.getFocusX() / newZoomFactor);
				zoomYOffsetInPx = zoomYOffsetInPx
						+ (int) (detector.getFocusY() / zoomFactor)
						- (int) (detector.getFocusY() / newZoomFactor);
			}

			zoomFactor = newZoomFactor;

			invalidate();

			return true;
		}
	}

	/**
	 * Event name sent when a pinch starts.
	 */
	public String analyticsEventZoomPinch;
	private EventLogger eventLogger;
	/**
	 * Payload sent with each pinch event. The constructor creates it empty.
	 */
	public JSONObject eventPayload;
}
