/*
 * Tests device packet delivery over USB. Received bytes go to a
 * DevicePerformanceTestPacketDecoder, and its messages are shown in an on-screen text view through
 * a TextViewDebugger.
 */
package com.meldetec.ecg.debugging;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldetec.ecg.R;
import com.meldetec.ecg.serial.USBController;

public class DevicePerformanceTestActivity extends Activity {
	private Debugger debugger;
	private USBController usbController;
	private DevicePerformanceTestPacketDecoder decoder;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_device_performance_test);
        getActionBar().setIcon(R.drawable.actionbar_logo);
        
        TextView debugView = (TextView) findViewById(R.id.debug_textview);
        debugger = new TextViewDebugger(debugView);
        
        decoder = new DevicePerformanceTestPacketDecoder(debugger);
        // The USB controller is given the same debugger, so its messages appear in the same text
        // view as the decoder's.
        usbController = new USBController(getApplicationContext(), debugger, decoder, null);
        
        Button reconnectButton = (Button) findViewById(R.id.usb_connect_button);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				debugger.println("Hello");
				usbController.connectAndStartReaderThread(2000);
			}
		});
        
        Button button = (Button) findViewById(R.id.verify_button);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Order matters here: pending bytes must be split into packets first, because
				// verification only reads and empties the packet queue.
				decoder.processBytesIfAvailable();
				decoder.doPacketVerification();
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the USB connection and stops its reader thread when the activity is destroyed.
		usbController.disconnectAndStopReaderThread();
	}
}
