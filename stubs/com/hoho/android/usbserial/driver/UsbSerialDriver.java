// Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (old abstract-class API) that plays the ECG device:
// read() hands over the bytes of the device stream file named by the system property "ecg.device.stream", in order,
// looping at its end, paced at "ecg.device.bytesPerSecond" (default: what the set baud rate carries, baud / 10).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class UsbSerialDriver {
	public static final String STREAM_PROPERTY = "ecg.device.stream";
	public static final String RATE_PROPERTY = "ecg.device.bytesPerSecond";

	private byte[] stream;
	private int position;
	private int readBufferSize = 64;
	private int baudRate = 9600;
	private long startNanos;
	private long delivered;

	public UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
	}

	public void open() throws IOException {
		String path = System.getProperty(STREAM_PROPERTY);
		if (path == null) {
			throw new IOException("No device stream: system property " + STREAM_PROPERTY + " is not set");
		}
		stream = Files.readAllBytes(new File(path).toPath());
		if (stream.length == 0) {
			throw new IOException("Device stream " + path + " is empty");
		}
		position = 0;
		delivered = 0;
		startNanos = System.nanoTime();
	}

	public final void setReadBufferSize(int size) {
		readBufferSize = size;
	}

	public int setBaudRate(int baudRate) throws IOException {
		this.baudRate = baudRate;
		return baudRate;
	}

	/** Returns the next bytes of the stream once they are due at the byte rate (a device streams on its own); 0 once closed. */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		if (stream == null) {
			return 0;
		}
		int count = Math.min(dest.length, readBufferSize);
		long bytesPerSecond = Long.getLong(RATE_PROPERTY, baudRate / 10);
		delivered += count;
		long waitNanos = startNanos + delivered * 1000000000L / bytesPerSecond - System.nanoTime();
		if (waitNanos > 0) {
			try {
				Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (int i = 0; i < count; i++) {
			dest[i] = stream[position];
			position = (position + 1) % stream.length;
		}
		return count;
	}

	public void close() throws IOException {
		stream = null;
	}
}
