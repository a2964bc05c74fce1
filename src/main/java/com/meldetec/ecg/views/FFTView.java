/*
 * Draws a decibel spectrum of one waveform channel on a SurfaceView through its onDraw path.
 * surfaceChanged records the size and scales the text. onDraw draws the grid, takes the newest
 * 1024 samples of the selected channel, transforms them, and draws one vertical bar per bin for
 * the lower half of the spectrum, above an axis set 20 divisions up. It then prints the strongest
 * bin in three fixed bin ranges. setWaveform must come before setChannel, because a channel is
 * accepted only when a waveform is set and has that many channels.
 */
package com.meldetec.ecg.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.Waveform;
import com.meapsoft.FFT;

public class FFTView extends SurfaceView implements SurfaceHolder.Callback {

	private static final int NUM_Y_DIVISIONS = 100; // 0 db -> 100 db
	private static final int NUM_X_DIVISIONS = 50;
	private static final int DB_PER_SQUARE = 1;
	/**
	 * Evaluated left to right as 100 * 1 / 1 / 5 = 20 divisions, so the zero-dB axis sits a fifth
	 * of the way up and negative dB values have room below it.
	 */
	private static final int X_AXIS_OFFSET = NUM_Y_DIVISIONS * 1/DB_PER_SQUARE / 5;
	private static final int NUM_SAMPLES = 1024;
	
	private int height;
	private int width;
	private Waveform waveform;
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint axisGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint primaryGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint secondaryGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private FFT fft;
	private int channel;
	private String name;

	public FFTView(Context context, AttributeSet attrs) {

		super(context, attrs);
		getHolder().addCallback(this);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GraphView, 0, 0);

		try {
			// Reads the first attribute of the GraphView styleable as the caption drawn by
			// drawLabel. The TypedArray is recycled even if reading it throws.
			name = a.getString(0);
		} finally {
			a.recycle();
		}

