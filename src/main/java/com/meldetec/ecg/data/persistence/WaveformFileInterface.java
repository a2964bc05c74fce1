/*
 * Saves waveforms as binary files under the app's files directory, with one subdirectory per
 * patient name and one timestamp-named ".ecg" file per recording. Every value is a big-endian
 * 4-byte word, in this order: file size, header size, version, points per mm as float bits, time
 * offset, channel count, one sample count per channel, then all samples channel by channel, then
 * an XOR parity word over everything before it. The loader reads the same layout and checks counts
 * against the byte length. It skips the size, version and parity words. deleteAllFiles wipes every
 * patient directory once a dialog is confirmed.
 */
package com.meldetec.ecg.data.persistence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.Waveform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;

public class WaveformFileInterface {
	/**
	 * Written into each file's header; the loader reads it but does not act on it.
	 */
	private static final int CURRENT_FILE_VERSION = 10;
	
	/**
	 * mkdir creates only the last path element. The method returns true whether the directory was
	 * just created or already existed.
	 */
	public static boolean createDirectory(Context context, String directoryName) {
		File dir = new File(context.getFilesDir(), directoryName);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir.isDirectory();
	}
	
	public static String getFullDirectoryName(Context context, String directoryName) {
		File dir = new File(context.getFilesDir(), directoryName);
		return dir.getAbsolutePath();
	}

	/**
	 * The patient name is used as the directory name unchanged. The result is false if the
	 * directory cannot be made, if a file with the same timestamp name already exists, or if
	 * writing fails.
	 */
	public static boolean saveWaveform(Context context, String patientName, Waveform waveform, int numPointsToSave) {
		boolean saveSucceeded;
		if (!createDirectory(context, patientName)) {
			saveSucceeded = false;
		} else {
			File dir = new File(context.getFilesDir(), patientName);
			String filename = new Timestamp(new Date().getTime()).toString() + ".ecg";
			File file = new File(dir, filename);
			saveSucceeded = saveToFile(file, waveform, numPointsToSave);
		}
		return saveSucceeded;
	}

	private static boolean saveToFile(File file, Waveform waveform, int numPointsToSave) {
		boolean success = false;

		// An existing file is never overwritten; the method returns false instead.
		if(!file.exists()) {
			try {
				file.createNewFile();
				file.setWritable(true);

				try (OutputStream fileOutput = new FileOutputStream(file)) {
					writeWaveformToByteStream(waveform, fileOutput, numPointsToSave);

					fileOutput.flush();
				}
				
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				// A partial file would load as a damaged waveform.
				file.delete();
			}
		}

		return success;
	}
	
