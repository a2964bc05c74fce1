/*
 * Provides the base class for the acquisition screen tests, which run under Robolectric on a
 * tablet-sized landscape configuration. A test first calls attachDevice if it needs a stream, then
 * open, which sets the controller and activity that menu, press and run all act on. After each
 * test, closeScreen tears that activity down. Database rows written in the background are read
 * through row, which polls. Stored waveform BLOBs are decoded channel-major by sample and max.
 * Private fields of fragments and views are reached with field, which walks up the class chain.
 */
package com.meldetec.ecg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.meldetec.ecg.data.DBBackedCompoundWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens the acquire screens on a generated device stream or the demo data, as the Home buttons do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public abstract class AcquireTestSupport {
	protected final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Both stay null until open() is called, so the helpers that use them need open() first.
	 */
	protected ActivityController<AcquireWaveActivity> controller;
	protected Activity activity;

	@After
	public void closeScreen() {
		if (controller != null) {
			// Runs only for tests that opened a screen, taking the activity through pause, stop
			// and destroy.
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Plugs in a device (vendor 0x2341) playing a stream from stubs/tools/make_device_stream.py in real time, with the
	 * samples of flatChannel (if not -1) held at mid-scale as from a detached electrode.
	 */
	protected void attachDevice(int channels, int flatChannel, boolean permitted) throws Exception {
		// The generated file is patched in place before it is attached, so the device reads the
		// altered stream.
		File out = AppRunner.makeDeviceStream("--channels", "" + channels);
		byte[] stream = Files.readAllBytes(out.toPath());
		// Packets are walked by their length byte at p + 2; a packet spans 2 + length bytes. When
		// flatChannel is -1 the loop never runs and the file is written back unchanged.
		for (int p = 0; flatChannel >= 0 && p < stream.length; p += 2 + (stream[p + 2] & 0xFF)) {
			// Byte p + 12 gives the channels per frame and byte p + 13 the frame count. Samples
			// are 2 bytes each, frame-major from p + 14. With 3 channels, frame 1 and channel 0,
			// the sample sits at p + 14 + 2 * 3 = p + 20.
			for (int frame = 0; frame < stream[p + 13]; frame++) {
				int at = p + 14 + 2 * (frame * stream[p + 12] + flatChannel);
				stream[at] = 2;
				stream[at + 1] = 0;
			}
			// Overwriting samples invalidates the packet's XOR checksum. It is recomputed over
			// bytes p + 2 up to p + length and stored in the packet's last byte, p + 1 + length.
			byte checksum = 0;
			for (int i = p + 2; i < p + 1 + (stream[p + 2] & 0xFF); i++) {
				checksum ^= stream[i];
			}
			stream[p + 1 + (stream[p + 2] & 0xFF)] = checksum;
		}
		Files.write(out.toPath(), stream);
		AppRunner.attachDevice(context, out.getPath(), 0x2341, permitted);
	}

	protected <T extends Fragment> T open(String hardware, int leads, int mode) {
		// The hardware preference is written before the activity is built, so the screen created
		// in setup() already sees it.
		PreferencesHelper.setStringPreference(context, "pref_key_ecg_hardware_selection", hardware);
		Intent intent = new Intent(context, AcquireWaveActivity.class)
				.putExtra(AcquireWaveActivity.KEY_NUM_LEADS_TO_DISPLAY, leads)
				.putExtra(AcquireWaveActivity.KEY_ACQUIRE_MODE, mode);
		controller = Robolectric.buildActivity(AcquireWaveActivity.class, intent).setup();
		activity = controller.get();
		idle();
		// Graph surfaces get their callbacks only after the first idle, once the views exist.
		AppRunner.showSurfaces(activity.getWindow().getDecorView());
		@SuppressWarnings("unchecked")
		T fragment = (T) activity.getFragmentManager().findFragmentById(R.id.container);
		return fragment;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/**
	 * Returns the most recently shown AlertDialog, which need not be the one a test first opened.
	 */
	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The click goes to whichever dialog is newest at the time of the call.
	 */
	protected void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Fills the open patient dialog with the names and the date picker's day, and accepts it. */
	protected void enterPatient(String firstName, String lastName) {
		// The patient dialog is kept here, because the birth-date click opens a newer dialog that
		// press() will then target.
		AlertDialog patient = dialog();
		((EditText) patient.findViewById(R.id.edit_snapshot_patient_first_name)).setText(firstName);
		((EditText) patient.findViewById(R.id.edit_snapshot_patient_last_name)).setText(lastName);
		patient.findViewById(R.id.edit_snapshot_birth_date).performClick();
		idle();
		// This press accepts the date picker; the following click accepts the patient dialog
		// through its kept reference.
		press(DialogInterface.BUTTON_POSITIVE);
		patient.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected long waveformID(Fragment fragment) throws Exception {
		// The recording's id comes from the fragment's private rawChannels waveform.
		return ((DBBackedCompoundWaveform) field(fragment, "rawChannels")).getWaveformID();
	}

	/** Start, Stop; returns the recording's waveform id. */
	protected long record(Fragment fragment) throws Exception {
		menu(R.id.menu_acquire_ecg_start);
		// 300 ms of real time lets the stream deliver samples before Stop.
		run(300);
		menu(R.id.menu_acquire_ecg_stop);
		return waveformID(fragment);
	}

	/** Records for the chosen patient, then chooses Alan Turing and records again: each recording keeps its patient. */
	protected void nextPatientLeavesTheFinishedRecordingAlone(Fragment fragment, String firstName) throws Exception {
		// Each waveform id is taken right after its own Stop, so the two recordings can be told
		// apart in the join.
		long first = record(fragment);
		menu(R.id.menu_acquire_ecg_patient);
		enterPatient("Alan", "Turing");
		long second = record(fragment);
		// The join checks the patient stored with each waveform, not whichever patient is current
		// now.
		String sql = "SELECT firstName FROM Patients JOIN ECGWaveforms USING (patientID) WHERE waveformID = ?";
		assertEquals(firstName, row(sql, first).getString(0));
		assertEquals("Alan", row(sql, second).getString(0));
	}

	protected void run(int ms) throws InterruptedException {
		AppRunner.settle(activity, ms);
	}

	/** The first row of the query, waiting up to 3 s for rows written in the background. */
	protected Cursor row(String sql, Object... args) throws InterruptedException {
		// SQLite binds only strings here, so each argument goes through String.valueOf; a long id
		// 42 becomes "42".
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		// Polls 30 times at 100 ms, about 3 s, and runs the main looper between tries so posted
		// writes can finish.
		for (int i = 0; i < 30; i++) {
			Cursor cursor = new MMDDatabase(context).getReadableDatabase().rawQuery(sql, strings);
			if (cursor.moveToFirst()) {
				// The open cursor, already on its first row, is handed to the caller.
				return cursor;
			}
			cursor.close();
			Thread.sleep(100);
			idle();
		}
		throw new AssertionError("no row for " + sql);
	}

	protected int count(String sql, Object... args) throws InterruptedException {
		// Wrapping the query as a subquery counts its rows whatever columns it selects.
		return row("SELECT COUNT(*) FROM (" + sql + ")", args).getInt(0);
	}

	/** Sample n of a channel in a stored fragment BLOB (float32 big-endian, channel-major). */
	protected static float sample(byte[] blob, int numChannels, int channel, int n) {
		// Channel-major layout: with 8 channels of 1250 samples (40000 bytes), channel 7, sample 0
		// is read at byte (7 * 1250 + 0) * 4 = 35000.
		return ByteBuffer.wrap(blob).getFloat((channel * (blob.length / 4 / numChannels) + n) * 4);
	}

	protected static float max(byte[] blob, int numChannels, int channel) {
		// Starting from -Float.MAX_VALUE means a channel that is all NaN returns that value.
		float max = -Float.MAX_VALUE;
		for (int n = 0; n < blob.length / 4 / numChannels; n++) {
			float value = sample(blob, numChannels, channel, n);
			max = value > max ? value : max; // NaN gaps are skipped
		}
		return max;
	}

	/**
	 * Math.max is used here rather than a comparison, so a NaN value in the waveform makes the
	 * result NaN. An empty channel returns -Float.MAX_VALUE.
	 */
	public static float max(Waveform waveform, int channel) {
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < waveform.getNumDataPoints(channel); i++) {
			max = Math.max(max, waveform.getValue(channel, i));
		}
		return max;
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) throws Exception {
		// The search starts at the runtime class and moves up, so a field declared in a subclass
		// wins over a superclass field with the same name.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}
}
