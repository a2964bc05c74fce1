/*
 * Holds the geometry and drawing state that the ECG graph subclasses read while they paint. Layout
 * attributes are read once in the constructor. Each surfaceChanged() turns them and the surface
 * size into pixels per millimetre and grid bounds. In the middle of that, it calls the subclass's
 * onViewRotation(), so rows can be laid out and widthInMM adjusted before the pixel width and
 * offset are derived. The zoom methods double or halve the scaling factors within fixed bounds.
 * The draw helpers pass the grid fields to GraphViewUtils or draw text directly, so they give
 * useful output only after surfaceChanged() has run.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.Waveform;

/**
 * Base {@code SurfaceView} of the ECG graph views: grid geometry in millimetres, scaling factors,
 * the waveforms shown and the paints and drawing routines the views share. Drawing happens in
 * onDraw() over the surface, so transparent areas show the black surface beneath.
 */
public abstract class AbstractGraphView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Zoom steps double or halve a factor. Starting from 1, the zoom methods give the horizontal
	 * factor only 1 or 2, and the vertical factor only 0.5, 1 or 2.
	 */
	private static final float MIN_HORIZONTAL_SCALING_FACTOR = 1.0f;
	private static final float MAX_HORIZONTAL_SCALING_FACTOR = 2.0f;
	private static final float MIN_VERTICAL_SCALING_FACTOR = 0.5f;
	private static final float MAX_VERTICAL_SCALING_FACTOR = 2.0f;

	/**
	 * Grid geometry. widthInMM is rounded by the subclasses in onViewRotation(), and
	 * fullSignalWidthInMM is the width left for the signal after the calibration pulse.
	 */
	protected float pixelsPerMM;
	protected int widthInMM, heightInMM, verticalMarginInMM, fullSignalWidthInMM;
	/**
	 * gridTopPixel centres the grid vertically, and gridXOffsetInPx stays 0 unless
	 * horizontallyCentered is set. All of these are 0 until the first surfaceChanged().
	 */
	protected int gridXOffsetInPx, gridTopPixel, gridBottomPixel, gridWidthInPx;

	/**
	 * 1 is 25 mm/s horizontally and 10 mm/mV vertically.
	 */
	protected float horizontalScalingFactor = 1.0f, verticalScalingFactor = 1.0f;

	/**
	 * setWaveforms stores these references as given, with no null check.
	 */
	protected Waveform primaryWaveform, secondaryWaveform, tertiaryWaveform;

	/**
	 * Below 1 means no heart rate is known.
	 */
	protected float heartRate;

	protected int primaryWaveformColor, secondaryWaveformColor;

	/**
	 * Colours are set once in the constructor, while most stroke widths and text sizes are reset
	 * on each surfaceChanged() from pixelsPerMM.
	 */
	protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			secondaryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			primaryWaveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			secondaryWaveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			tertiaryWaveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			missingDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			backgroundPaint = new Paint(),
			timeCursorPaint = new Paint(),
			warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			heartRatePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			qrsHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			scrollbarBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			scrollbarForegroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Used only by the grid, time marker, scaling marker and demo warning helpers below.
	 */
	private final Paint gridPrimaryPaint = new Paint(), gridSecondaryPaint = new Paint(),
			gridTertiaryPaint = new Paint(), timeMarkersPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			scalingMarkersPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			demoModeWarningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Sizes from the layout; 0 means "fit the surface".
	 */
	private int attributeWidthInMM, attributeHeightInMM, attributeVerticalMarginInMM;
	/**
	 * stretchHorizontally makes surfaceChanged() ignore the layout width, so the grid spans the
	 * surface width. horizontallyCentered centres a grid that is narrower than the surface.
	 */
	private boolean stretchHorizontally, horizontallyCentered;

	private boolean showDemoModeWarning;

	/**
	 * Registers itself as its holder's callback, so the surface methods below drive layout. Only
	 * colours and alignments are set here, because sizes need the surface dimensions.
	 */
	protected AbstractGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);

		Resources resources = context.getResources();
		// Kept local because these colours live on only in their paints, unlike the primary and
		// secondary colours, which are kept as fields.
		int tertiaryWaveformColor, qrsHighlightColor;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GraphView, 0, 0);
		// The finally recycles the TypedArray even if a lookup throws.
		try {
			attributeWidthInMM = a.getInt(R.styleable.GraphView_widthInMM, 0);
			attributeHeightInMM = a.getInt(R.styleable.GraphView_heightInMM, 0);
			attributeVerticalMarginInMM = a.getInt(R.styleable.GraphView_verticalMarginsInMM, 0);
			stretchHorizontally = a.getBoolean(R.styleable.GraphView_stretchHorizontally, false);
			horizontallyCentered = a.getBoolean(R.styleable.GraphView_horizontallyCentered, false);
			primaryWaveformColor = a.getColor(R.styleable.GraphView_primaryWaveformColor,
					resources.getColor(R.color.lead1_primary));
			secondaryWaveformColor = a.getColor(R.styleable.GraphView_secondaryWaveformColor,
					resources.getColor(R.color.lead1_secondary));
			tertiaryWaveformColor = a.getColor(R.styleable.GraphView_tertiaryWaveformColor,
					resources.getColor(R.color.lead_tertiary));
			qrsHighlightColor = a.getColor(R.styleable.GraphView_qrsHighlightColor,
					resources.getColor(R.color.qrs_highlight));
		} finally {
			a.recycle();
		}

		// labelPaint is also the paint the cached bitmaps are copied with, so it stays opaque.
		labelPaint.setColor(resources.getColor(R.color.grid_label));
		labelPaint.setTextAlign(Align.LEFT);
		secondaryLabelPaint.setColor(resources.getColor(R.color.grid_label_secondary));
		secondaryLabelPaint.setTextAlign(Align.LEFT);
		primaryWaveformPaint.setColor(primaryWaveformColor);
		secondaryWaveformPaint.setColor(secondaryWaveformColor);
		tertiaryWaveformPaint.setColor(tertiaryWaveformColor);
		qrsHighlightPaint.setColor(qrsHighlightColor);
		missingDataPaint.setColor(Color.DKGRAY);
		// Clears to transparent, so wiped areas of the caches let the grid beneath show through.
		backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		timeCursorPaint.setColor(resources.getColor(R.color.time_cursor));
		timeCursorPaint.setStyle(Style.FILL);
		warningPaint.setColor(resources.getColor(R.color.highlight_text));
		warningPaint.setTextAlign(Align.LEFT);
		// Callers pass the right edge of the text.
		heartRatePaint.setColor(resources.getColor(R.color.highlight_text));
		heartRatePaint.setTextAlign(Align.RIGHT);
		scrollbarBackgroundPaint.setColor(Color.DKGRAY);
		scrollbarForegroundPaint.setColor(Color.LTGRAY);
		gridPrimaryPaint.setColor(resources.getColor(R.color.grid_primary));
		gridSecondaryPaint.setColor(resources.getColor(R.color.grid_secondary));
		gridTertiaryPaint.setColor(resources.getColor(R.color.grid_tertiary));
		timeMarkersPaint.setColor(resources.getColor(R.color.scaling_labels));
		scalingMarkersPaint.setColor(resources.getColor(R.color.scaling_labels));
		demoModeWarningPaint.setColor(resources.getColor(R.color.demo_mode_warning));
		demoModeWarningPaint.setTextAlign(Align.CENTER);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A SurfaceView skips onDraw() by default. Clearing the flag once the surface exists lets
		// onDraw() run over it.
		setWillNotDraw(false);
	}

	/**
	 * Fits the millimetre grid to the surface, lets the subclass lay out its rows and round the
	 * width (onViewRotation), then places the grid and sizes the paints.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The width counts as fixed only when a layout width is given and stretching is off.
		boolean fixedWidth = attributeWidthInMM > 0 && !stretchHorizontally;
		float byHeight = attributeHeightInMM > 0 ? (float) height / attributeHeightInMM : 0;
		float byWidth = fixedWidth ? (float) width / attributeWidthInMM : 0;
		// Example: height 600 px with 60 mm gives 10 px/mm, and a fixed 200 mm on 1800 px gives 9.
		// The smaller value, 9, is taken so the grid fits both ways. If only one size is given,
		// the other value is 0, and max picks the given one.
		pixelsPerMM = byHeight > 0 && byWidth > 0 ? Math.min(byHeight, byWidth) : Math.max(byHeight, byWidth);
		if (pixelsPerMM <= 0) {
			// With neither size given, the screen's physical density is used instead. For example,
			// 254 dpi divided by 25.4 mm per inch gives 10 px/mm.
			pixelsPerMM = getResources().getDisplayMetrics().xdpi / 25.4f;
		}
		// Unset sizes fill the surface in whole, truncated millimetres. For example, 1000 px at 9
		// px/mm gives 111 mm.
		heightInMM = attributeHeightInMM > 0 ? attributeHeightInMM : (int) (height / pixelsPerMM);
		widthInMM = fixedWidth ? attributeWidthInMM : (int) (width / pixelsPerMM);
		verticalMarginInMM = attributeVerticalMarginInMM;
		// Example: a 600 px surface with a 60 mm grid at 9 px/mm gives a 540 px grid starting at
		// pixel 30.
		gridTopPixel = Math.max(0, (height - (int) (heightInMM * pixelsPerMM)) / 2);
		// The first 5 mm hold the calibration pulse, which is also why clearDrawArea starts 5 mm
		// in.
		fullSignalWidthInMM = widthInMM - 5;

		// Must run after the millimetre fields above and before the pixel fields below, because it
		// may change widthInMM, from which gridWidthInPx is derived.
		onViewRotation();

		gridWidthInPx = (int) (widthInMM * pixelsPerMM);
		gridBottomPixel = gridTopPixel + (int) (heightInMM * pixelsPerMM);
		// Centring uses the width as the subclass left it. Without centring, the grid starts at
		// the left edge.
		gridXOffsetInPx = horizontallyCentered ? Math.max(0, (width - gridWidthInPx) / 2) : 0;

		// Sizes follow the grid scale: a 6 mm label is 60 px at 10 px/mm. Math.max keeps thin
		// strokes at least 1 px wide on low densities.
		labelPaint.setTextSize(6 * pixelsPerMM);
		labelPaint.setStrokeWidth(Math.max(1, 0.2f * pixelsPerMM));
		secondaryLabelPaint.setTextSize(6 * pixelsPerMM);
		secondaryLabelPaint.setStrokeWidth(Math.max(1, 0.2f * pixelsPerMM));
		primaryWaveformPaint.setStrokeWidth(Math.max(1, 0.25f * pixelsPerMM));
		secondaryWaveformPaint.setStrokeWidth(Math.max(1, 0.3f * pixelsPerMM));
		tertiaryWaveformPaint.setStrokeWidth(Math.max(1, 0.25f * pixelsPerMM));
		missingDataPaint.setStrokeWidth(Math.max(1, 0.25f * pixelsPerMM));
		qrsHighlightPaint.setStrokeWidth(Math.max(1, 0.2f * pixelsPerMM));
		scrollbarBackgroundPaint.setStrokeWidth(0.5f * pixelsPerMM);
		scrollbarForegroundPaint.setStrokeWidth(0.5f * pixelsPerMM);
		gridPrimaryPaint.setStrokeWidth(Math.max(1, 0.12f * pixelsPerMM));
		gridSecondaryPaint.setStrokeWidth(Math.max(1, 0.08f * pixelsPerMM));
		gridTertiaryPaint.setStrokeWidth(Math.max(1, 0.05f * pixelsPerMM));
		warningPaint.setTextSize(4 * pixelsPerMM);
		timeMarkersPaint.setTextSize(4 * pixelsPerMM);
		scalingMarkersPaint.setTextSize(4 * pixelsPerMM);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Lays out the rows and rounds widthInMM once the surface size is known.
	 */
	protected abstract void onViewRotation();

	protected abstract void drawLabels(Canvas canvas, Waveform waveform);

	protected abstract void drawCalibrationSignals(Canvas canvas);

	public void setWaveforms(Waveform primaryWaveform, Waveform secondaryWaveform, Waveform tertiaryWaveform) {
		this.primaryWaveform = primaryWaveform;
		this.secondaryWaveform = secondaryWaveform;
		this.tertiaryWaveform = tertiaryWaveform;
	}

	protected void setHorizontalScalingFactor(float horizontalScalingFactor) {
		this.horizontalScalingFactor = horizontalScalingFactor;
	}

	protected void setVerticalScalingFactor(float verticalScalingFactor) {
		this.verticalScalingFactor = verticalScalingFactor;
	}

	/**
	 * The horizontal factor stays at 1 or more, because the time labels divide by it as an int.
	 */
	public void increaseHorizontalScalingFactor() {
		// Example: 1 becomes 2, and 2 stays 2 because of the maximum.
		setHorizontalScalingFactor(Math.min(MAX_HORIZONTAL_SCALING_FACTOR, horizontalScalingFactor * 2));
	}

	public void decreaseHorizontalScalingFactor() {
		// Example: 2 becomes 1, and 1 stays 1 because of the minimum.
		setHorizontalScalingFactor(Math.max(MIN_HORIZONTAL_SCALING_FACTOR, horizontalScalingFactor / 2));
	}

	public void increaseVerticalScalingFactor() {
		// Example: 1 becomes 2, 0.5 becomes 1, and 2 stays 2.
		setVerticalScalingFactor(Math.min(MAX_VERTICAL_SCALING_FACTOR, verticalScalingFactor * 2));
	}

	public void decreaseVerticalScalingFactor() {
		// Example: 2 becomes 1, 1 becomes 0.5, and 0.5 stays 0.5.
		setVerticalScalingFactor(Math.max(MIN_VERTICAL_SCALING_FACTOR, verticalScalingFactor / 2));
	}

	public float getVerticalScalingFactor() {
		return verticalScalingFactor;
	}

	public void setHeartRate(float heartRate) {
		this.heartRate = heartRate;
	}

	public void setShowDemoModeWarning(boolean showDemoModeWarning) {
		this.showDemoModeWarning = showDemoModeWarning;
	}

	public int getFullSignalWidthInMM() {
		return fullSignalWidthInMM;
	}

	protected void drawGrid(Canvas canvas) {
		GraphViewUtils.drawGrid(canvas, heightInMM, widthInMM, pixelsPerMM, gridTopPixel,
				gridBottomPixel, gridXOffsetInPx, gridWidthInPx, gridPrimaryPaint,
				gridSecondaryPaint, gridTertiaryPaint);
	}

	protected void drawTimeLabels(Canvas canvas) {
		// The cast truncates, so a factor of 1.5 would be passed as 1. The zoom methods here only
		// ever produce whole values.
		GraphViewUtils.drawTimeMarkers(canvas, heightInMM, widthInMM, pixelsPerMM, gridTopPixel,
				gridBottomPixel, gridXOffsetInPx, gridWidthInPx, (int) horizontalScalingFactor,
				timeMarkersPaint);
	}

	/**
	 * Writes the current mm/mV and mm/s at the bottom left of the grid.
	 */
	protected void drawScalingMarkers(Canvas canvas) {
		// Example: factors 2 and 1 give "20.0 mm/mV 25.0 mm/s". String.format uses the default
		// locale, so the decimal separator follows it.
		String scalingText = String.format("%.1f mm/mV %.1f mm/s",
				verticalScalingFactor * 10, horizontalScalingFactor * 25);
		// The text sits 1 mm in from the grid's left edge, with its baseline 1 mm above the grid
		// bottom.
		canvas.drawText(scalingText, gridXOffsetInPx + pixelsPerMM, gridBottomPixel - pixelsPerMM,
				scalingMarkersPaint);
	}

	protected void drawDemoDataModeWarning(Canvas canvas) {
		if (!showDemoModeWarning) {
			return;
		}
		// Both lines are centred on the grid. The one paint is resized per line (10 mm for the
		// title, 5 mm for the subtext 7 mm lower), so its size is set again on every call.
		float x = gridXOffsetInPx + gridWidthInPx / 2f;
		float y = (gridTopPixel + gridBottomPixel) / 2f;
		demoModeWarningPaint.setTextSize(10 * pixelsPerMM);
		canvas.drawText(getResources().getString(R.string.acquire_ecg_demo_mode_warning), x, y,
				demoModeWarningPaint);
		demoModeWarningPaint.setTextSize(5 * pixelsPerMM);
		canvas.drawText(getResources().getString(R.string.acquire_ecg_demo_mode_warning_subtext), x,
				y + 7 * pixelsPerMM, demoModeWarningPaint);
	}

	/**
	 * Wipes the columns of the given window range (wrapping past the window end), measured from
	 * where the traces start, 5 mm into the grid.
	 */
	protected void clearDrawArea(Canvas canvas, float pixelsPerDataPoint, int beginWindowedDataPoint,
			int endWindowedDataPoint, int windowSizeInDataPoints) {
		// Passes the trace origin (the grid offset plus 5 mm for the calibration pulse) and the
		// CLEAR paint, so wiped columns turn transparent and the grid cached beneath shows
		// through.
		GraphViewUtils.clearDrawArea(canvas, pixelsPerDataPoint,
				gridXOffsetInPx + (int) (5 * pixelsPerMM), gridBottomPixel, beginWindowedDataPoint,
				endWindowedDataPoint, windowSizeInDataPoints, backgroundPaint);
	}

	/**
	 * Wipes the bands above and below the grid, which clearDrawArea does not reach.
	 */
	protected void clearTopAndBottomMargins(Canvas canvas) {
		// Spans the full canvas width, so the area beside a centred grid is wiped too. The CLEAR
		// paint leaves these bands transparent.
		canvas.drawRect(0, 0, canvas.getWidth(), gridTopPixel, backgroundPaint);
		canvas.drawRect(0, gridBottomPixel, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
	}
}
