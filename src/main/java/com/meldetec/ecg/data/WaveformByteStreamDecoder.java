package com.meldetec.ecg.data;

import android.content.Context;
import android.util.Log;

import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.util.LinkedList;
import java.util.Queue;

/**
 * WaveformByteStreamDecoder is able to interpret a raw byte stream of
 * waveform packets and convert it into floats stored in the Waveform
 * format.
 */
public class WaveformByteStreamDecoder implements RawDataSink, WaveformDataSource {
    private byte[] rawByteStream;
    private int rawByteStreamLength;
    private Queue<byte[]> packetBuffer;
    private Debugger debugger;
    /**
     * Header layout: [0] packet size, [3] sequence number, [4..5] gain, [6..7] samples per mm,
     * [8..9] timestamp, [10] channel count, [11] frame count. Two-byte fields are big-endian.
     */
    private static final int PACKET_HEADER_SIZE = 12;
    /**
     * Two consecutive bytes of this value precede each packet, and the packet's size byte follows
     * them directly.
     */
    private static final byte PACKET_TERM_CHAR = (byte)0xAA;
    /**
     * Starting at 10000 bytes and doubling, growth stops at 640000. The next doubling would pass
     * this limit, and addRawBytes then rejects the whole chunk.
     */
    private static final int MAX_BUFFER_SIZE = 1000000;
    private static final int MAX_PACKET_SEQUENCE_NUMBER = 256;
    /**
     * Read once in the constructor, so later preference changes affect only new decoders. The
     * defaults are 5.0 and 1024.
     */
    private final float voltageRange;
    private final int stepsInRange;
    private int previousSequenceNumber;

    /**
     * Constructs a new WaveformByteStreamDecoder to write the waveform data into.
     *
     * @param context The application context.
     * @param debugger The Debugger object to print error messages to.
     */
    public WaveformByteStreamDecoder(Context context, Debugger debugger) {
        this.debugger = debugger;
        rawByteStream = new byte[10000];
        rawByteStreamLength = 0;
        packetBuffer = new LinkedList<>();
        voltageRange = PreferencesHelper.getFloatPreference(context, "pref_key_voltage_range", 5.0f);
        stepsInRange = PreferencesHelper.getIntPreference(context, "pref_key_adc_steps", 1024);
        previousSequenceNumber = -1;
    }

    /**
     * addRawBytes writes the bytes in input to the RawDataSink.
     *
     * @param input    the bytes to be written to the RawDataSink.
     * @param numBytes the number of bytes to write.
     * @return true if the bytes were written successfully; false otherwise.
     */
    public boolean addRawBytes(byte[] input, int numBytes) {
        boolean success = false;
        synchronized (this) {
            if (numBytes > rawByteStream.length - rawByteStreamLength) {
                // expand buffer capacity first if it is too small to store new data
                if (rawByteStream.length * 2 > MAX_BUFFER_SIZE) {
                    return success;
                }
                byte[] newRawByteStream = new byte[rawByteStream.length * 2];
                System.arraycopy(rawByteStream, 0, newRawByteStream, 0, rawByteStreamLength);
                rawByteStream = newRawByteStream;
            }
            System.arraycopy(input, 0, rawByteStream, rawByteStreamLength, numBytes);
            rawByteStreamLength += numBytes;
        }
        debugger.println("Total bytes in buffer: " + rawByteStreamLength);
        success = true;
        return success;
    }

    /**
     * processBytesIfAvailable allows WaveformDataSources to convert raw bytes
     * into packets.
     */
    public void processBytesIfAvailable() {
        int numPacketsProcessed = 0;
        while (tryToProcessOnePacket()) ++numPacketsProcessed;
        if (numPacketsProcessed > 0) {
            debugger.println(numPacketsProcessed + " packets processed.  " +
                    "Total available in buffer: " + packetBuffer.size());
        }
    }


    /**
     * hasWaveformData returns true if the WaveformDataSource has data that
     * has been successfully decoded into a Waveform object.
     * This method is used for control flow/signalling purposes.
     *
     * @return true if the WaveformDataSource has data; false otherwise.
     */
    public boolean hasWaveformData() {
        synchronized (packetBuffer) {
            return !packetBuffer.isEmpty();
        }
    }

