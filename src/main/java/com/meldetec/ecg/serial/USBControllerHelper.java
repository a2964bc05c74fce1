/*
 * Puts a prerecorded waveform source and live USB input behind one start/stop API, and runs the
 * thread that decodes and filters the incoming data. When the source also accepts raw bytes, a
 * USBController is created to feed it. A prerecorded source is started directly, and the listener
 * still gets the attempting and connected callbacks. getUsbSample starts both the input and the
 * decoder, then stops them once a WaveformUsabilityDetector reports that the requested sample
 * looks good.
 */
package com.meldetec.ecg.serial;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.meldetec.ecg.data.PrerecordedWaveformDataSource;
import com.meldetec.ecg.data.RawDataSink;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;
import com.meldetec.ecg.data.WaveformDecoderAndFilteringThread;
import com.meldetec.ecg.data.analysis.WaveformUsabilityDetector;
import com.meldetec.ecg.data.computedleads.LeadComputer;
import com.meldetec.ecg.data.dsp.DspFilter;
import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.debugging.NullDebugger;

public class USBControllerHelper {

  private Context context;
  private USBController usbController;
  private WaveformDataSource waveformDataSource;
  private USBController.ConnectionListener connectionListener;
  private Debugger debugger;
  private RawDataSink rawDataSink;
  private WaveformDecoderAndFilteringThread decoderThread;

  public USBControllerHelper(Context context, WaveformDataSource waveformDataSource,
      Debugger debugger, USBController.ConnectionListener connectionListener) {
    this.context = context;
    this.waveformDataSource = waveformDataSource;
    // A null debugger is replaced with a NullDebugger, so later debugger calls here and in
    // USBController need no null check.
    if (debugger == null) {
      this.debugger = new NullDebugger();
      Log.i("Meldetec", "Debugger: " + this.debugger);

    } else {
      this.debugger = debugger;
    }

    this.connectionListener = connectionListener;
    // Only a source that is also a RawDataSink gets a USBController. Otherwise usbController stays
    // null, and getUsbController returns null.
    if (waveformDataSource instanceof RawDataSink) {
      rawDataSink = (RawDataSink) waveformDataSource;
      usbController = new USBController(context, this.debugger, rawDataSink, connectionListener);
    } else {
      usbController = null;
    }
  }

  public USBController getUsbController() {
    return usbController;
  }

  public void startUsbContinuousRead() {
    Log.d("Meldetec", "USBControllerHelper.startUsbContinuousRead");
    if (waveformDataSource instanceof PrerecordedWaveformDataSource) {
      ((PrerecordedWaveformDataSource) waveformDataSource).start();
      // Pass on connecting events since the player is always "available".
      if (connectionListener != null) {
        connectionListener.onAttemptingToConnectToUSBDevice();
        connectionListener.onConnectedToUSBDevice();
      }
    } else {
      // -1 means the reader has no deadline and keeps reading until stopUsbContinousRead is
      // called.
      usbController.connectAndStartReaderThread(-1);
    }
  }

  public void stopUsbContinousRead() {
    Log.i("Meldetec", "USBControllerHelper.stopUsbContinousRead");
    if (waveformDataSource instanceof PrerecordedWaveformDataSource) {
      ((PrerecordedWaveformDataSource) waveformDataSource).stop();
    } else {
      // Skipped when no reader exists, so calling stop twice does nothing the second time.
      if (usbController.isConnected()) {
        usbController.disconnectAndStopReaderThread();
      }
    }
  }

  public void getUsbSample(int timeToReadInSamples, Waveform rawInputWaveform, 
      DspFilter primaryFilter, DspFilter secondaryFilter, LeadComputer leadComputer,
      int wakeUpIntervalMs,
      final WaveformUsabilityDetector.WaveformLooksGoodHandler stopHandler) {
    Log.i("Meldetec", "USBControllerHelper.getUsbSample");
    Toast.makeText(context, "Trying to obtain a " + timeToReadInSamples + " point sample.",
        Toast.LENGTH_SHORT).show();
    startUsbContinuousRead();
    startDecoderThread(rawInputWaveform, primaryFilter, secondaryFilter, leadComputer, wakeUpIntervalMs);
    
    WaveformUsabilityDetector waveformUsabilityDetector = new WaveformUsabilityDetector(context,
        rawInputWaveform);
    // Wraps the caller's handler so that reading and decoding stop before the caller is told the
    // waveform looks good.
    WaveformUsabilityDetector.WaveformLooksGoodHandler handler =
        new WaveformUsabilityDetector.WaveformLooksGoodHandler() {
         @Override
      public void onWaveformLooksGood() {
           stopUsbContinousRead();
           stopDecoderThread();
           stopHandler.onWaveformLooksGood();
         }
        };
    // This only registers the wrapped handler with the detector. getUsbSample then returns while
    // reading and decoding keep running on their own threads.
    waveformUsabilityDetector.notifyOnGoodNews(0, timeToReadInSamples,
    		handler,
        500);
  }

  public void startDecoderThread(final Waveform rawInputWaveform, DspFilter primaryFilter,
      DspFilter secondaryFilter, LeadComputer leadComputer, int wakeUpIntervalMs) {
    Log.i("Meldetec", "USBControllerHelper.startDecoderThread rawInputWaveform: " + 
        rawInputWaveform);
    decoderThread = new WaveformDecoderAndFilteringThread(waveformDataSource,
        rawInputWaveform, primaryFilter, secondaryFilter, leadComputer,
        1, debugger);
    decoderThread.setPriority(Thread.MAX_PRIORITY);
    decoderThread.start();
  }

  public void stopDecoderThread() {
    if (decoderThread != null) {
      // This only signals the thread to stop. Unlike the USB reader, it is not joined, and the
      // field still refers to the old thread.
      decoderThread.stopRunning();
    }
  }

}