		fftPaint.setColor(Color.BLUE);
		fftPaint.setStrokeWidth(2.0f);
		axisGridPaint.setColor(Color.WHITE);
		primaryGridPaint.setColor(Color.GRAY);
		secondaryGridPaint.setColor(context.getResources().getColor(R.color.grid_tertiary));
		labelPaint.setColor(Color.GREEN);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		namePaint.setColor(context.getResources().getColor(R.color.grid_label));
		namePaint.setTextAlign(Paint.Align.LEFT);
		fft = new FFT(NUM_SAMPLES);
		channel = 0;
	}

	public void setWaveform(Waveform waveform) {
		this.waveform = waveform;
	}

	public void setChannel(int channel) {
		if (channel >= 0 && waveform != null
				&& channel < waveform.getNumChannels()) {
			this.channel = channel;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach onDraw.
		setWillNotDraw(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int pWidth,
			int pHeight) {
		// Width and height stay zero until this runs, so earlier draws produce zero-sized output.
		width = pWidth;
		height = pHeight;
		labelPaint.setTextSize(pHeight / 20);
		namePaint.setTextSize(pHeight / 10);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void drawGrid(Canvas c) {

		for (int i = 0; i <= NUM_Y_DIVISIONS; i++) {
			// Integer math measured from the bottom: with height 401, i = 20 gives 401 -
			// 400*20/100 = 321. Row 20 is the white axis; rows 0, 40, 60, 80 and 100 satisfy the
			// modulo test and are gray; all other rows are tertiary.
			float y = height - ((height - 1) * i / NUM_Y_DIVISIONS);
			if (i == X_AXIS_OFFSET) {
				c.drawLine(0, y, width, y, axisGridPaint);
			} else if ((i - X_AXIS_OFFSET) % X_AXIS_OFFSET == 0) {
				c.drawLine(0, y, width, y, primaryGridPaint);
			} else {
				c.drawLine(0, y, width, y, secondaryGridPaint);
			}
		}
		for (int i = 0; i <= NUM_X_DIVISIONS; i++) {
			float x = ((width - 1) * i / NUM_X_DIVISIONS);
			// Every tenth of the 50 columns is a primary line, which gives five major column
			// bands.
			if (i % 10 == 0) {
				c.drawLine(x, 0, x, height, primaryGridPaint);
			} else {
				c.drawLine(x, 0, x, height, secondaryGridPaint);
			}
		}
	}
	
	private void drawLabel (Canvas c) {
		// Draw label
		if (name != null) {
			c.drawText(name,
					X_AXIS_OFFSET, 5 + namePaint.getTextSize(), namePaint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		drawGrid (canvas);

		// Is there data to draw?
		if (waveform == null || waveform.getNumChannels() == 0) {
			return;
		}

		// Is there enough data?
		int numDataPoints = waveform.getNumDataPoints(channel);
		// Fewer than 1024 points would index before the start of the data, so only the grid and
		// the caption are shown.
		if (numDataPoints < NUM_SAMPLES) {
			drawLabel(canvas);
			return;
		}

		double[] re = new double[NUM_SAMPLES];
		double[] im = new double[NUM_SAMPLES];
		for (int i = 0; i < NUM_SAMPLES; i++) {
			// Takes the newest window, indices numDataPoints - 1024 through numDataPoints - 1, as
			// purely real input.
			re[i] = waveform.getValue(channel, numDataPoints - NUM_SAMPLES + i);
			im[i] = 0;
		}

		// The transformed spectrum is read back from the same re and im arrays.
		fft.fft(re, im);

		double[] magnitude = new double[NUM_SAMPLES];
		double maximumMagnitude = 0;
		for (int i = 0; i < NUM_SAMPLES; i++) {
			// Amplitude in dB: a bin magnitude of 100 gives 20 * log10(100) = 40 dB.
			magnitude[i] = 20.0 *  Math.log10(Math.sqrt((re[i] * re[i]) + (im[i] * im[i])));
			if (i > 0 && magnitude[i] > maximumMagnitude) {
				maximumMagnitude = magnitude[i];
			}
		}
		
		// Only the first NUM_SAMPLES / 2 bins are drawn, so doubling the spacing spreads those 512
		// bars across the full width; a width of 1024 gives 2 px per bar.
		float barSpacing = ((float)width / NUM_SAMPLES) * 2.0f;
		// Same baseline as the axis grid row: with height 400 this is 400 - 80 = 320.
		float yBase = height - (height * X_AXIS_OFFSET / NUM_Y_DIVISIONS);

		for (int i = 0; i < (NUM_SAMPLES / 2); i++) {
			float pixelsPerDb = (float) height / NUM_Y_DIVISIONS;
			// With height 400 there are 4 px per dB, so a 40 dB bin rises 160 px above yBase, and
			// a negative dB value draws below the axis.
			float yHeight = (float) (magnitude[i] * pixelsPerDb);
			canvas.drawLine(i * barSpacing, yBase - yHeight, i * barSpacing, yBase, fftPaint);
		}
		
		// Bins are searched in the ranges 50-99, 100-199 and 200-299. The results are printed
		// right-aligned at width - 5 in three successive rows near the top.
		int maxBucket = getMaximumBucket (magnitude, 50, 100);
		String maxText = String.format("%3d: %2d db\n", maxBucket, (int)magnitude[maxBucket]);
		canvas.drawText(maxText, width - 5, height * 1 / 20 + 5, labelPaint);

		maxBucket = getMaximumBucket (magnitude, 100, 200);
		maxText = String.format("%3d: %2d db\n", maxBucket, (int)magnitude[maxBucket]);
		canvas.drawText(maxText, width - 5, height * 2 / 20 + 5, labelPaint);
		
		maxBucket = getMaximumBucket (magnitude, 200, 300);
		maxText = String.format("%3d: %2d db\n", maxBucket, (int)magnitude[maxBucket]);
		canvas.drawText(maxText, width - 5, height * 3 / 20 + 5, labelPaint);

		drawLabel (canvas);
	}
	
	/**
	 * Returns the index of the largest value in [startBucket, endBucket), keeping the earliest
	 * index on ties and returning startBucket when the range is empty.
	 */
	private int getMaximumBucket (double[] data, int startBucket, int endBucket) {
		int maximumBucket = startBucket;
		for (int i = startBucket; i < endBucket; i++) {
			if (data[i] > data[maximumBucket]) {
				maximumBucket = i;
			}
		}
		return maximumBucket;
	}
}
