// Stand-in for com.hoho.android.usbserial.driver.CdcAcmSerialDriver; UsbSerialDriver plays the device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Unlike the library driver, sends no CDC ACM control requests to the device.
 */
public class CdcAcmSerialDriver extends UsbSerialDriver {
	public CdcAcmSerialDriver(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}
}
