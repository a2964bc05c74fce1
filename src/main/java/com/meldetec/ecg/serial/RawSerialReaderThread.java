/*
 * Pumps raw bytes from a USB serial driver into a RawDataSink on its own high-priority thread. run
 * opens the driver, sets a 64-byte read buffer and the baud rate, then reads with a one-second
 * timeout until stopRunning clears the flag or the duration runs out. Once opened, the driver is
 * closed even if a read throws.
 */
package com.meldetec.ecg.serial;

import android.util.Log;

import com.meldetec.ecg.data.RawDataSink;
import com.meldetec.ecg.debugging.Debugger;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;

public class RawSerialReaderThread extends Thread {
  private static final int READ_BUFFER_SIZE_BYTES = 64;
  private static final int BAUD_RATE = 230400;

  private UsbSerialDriver driver;
  private RawDataSink rawDataSink;
  /**
   * Volatile so that a stopRunning call from another thread is seen by the loop on its next pass.
   */
  volatile boolean running;
  private Debugger debug;
  private int durationInMs;

  public RawSerialReaderThread(UsbSerialDriver driver, RawDataSink rawDataSink, int durationInMs,
      Debugger debug) {
    this.driver = driver;
    this.debug = debug;
    this.rawDataSink = rawDataSink;
    this.durationInMs = durationInMs;
    running = true;
  }

  public void stopRunning() {
    running = false;
  }

  @Override
  public void run() {
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    try {
      driver.open();
      try {
        driver.setReadBufferSize(READ_BUFFER_SIZE_BYTES);
        driver.setBaudRate(BAUD_RATE);

        // A negative durationInMs, such as the -1 that USBController passes, turns off the
        // deadline check below, so only stopRunning ends the loop. A value of 5000 stops after
        // about five seconds.
        long stopTime = System.currentTimeMillis() + durationInMs;

        byte[] rawBytesBuffer = new byte[READ_BUFFER_SIZE_BYTES];
        while (running) {
          int numBytesRead = driver.read(rawBytesBuffer, 1000);
          if (numBytesRead == 0) {
            // NoOp- we'll spin here until we get data to read from the
            // controller.
          } else {
            // The same array is refilled by the next read, so on each call only its first
            // numBytesRead bytes are new.
            rawDataSink.addRawBytes(rawBytesBuffer, numBytesRead);
          }

          // Checked after every read, so with no input the thread still ends within one read
          // timeout of the deadline.
          if (durationInMs >= 0 && System.currentTimeMillis() >= stopTime) {
            break;
          }
        }
      } finally {
        driver.close();
      }
    } catch (IOException e) {
      debug.printException(e);
      Log.e("Chow", "RawSerialReaderThread problem.", e);
    }
  }
}
