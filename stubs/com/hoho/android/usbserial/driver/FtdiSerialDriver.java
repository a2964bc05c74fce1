// Stand-in for com.hoho.android.usbserial.driver.FtdiSerialDriver; UsbSerialDriver plays the device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Unlike the library driver, sends no FTDI vendor control requests.
 */
public class FtdiSerialDriver extends UsbSerialDriver {
	public FtdiSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}
}
