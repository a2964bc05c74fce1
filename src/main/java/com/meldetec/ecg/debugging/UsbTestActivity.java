package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.data.SimpleWaveform;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformByteStreamDecoder;
import com.meldetec.ecg.serial.USBController;

/**
 * This can be run for debugging USB communication and the byte stream
 * decoder.
 *
 */
public class UsbTestActivity extends Activity {
	/* object that controls all USB communication */
	private USBController usbController;
	
	/* object that is responsible for converting incoming bytes from the
	 * SerialPort to Waveform data */
	private WaveformByteStreamDecoder decoder;
	
	/* 
	 * Thread that consumes incoming bytes from the
	 * decoder and turns it into waveform data.
	 */
	private TestConsumerThread consumerThread;
	
	private Debugger debugger;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_usb_test);
		getActionBar().setIcon(R.drawable.actionbar_logo);
		
		/* create a debugger */
		TextView debugView = (TextView)findViewById(R.id.debug_textview);
		debugger = new TextViewDebugger(debugView);
		
		/* create a decoder */
		decoder = new WaveformByteStreamDecoder(this, debugger);
		
		/* create USB controller */
		usbController = new USBController(getApplicationContext(),
				debugger, decoder, null);
		
		/* create reconnect button */
		Button reconnectbutton = (Button)findViewById(R.id.usb_reconnect_button);
		reconnectbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every click reconnects, but startConsumerThread refuses a second consumer while
				// one exists.
				usbController.connectAndStartReaderThread(2000);
				startConsumerThread();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Stop all local threads functioning
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The reader is disconnected before the consumer is told to stop.
		usbController.disconnectAndStopReaderThread();
		
		if (consumerThread != null) {
			consumerThread.stopRunning();
			// Cleared so that this is the only place that allows a new consumer to be started.
			consumerThread = null;
		}
	}
	
	private void startConsumerThread() {
		// consumerThread is only cleared in onDestroy, so later reconnects keep using the first
		// consumer.
		if (consumerThread != null) {
			debugger.println("Can't start consumer thread.  It's already running.");
		} else {
			consumerThread = new TestConsumerThread(decoder, debugger);
			consumerThread.start();
		}
	}
		
	/*
	 * Thread that consumes incoming bytes from the decoder and turns them
	 * into waveform data.
	 */
	private class TestConsumerThread extends Thread {
		private WaveformByteStreamDecoder decoder;
		private Waveform waveform;
		private Debugger debug;
		/**
		 * Set in the constructor and cleared only by stopRunning; the loop ends at its next check.
		 */
		volatile boolean running;
		
		public TestConsumerThread(WaveformByteStreamDecoder waveformByteStreamDecoder, 
				Debugger debugger) {
			debug = debugger;
			decoder = waveformByteStreamDecoder;
			// One waveform object is the target for every packet this thread decodes.
			waveform = new SimpleWaveform(2);
			running = true;
		}
		
		/*
		 * This doesn't stop the thread immediately, only by cleanly
		 * having the while(running) loop fail.
		 */
		public void stopRunning() {
			/* stop things cleanly */
			running = false;
		}
		
		@Override
		public void run() {			
			/* loop, looking for new data and grabbing it if available */
			while (running) {
				try {
					/*
					 * Check for new data roughly 40 times a second.  This
					 * prevents a busy wait loop from making the CPU very
					 * hot!  After waking, start waiting for incoming data. 
					 */
					Thread.sleep(25);
				} catch (InterruptedException e) {
					// An interrupt ends the thread at once without processing pending bytes.
					debugger.printException(e);
					return;
				}
				
				decoder.processBytesIfAvailable();
				
				/* process all available samples */
				while (decoder.hasWaveformData()) {	
					decoder.getWaveformData(waveform);
					debugger.println("  --> Processed a packet into waveform data!");
				}
			}
		}
	}
}