	/**
	 * Big-endian, most significant byte first. For example, 0x01020304 is written as 01 02 03 04,
	 * which readIntFromBytes reverses.
	 */
	private static final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte)(value >>> 24),
				(byte)(value >>> 16),
				(byte)(value >>> 8),
				(byte)value};
	}

	private static int writeIntToByteStreamWithParityUpdate(OutputStream output, 
			int value, int parity) throws IOException {
		byte[] valueBytes = intToByteArray(value);
		output.write(valueBytes);
		// The running parity is the XOR of every word written so far.
		return parity ^ value;		
	}

	private static int writeFloatToByteStreamWithParityUpdate(OutputStream output, 
			float value, int parity) throws IOException {
		// Raw bits keep the exact float pattern, and the loader restores it with intBitsToFloat.
		int valueAsInt = Float.floatToRawIntBits(value);
		return writeIntToByteStreamWithParityUpdate(output, valueAsInt, parity);		
	}

	private static void writeWaveformToByteStream(Waveform waveform, OutputStream fileOutput, 
			int numPointsToSave) throws IOException {
		int parity = 0;

		// Compute the full file size (+4 since it's about to have a parity word)
		int headerSize = (6 + waveform.getNumChannels()) * 4;
		int fileSize = headerSize + 4;
		for (int channel = 0; channel < waveform.getNumChannels(); channel++) {
			// Each channel is cut to its first numPointsToSave samples; shorter channels are saved
			// whole.
			fileSize += Math.min(waveform.getNumDataPoints(channel), numPointsToSave) * 4;
		}
		parity = writeIntToByteStreamWithParityUpdate(fileOutput, fileSize, parity);

		// Start writing objects to the waveform.
		parity = writeIntToByteStreamWithParityUpdate(
				fileOutput, headerSize, parity);
		parity = writeIntToByteStreamWithParityUpdate(
				fileOutput, CURRENT_FILE_VERSION, parity);
		parity = writeFloatToByteStreamWithParityUpdate(
				fileOutput, waveform.getPointsPerMM(), parity);
		parity = writeIntToByteStreamWithParityUpdate(
				fileOutput, waveform.getTimeOffset(), parity);
		parity = writeIntToByteStreamWithParityUpdate(
				fileOutput, waveform.getNumChannels(), parity);

		for (int channel = 0; channel < waveform.getNumChannels(); channel++) {
			parity = writeIntToByteStreamWithParityUpdate(
					fileOutput, Math.min(waveform.getNumDataPoints(channel), numPointsToSave), parity);
		}

		for (int channel = 0; channel < waveform.getNumChannels(); channel++) {
			int numSamples = Math.min(waveform.getNumDataPoints(channel), numPointsToSave);
			for (int i = 0; i < numSamples; i++) {
				parity = writeFloatToByteStreamWithParityUpdate(
						fileOutput, waveform.getValue(channel, i), parity);
			}
		}
		// Write the parity and we're done.
		writeIntToByteStreamWithParityUpdate(fileOutput, parity, parity);
	}

	private static float readFloatFromBytes(byte[] buffer, int offset) {
		int rawFloatBits = readIntFromBytes(buffer, offset);
		return Float.intBitsToFloat(rawFloatBits);
	}

	private static int readIntFromBytes(byte[] buffer, int offset){
		// Masking with 0xFF stops negative bytes from sign-extending into the upper bits.
		return ((buffer[offset] & 0xFF) << 24)
				| (((buffer[offset + 1] & 0xFF) << 16))
				| (((buffer[offset + 2] & 0xFF) << 8))
				| ((buffer[offset + 3] & 0xFF));
	}

	public static Waveform loadFromFile(File file) {
		InputStream inputStream;
		byte[] fileBytes;

		try {
			inputStream = new FileInputStream(file);

			// The buffer is sized from available() and filled with a single read.
			fileBytes = new byte[inputStream.available()];

			inputStream.read(fileBytes);
			inputStream.close();

		} catch (Exception e) {
			Log.e("Pellam", "Error loading ECG file.", e);
			return null;
		}
		
		// 24 bytes is the six fixed header words, which are read without further checks.
		if (fileBytes.length < 24) {
			Log.e("Pellam", "Error loading ECG file: header is incomplete.");
			return null;
		}

		int bytePosition = 0;
		// File size (unused)
		readIntFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		int dataOffset = readIntFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		// File version (unused)
		readIntFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		float pointsPerMM = readFloatFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		int timeOffset = readIntFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		int numChannels = readIntFromBytes(fileBytes, bytePosition);
		bytePosition += 4;
		
		// Long arithmetic keeps a huge channel count from overflowing and slipping past the bounds
		// check.
		if (numChannels < 0 || (long) bytePosition + (long) numChannels * 4L > fileBytes.length) {
			Log.e("Pellam", "Error loading ECG file: invalid channel count.");
			return null;
		}
		
		int[] numSamples = new int[numChannels];
		long totalSampleBytes = 0;
		for (int channel = 0; channel < numChannels; channel++) {
			numSamples[channel] = readIntFromBytes(fileBytes, bytePosition);
			bytePosition += 4;
			if (numSamples[channel] < 0) {
				Log.e("Pellam", "Error loading ECG file: invalid sample count.");
				return null;
			}
			totalSampleBytes += (long) numSamples[channel] * 4L;
		}

		// Samples are read from the stored header size, not from the end of the count table. So
		// the header-size word, together with the summed counts, must fit within the file.
		if (dataOffset < 0 || (long) dataOffset + totalSampleBytes > fileBytes.length) {
			Log.e("Pellam", "Error loading ECG file: sample data exceeds file size.");
			return null;
		}

		// The encoding type is not part of the file format, so the loaded waveform does not carry
		// one.
		Waveform waveform = new SimpleWaveform(numChannels);
		waveform.setTimeOffset(timeOffset);
		waveform.setPointsPerMM(pointsPerMM);
		
		int sampleBytePosition = dataOffset;
		for (int channel = 0; channel < numChannels; channel++) {
			for (int i = 0; i < numSamples[channel]; i++) {
				float sample = readFloatFromBytes(fileBytes, sampleBytePosition);
				waveform.addNewDataPoint(channel, sample);
				sampleBytePosition += 4;
			}
		}

		return waveform;
	}

	/**
	 * Only shows the dialog and returns. Deletion runs later in the positive-button callback, and
	 * only if that button is pressed.
	 */
	public static void deleteAllFiles(final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("Are you sure you want to delete all waveforms?");
		
		builder.setPositiveButton("Trash all of it!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				File root = context.getFilesDir();
				File[] patients = root.listFiles();
				
				// Every entry in the files directory is removed, loose files included. Patient
				// directories are emptied one level deep before the directory itself is deleted.
				for (File patient : patients) {
					if(patient.isDirectory()) {
						File[] waveforms = patient.listFiles();
						for (File waveform : waveforms) {
							waveform.delete();
						}
					}
					patient.delete();
				}
			}
		});
		
		builder.setNegativeButton("Abort!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.show();
		
	}
}
