package com.meldetec.ecg.data;

/**
 * The RawDataSink interface is implemented by classes that want to accept
 * raw data (e.g., bytes) from physical input devices (e.g., a Bluetooth or
 * USB-C port).
 */
public interface RawDataSink {
    /**
     * addRawBytes writes the bytes in input to the RawDataSink.
     *
     * @param input the bytes to be written to the RawDataSink.
     * @param numBytes the number of bytes to write.
     *
     * @return true if the bytes were written successfully; false otherwise.
     */
    public boolean addRawBytes(byte[] input, int numBytes);
}
