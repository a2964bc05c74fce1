package com.meldetec.ecg.data.db.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.db.MMDDatabase;
import com.meldetec.ecg.data.db.WaveformDBHelper;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/** Runs stubs/server/sync_server.py for one test and points the app at it; as a rule, it stops when the test ends. */
public class SyncServer extends ExternalResource implements AutoCloseable {
	static final String TABLET_ID = "5eed1e55c0ffee";
	public final String url;
	/** The server's access log: one line per request, ending in the body's encoding (gzip or plain). */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final Process process;
	private final Context context;

	public SyncServer(Context context, String... options) {
		this.context = context;
		List<String> command = new ArrayList<>(List.of("python3", "stubs/server/sync_server.py", "--port", "0"));
		command.addAll(List.of(options));
		String first;
		try {
			process = new ProcessBuilder(command).start();
			first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		url = "http://" + first.substring(first.lastIndexOf(' ') + 1);
		final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		Thread drain = new Thread(() -> {
			try {
				for (String line; (line = err.readLine()) != null; ) {
					log.add(line);
				}
			} catch (Exception e) {
				// process ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		PreferencesHelper.setStringPreference(context, "pref_key_api_server_url", url);
		PreferencesHelper.setStringPreference(context, "pref_key_web_viewer_server_url", url + "/v/");
		PreferencesHelper.setStringPreference(context, "pref_key_tablet_id", TABLET_ID);
	}

	/** POSTs a call to the server with this tablet's credentials (as the app stored them). */
	public JSONObject post(String call, JSONObject body) throws Exception {
		body.put("tabletId", new BigInteger(TABLET_ID, 16).toString());
		body.put("authToken", PreferencesHelper.getStringPreference(context, "pref_key_auth_token", ""));
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + call).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				status < 400 ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8))) {
			return new JSONObject(in.readLine());
		}
	}

	/** Every row the server holds for a table, paging through generations as the app does. */
	public List<JSONObject> rows(String table) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		for (long start = 0; ; ) {
			JSONArray page = post("download", new JSONObject().put("tableName", table)
					.put("startGeneration", start).put("endGeneration", -1)).getJSONArray("rows");
			if (page.length() == 0) {
				return all;
			}
			for (int i = 0; i < page.length(); i++) {
				all.add(page.getJSONObject(i));
				start = page.getJSONObject(i).getLong("SYNC_GENERATION");
			}
		}
	}

	/** Saves a recording as acquisition does (waveform, one 3-channel 4 s fragment, snapshot, V position, patient); returns the snapshotID. */
	public static long saveRecording(Context context) {
		WaveformDBHelper helper = new WaveformDBHelper(new MMDDatabase(context), context);
		long waveformID = System.nanoTime();
		helper.createWaveformRecord(waveformID);
		SimpleWaveform waveform = new SimpleWaveform(3);
		waveform.setPointsPerMM(10);
		for (int k = 0; k < 1000; k++) {
			for (int c = 0; c < 3; c++) {
				waveform.addNewDataPoint(c, (float) Math.sin(k / 40.0 + c));
			}
		}
		helper.saveWaveformFragment(waveformID, 0, 0, waveform);
		long snapshotID = helper.saveWaveformSnapshot(waveformID, 1000, "V1");
		helper.saveWaveformVPositionSelection(waveformID, 1000, "V1");
		helper.updateSnapshotMetadata(snapshotID, waveformID, "Ada", "Lovelace", new java.util.Date(0), "note");
		return snapshotID;
	}

	public static SQLiteDatabase db(Context context) {
		return new MMDDatabase(context).getWritableDatabase();
	}

	/** The app's database, opened so that each cursor made on it is added to cursors. */
	public static SQLiteDatabase db(Context context, List<Cursor> cursors) {
		return SQLiteDatabase.openDatabase(db(context).getPath(), (db, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			cursors.add(cursor);
			return cursor;
		}, SQLiteDatabase.OPEN_READWRITE);
	}

	public static long count(Context context, String sql, String... args) {
		try (Cursor cursor = db(context).rawQuery(sql, args)) {
			cursor.moveToFirst();
			return cursor.getLong(0);
		}
	}

	/** Lets the app's threads run and the main looper deliver their results until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", false);
	}

	@Override
	protected void after() {
		close();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