    private int getMissingNumberOfPackets(int sequenceNumber) {
        // Counts the gap modulo 256. Example: previous 254 and current 2 give (2 + 256 - 254 - 1)
        // % 256 = 3 lost (255, 0, 1). A repeated number gives 255.
        int missingSequenceNumbers = sequenceNumber + MAX_PACKET_SEQUENCE_NUMBER - previousSequenceNumber - 1;
        missingSequenceNumbers %= MAX_PACKET_SEQUENCE_NUMBER;
        if (previousSequenceNumber < 0) {
            // Do not worry about the first packet
            missingSequenceNumbers = 0;
        }
        previousSequenceNumber = sequenceNumber;
        return missingSequenceNumbers;
    }

    /**
     * getWaveformData retrieves a new Waveform store its data in the Waveform
     * object provided in the output parameter.
     *
     * @param outputWaveform The Waveform object to write the data from the
     *                       decoded signal.
     */
    public void getWaveformData(Waveform outputWaveform) {
        byte[] packet;

        synchronized (packetBuffer) {
            if (packetBuffer.isEmpty()) {
                return;
            }

            // take the oldest decoded packet
            packet = packetBuffer.remove();
        }


        // A packet shorter than the header is dropped here without output or sequence tracking.
        if (packet.length >= PACKET_HEADER_SIZE) {
            int packetSize = packet[0] & 0xFF;
            int sequenceNumber = packet[3] & 0xFF;
            int amplificationFactor = getIntFromByteArray(packet, 4);
            int samplesPerMM = getIntFromByteArray(packet, 6);
            int timestamp = getIntFromByteArray(packet, 8);
            int numChannels = packet[10] & 0xFF;
            int numFrames = packet[11] & 0xFF;


            // For debugging purposes
            debugger.println("Packet output:");
            debugger.println("| Packet Size: " + packetSize);
            debugger.println("| Gain: " + amplificationFactor);
            debugger.println("| samplesPerMM: " + samplesPerMM);
            debugger.println("| timestamp: " + timestamp);
            debugger.println("| numChannels: " + numChannels);
            debugger.println("| numFrames: " + numFrames);
            debugger.println("| Sequence #: " + sequenceNumber);

            // Example: 2 channels and 3 frames need 12 + 1 + 2 * 2 * 3 = 25 bytes. The size is one
            // byte, so channels times frames is at most 121.
            if (packetSize != PACKET_HEADER_SIZE + 1 + 2 * numChannels * numFrames
                    || packet.length < packetSize) {
                // Discarded without updating previousSequenceNumber, so the next good packet
                // counts this one as lost.
                Log.e("ModernMD", "Wrong packet size!");
            } else {
                //
                // Keep track of how many data frames we are missing (due to
                // lost packets).
                //
                int usableChannels = Math.min(numChannels, outputWaveform.getNumChannels());
                int numPreviousPacketsLost = getMissingNumberOfPackets(sequenceNumber);
                if (numPreviousPacketsLost > 0) {
                    debugger.println("|   Missing packets: " + numPreviousPacketsLost);
                    // Lost packets are assumed to have this packet's frame count. Example: 3 lost
                    // packets of 10 frames add 30 NaN points per channel.
                    int numMissedDataPoints = numPreviousPacketsLost * numFrames;
                    for (int dataPoint = 0; dataPoint < numMissedDataPoints; ++dataPoint) {
                        for (int channel = 0; channel < usableChannels; ++channel) {
                            outputWaveform.addNewDataPoint(channel, Float.NaN);
                        }
                    }
                }
                // data processing
                // convert each data point to millimeters

                float voltageInMillivoltage = this.voltageRange * 10000;
                // With the defaults, 5.0 * 10000 / 1024 is about 48.83 per step before dividing by
                // the gain.
                float mScaledVoltagePerStep = voltageInMillivoltage / this.stepsInRange;

                // A gain of 0 is not rejected. Float division yields Infinity, so values become
                // plus or minus Infinity, or NaN at the midpoint.
                float conversionRate = mScaledVoltagePerStep / amplificationFactor;

                outputWaveform.setPointsPerMM(samplesPerMM);

                for (int frame = 0; frame < numFrames; frame++) {
                    for (int channel = 0; channel < usableChannels; channel++) {

                        // get data point
                        int rawValue = getIntFromByteArray(packet, PACKET_HEADER_SIZE + 2 * channel + frame * 2 * numChannels);

                        // The midpoint uses integer division, 1024 / 2 = 512, so raw 612 becomes
                        // 100 steps times conversionRate.
                        float valueInMM = (rawValue - stepsInRange / 2) * conversionRate;

                        // save real value
                        outputWaveform.addNewDataPoint(channel, valueInMM);
                    }
                }
            }
        }
    }

