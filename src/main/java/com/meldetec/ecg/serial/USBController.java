/*
 * Finds an attached USB serial device, gets Android's permission to use it, and starts a
 * RawSerialReaderThread that feeds the given RawDataSink, reporting progress to an optional
 * ConnectionListener. connectAndStartReaderThread stops any existing reader, scans the devices
 * through connectToSerial, and then either starts a reader or reports failure. When a device lacks
 * permission, a receiver is registered and the system prompt is shown. The user's answer later
 * calls back into connectAndStartReaderThread with no time limit. disconnectAndStopReaderThread
 * ends the reader and waits for it to close the device.
 */
package com.meldetec.ecg.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.meldetec.ecg.data.RawDataSink;
import com.meldetec.ecg.debugging.Debugger;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.HashMap;
import java.util.Iterator;

public class USBController {
  public interface ConnectionListener {
    void onAttemptingToConnectToUSBDevice();

    void onUserDeniedAccessToUSBDevice();

    void onFailedToConnectToUSBDevice();

    void onConnectedToUSBDevice();
  }

  /**
   * The permission PendingIntent and the receiver's filter both use this action, so the two must
   * match for the answer to arrive.
   */
  protected static final String ACTION_USB_PERMISSION = "com.meldetec.USB";

  /**
   * Set while a permission prompt is pending, so that a null driver is not reported as a
   * connection failure. The receiver clears it when the answer arrives.
   */
  protected boolean waitingForUserToGrantUSBPermission;

  private Context context;
  private Debugger debugger;
  private RawSerialReaderThread readerThread;
  private RawDataSink rawDataSink;
  private ConnectionListener connectionListener;
  /**
   * A single receiver instance, registered for each prompt and unregistered when its broadcast
   * arrives.
   */
  private BroadcastReceiver usbPermissionReceiver = new USBPermissionReceiver();

  public USBController(Context applicationContext, Debugger debugger,
      RawDataSink rawDataSink, ConnectionListener connectionListener) {
    this.context = applicationContext;
    this.debugger = debugger;
    this.rawDataSink = rawDataSink;
    this.connectionListener = connectionListener;
  }

  private void askPermissionToUseUSBDevice(UsbManager usbManager,
      UsbDevice usbDevice) {
    waitingForUserToGrantUSBPermission = true;
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
        ACTION_USB_PERMISSION), 0);
    context.registerReceiver(usbPermissionReceiver, new IntentFilter(
        ACTION_USB_PERMISSION));
    // The user's answer arrives later through the registered receiver, not as a return value.
    usbManager.requestPermission(usbDevice, pi);
  }

  private UsbSerialDriver connectToSerial() {
    // Get UsbManager from Android.
    // Find all available drivers from attached devices.
    UsbManager usbManager = (UsbManager) context
        .getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> usbDevicesList = usbManager.getDeviceList();
    Iterator<UsbDevice> usbDeviceIterator = usbDevicesList.values().iterator();

    UsbSerialDriver driver = null;
    // Each matching device that has permission replaces the previous driver, so when several are
    // granted the last one iterated is used. Each matching device without permission triggers its
    // own prompt.
    while (usbDeviceIterator.hasNext()) {
      UsbDevice usbDevice = usbDeviceIterator.next();

      debugger.println("    Device: "
          + String.format("%04X:%04X", usbDevice.getVendorId(),
              usbDevice.getProductId()));
      // CDC Protocol
      if (usbDevice.getVendorId() == 0x2341) {
        // Without permission no driver is created for this device. The scan goes on, and the
        // method may still return null.
        if (usbManager.hasPermission(usbDevice) == false) {
          debugger
              .println("      Don't have permission yet.  Asking Android OS...");
          askPermissionToUseUSBDevice(usbManager, usbDevice);
        } else {
          debugger
              .println("      Got permission.  Creating serial connection (CDC).");
          UsbDeviceConnection usbDeviceConnection = usbManager
              .openDevice(usbDevice);
          driver = new CdcAcmSerialDriver(usbDevice, usbDeviceConnection);
        }
      }
      // FTDI Protocol
      else if (usbDevice.getVendorId() == 0x0403) {
        if (usbManager.hasPermission(usbDevice) == false) {
          debugger
              .println("      Don't have permission yet.  Asking Android OS...");
          askPermissionToUseUSBDevice(usbManager, usbDevice);
        } else {
          debugger
              .println("      Got permission.  Creating serial connection (FTDI).");
          UsbDeviceConnection usbDeviceConnection = usbManager
              .openDevice(usbDevice);
          driver = new FtdiSerialDriver(usbDevice, usbDeviceConnection);
        }
      }
      // CDC Protocol
      else if (usbDevice.getVendorId() == 0x16c0) {
        if (usbManager.hasPermission(usbDevice) == false) {
          debugger
              .println("      Don't have permission yet.  Asking Android OS...");
          askPermissionToUseUSBDevice(usbManager, usbDevice);
        } else {
          debugger
              .println("      Got permission.  Creating serial connection (CDC).");
          UsbDeviceConnection usbDeviceConnection = usbManager
              .openDevice(usbDevice);
          driver = new CdcAcmSerialDriver(usbDevice, usbDeviceConnection);
        }
      }

    }

    return driver;
  }

  public boolean isConnected() {
    // True whenever a reader thread object exists, even if its run has already ended through an
    // IOException or its deadline. Only disconnectAndStopReaderThread sets it back to false.
    return (readerThread != null);
  }

  public void connectAndStartReaderThread(int durationInMs) {
    if (connectionListener != null) {
      connectionListener.onAttemptingToConnectToUSBDevice();
    }

    debugger.println("Starting connectAndStartReaderThread");

    // If a reader thread is already running, stop it and wait until it has closed the device.
    if (readerThread != null) {
      // We need to stop ourselves and create a new one because the durationInMs
      // could have changed.
      disconnectAndStopReaderThread();
    }
    UsbSerialDriver driver = connectToSerial();

    // A null driver means no device matched, or every match is still waiting for permission. In
    // the second case the listener hears nothing now, and the receiver reconnects once the user
    // answers.
    if (driver == null) {
      if (waitingForUserToGrantUSBPermission == false) {
        if (connectionListener != null) {
          connectionListener.onFailedToConnectToUSBDevice();
        }
      }
      debugger.println("Not connected to the device.  Ending now.");
      return;
    }

    readerThread = new RawSerialReaderThread(driver, rawDataSink, durationInMs,
        debugger);
    readerThread.setPriority(Thread.MAX_PRIORITY);
    readerThread.start();

    if (connectionListener != null) {
      // Reported as soon as the thread has started, before run has actually opened the driver.
      connectionListener.onConnectedToUSBDevice();
    }
  }

  public void disconnectAndStopReaderThread() {
    if (readerThread != null) {
      readerThread.stopRunning();
      try {
        // Joining lets the thread close the driver before a new connection reopens the device.
        // This can take up to the one-second read timeout.
        readerThread.join();
      } catch (InterruptedException e) {
        debugger.printException(e);
      }
      readerThread = null;
    }
  }

  private class USBPermissionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregistered first, so each registration handles exactly one broadcast.
      context.unregisterReceiver(this);
      if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
        waitingForUserToGrantUSBPermission = false;
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == false) {
          debugger.println("USB permission DENIED from Android OS!");
          if (connectionListener != null) {
            connectionListener.onUserDeniedAccessToUSBDevice();
          }
        } else {
          // -1 starts a reader with no deadline, which runs until it is stopped.
          connectAndStartReaderThread(-1);
        }
      }
    }

  }

}