    private int getIntFromByteArray(byte[] array, int startIndex) {
        return ((array[startIndex] & 0xFF) << 8) | ((array[startIndex + 1] & 0xFF));
    }

    /**
     * Returns null and removes nothing if fewer bytes are buffered. Otherwise the remaining bytes
     * are shifted to the front.
     */
    private byte[] removeRawBytes(int numBytesToRemove) {
        byte[] requestedBytes = new byte[numBytesToRemove];
        synchronized (this) {
            if (numBytesToRemove > rawByteStreamLength) {
                requestedBytes = null;
            } else {
                System.arraycopy(rawByteStream, 0, requestedBytes, 0, numBytesToRemove);
                rawByteStreamLength -= numBytesToRemove;
                System.arraycopy(rawByteStream, numBytesToRemove, rawByteStream, 0, rawByteStreamLength);
            }
            return requestedBytes;
        }
    }
    private int findPacketHeader() {
        synchronized (this) {
            for (int i = 0; i < rawByteStreamLength - 1; i++) {
                if (rawByteStream[i] == PACKET_TERM_CHAR && rawByteStream[i + 1] == PACKET_TERM_CHAR) {
                    return i;
                }
            }
            return -1;
        }
    }
    /**
     * Returns the exclusive end index, or -1 if the size byte or the rest of the packet has not
     * arrived yet.
     */
    private int getPacketEndPosition(int packetStartPosition) {
        int packetEndPosition = -1;
        synchronized (this) {
            if (packetStartPosition < rawByteStreamLength) {
                int packetSize = rawByteStream[packetStartPosition] & 0xFF;
                if (packetStartPosition + packetSize <= rawByteStreamLength) {
                    // this is correct because of Java's exclusive indexing
                    packetEndPosition = packetStartPosition + packetSize;
                }
            }
        }
        return packetEndPosition;
    }

    private boolean tryToProcessOnePacket() {
        //
        // 1. Find the start-of-packet value in rawByteStream.
        //
        int packetHeaderStartIndex = findPacketHeader();

        boolean packetProcessed = false;
        if (packetHeaderStartIndex >= 0) {
            //
            // 2. Find the end of the packet.
            //
            int packetPayloadStartIndex = packetHeaderStartIndex + 2;
            int packetEndIndex = getPacketEndPosition(packetPayloadStartIndex);

            if (packetEndIndex >= 0) {
                //
                // 3. Write the packet to a temporary buffer packetBuffer.
                //
                byte[] removedBytes = removeRawBytes(packetEndIndex);
                if (removedBytes != null) {
                    // This local shadows the packetBuffer field, which is reached below as
                    // this.packetBuffer.
                    byte[] packetBuffer = new byte[packetEndIndex - packetPayloadStartIndex];
                    System.arraycopy(removedBytes, packetPayloadStartIndex, packetBuffer, 0, packetEndIndex - packetPayloadStartIndex);

                    //
                    // 4. Print the bytes that preceded the packet payload.
                    //
                    debugger.print("Trash: ");
                    debugPrintRawBytes(removedBytes, packetPayloadStartIndex);
                    debugger.print("\n");

                    //
                    // 4.5: Make sure the packet checksum is correct.  Discard
                    // if not.
                    //
                    boolean addToPackets = false;
                    if (packetChecksumIsCorrect(packetBuffer)) {
                        addToPackets = true;
                    } else {
                        debugger.println("Packet has the wrong checksum!");
                    }

                    //
                    // 5. Write the packet.
                    //
                    if (addToPackets) {
                        synchronized (this.packetBuffer) {
                            this.packetBuffer.add(packetBuffer);
                        }
                    }
                    // True even when the checksum fails: the bad bytes are already removed, so the
                    // caller goes on to the next packet.
                    packetProcessed = true;
                }
            }
        }
        return packetProcessed;
    }
    /**
     * The XOR of every byte, including the trailing checksum byte, must be 0. Example: bytes 0x19
     * and 0x03 need checksum 0x1A. An empty array passes.
     */
    private boolean packetChecksumIsCorrect(byte[] removedPacket) {
        byte result = 0;
        for (int i = 0; i < removedPacket.length; ++i) {
            result = (byte)(removedPacket[i] ^ result);
        }
        return result == 0;
    }
    private void debugPrintRawBytes(byte[] bytesToPrint, int numBytesToPrint) {
        if (numBytesToPrint > bytesToPrint.length) {
            debugger.println("WTF?");
        } else {
            for (int i = 0; i < numBytesToPrint; ++i) {
                debugger.print(String.format("[%02X] ", bytesToPrint[i]));
            }
        }
    }
}
