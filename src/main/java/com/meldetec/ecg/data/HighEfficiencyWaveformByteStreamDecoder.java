/*
 * Turns a raw serial byte stream into waveform samples in two stages. addRawBytes appends incoming
 * bytes to a growable buffer. processBytesIfAvailable repeatedly finds a 0xAA 0xAA marker, cuts
 * out the length-prefixed packet after it, checks its XOR checksum and copies good packets into a
 * 1000-slot ring. getWaveformData then takes one packet at a time from the ring, fills gaps from
 * skipped sequence numbers with NaN and converts each 16-bit sample to millimetres before adding
 * it to the destination Waveform. The byte buffer is guarded by this object's lock and the ring
 * indices by the ring array's lock.
 */
package com.meldetec.ecg.data;

import android.content.Context;
import android.util.Log;

import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.preferences.PreferencesHelper;

 public class HighEfficiencyWaveformByteStreamDecoder implements RawDataSink, WaveformDataSource
 {
    //-----------------------------------------------------------------------------------------
	// PRIVATE STRUCTS
	//-----------------------------------------------------------------------------------------
    private static final class RawPacket
    {
        /**
         * This is reused storage: only the first size bytes are valid, and data may be longer.
         */
        public byte[] data;
        public int size;

        public void copyFrom(RawPacket other)
        {
            this.size = other.size;
            // Grows to the source array's length, which is at least other.size, so later packets
            // of similar size reuse the same array.
            if(this.data == null || this.data.length < other.size)
            {
                this.data = new byte[other.data.length];
                Log.d("Meldetec", "RawPacket.copyFrom byte buffer re-allocation");
            }
            System.arraycopy(other.data, 0, this.data, 0, this.size);
        }

        public void increaseBufferIfNecessary(int requiredSize)
        {
            if (data == null || data.length < requiredSize)
            {
                data = new byte[requiredSize];
                Log.d("Meldetec", "RawPacket.increaseBufferIfNecessary byte buffer re-allocation");
            }
        }
    }


    //-----------------------------------------------------------------------------------------
	// CONSTANTS
	//-----------------------------------------------------------------------------------------
    private static final int NUM_PACKETS_TO_BUFFER = 1000;
    /**
     * This is the initial per-slot capacity; larger packets cause a logged reallocation in
     * copyFrom or increaseBufferIfNecessary.
     */
    private static final int DEFAULT_PACKET_SIZE = 64;
    /**
     * Sequence numbers are read as one unsigned byte, so they wrap from 255 to 0.
     */
    private static final int MAX_PACKET_SEQUENCE_NUMBER = 256;
    /**
     * Doubling from 128000 gives 256000 and then 512000; the next doubling, 1024000, exceeds this
     * limit, so the byte buffer never grows past 512000.
     */
    private static final int MAX_RAW_BUFFER_SIZE = 1000000;
    private static final int DEFAULT_RAW_BUFFER_SIZE = 128000;
    /**
     * The header holds the size in byte 0, two bytes not read here, the sequence number in byte 3,
     * then gain, samples per mm and samples per second (two bytes each), the channel count and the
     * frame count.
     */
    private static final int PACKET_HEADER_SIZE = 12; // bytes
    /**
     * Two consecutive bytes of this value mark where a packet begins; they are not copied into the
     * packet.
     */
    private static final byte PACKET_TERM_CHAR = (byte) 0xAA;

	//-----------------------------------------------------------------------------------------
	// MEMBER PROPERTIES
	//-----------------------------------------------------------------------------------------
    private final float voltageRange;
    private final int stepsInRange;

    private byte[] rawByteStream;

    // Number of populated bytes in rawByteStream
    private int rawByteStreamLength;

    // We buffer the decoded packets
    private RawPacket[] bufferOfPackets;
    /**
     * These are ring indices: equal means empty, so at most 999 packets can wait unread.
     */
    private int nextReadableBufferIndex;
    private int nextWriteableBufferIndex;

    /**
     * Stays at -1 until the first packet arrives, so the first packet never counts as following a
     * gap.
     */
    private int previousSequenceNumber;

    private RawPacket packetDecodingBuffer;

	//-----------------------------------------------------------------------------------------
	// INITIALISATION AND CLEANUP
	//-----------------------------------------------------------------------------------------
    public HighEfficiencyWaveformByteStreamDecoder(Context context, Debugger debugger)
    {
        rawByteStream = new byte[DEFAULT_RAW_BUFFER_SIZE];
        rawByteStreamLength = 0;

        bufferOfPackets = new RawPacket[NUM_PACKETS_TO_BUFFER];
        for(int i = 0; i < NUM_PACKETS_TO_BUFFER; ++i)
        {
            RawPacket packetAtI = new RawPacket();
            packetAtI.size = 0;
            packetAtI.data = new byte[DEFAULT_PACKET_SIZE];
            bufferOfPackets[i] = packetAtI;
        }
        nextWriteableBufferIndex = 0;
        nextReadableBufferIndex = 0;

        packetDecodingBuffer = new RawPacket();
        packetDecodingBuffer.size = 0;
        packetDecodingBuffer.data = new byte[DEFAULT_PACKET_SIZE];

        // Scaling comes from stored preferences, defaulting to 5 V and 1024 steps.
        voltageRange = PreferencesHelper.getFloatPreference(context, "pref_key_voltage_range", 5f);
        stepsInRange = PreferencesHelper.getIntPreference(context, "pref_key_adc_steps", 1024);

        previousSequenceNumber = -1;
    }

	//-----------------------------------------------------------------------------------------
	// LOW LEVEL PACKET HANDLING
	//-----------------------------------------------------------------------------------------
    private void copyPacketIntoPacketBuffer(RawPacket sourcePacket)
    {
        // The slot is filled before the write index moves under the ring lock, so the reader sees
        // the slot only after the copy is done.
        RawPacket packetToCopyInto = bufferOfPackets[nextWriteableBufferIndex];
        packetToCopyInto.copyFrom(sourcePacket);

        synchronized (bufferOfPackets) {
            nextWriteableBufferIndex = (nextWriteableBufferIndex + 1) %
                    bufferOfPackets.length;

            // Reaching the read index means the writer has lapped the reader; this is only logged
            // and writing continues.
            if(nextWriteableBufferIndex == nextReadableBufferIndex)
            {
                Log.e("Meldetec",
                    "HighEfficiencyWaveformByteStreamDecoder's packet buffer has wrapped " +
                            "around. We are not consuming packet data quickly enough."
                );
            }
        }
    }

	//-----------------------------------------------------------------------------------------
	// PACKET DECODING (ByteStream TO RawPacket)
	//-----------------------------------------------------------------------------------------
    // PUBLIC INTERFACE
    public boolean addRawBytes(byte buffer[], int numBytesToWrite)
    {
        synchronized (this)
        {
            // When the bytes don't fit, capacity doubles once. Once doubling would pass
            // MAX_RAW_BUFFER_SIZE, the method returns false without storing anything.
            if(numBytesToWrite > rawByteStream.length - rawByteStreamLength)
            {
                if(rawByteStream.length*2 > MAX_RAW_BUFFER_SIZE)
                {
                    return false;
                }

                byte[] newByteBuffer = new byte[rawByteStream.length * 2];

                // Only the populated prefix is copied into the larger buffer.
                System.arraycopy(rawByteStream, 0, newByteBuffer, 0, rawByteStreamLength);

                rawByteStream = newByteBuffer;
            }

            System.arraycopy(buffer, 0, rawByteStream, rawByteStreamLength, numBytesToWrite);

            rawByteStreamLength += numBytesToWrite;

            return true;
        }
    }

    /**
     * Loops until tryToProcessOnePacket finds no complete packet. Packets that fail the checksum
     * still count as found, so the loop moves past them.
     */
    public void processBytesIfAvailable()
    {
        while(tryToProcessOnePacket());
    }

    public boolean hasWaveformData()
    {
        synchronized (bufferOfPackets)
        {
            return nextWriteableBufferIndex != nextReadableBufferIndex;
        }
    }

    /**
     * Counts the sequence numbers skipped since the last packet, modulo 256. Previous 254 and new
     * 1 give (1+256-254-1)%256 = 2, for packets 255 and 0. A repeat of the previous number gives
     * 255.
     */
    private int getMissingNumberOfPackets(int newSequenceNumber)
    {
        int missingNumberOfPackets = (newSequenceNumber + MAX_PACKET_SEQUENCE_NUMBER -
                previousSequenceNumber - 1) % MAX_PACKET_SEQUENCE_NUMBER;

        if(previousSequenceNumber < 0)
        {
            missingNumberOfPackets = 0;
        }

        previousSequenceNumber = newSequenceNumber;

        return missingNumberOfPackets;
    }

    /**
     * 1) Takes the next packet from the packet buffer and decodes it into the destination.
     * 2) Advances the read index to the next packet in the packet buffer.
     *
     * Missing packets are filled with NaN values.
     */
    public void getWaveformData(Waveform dest)
    {
        RawPacket packet = null;

        synchronized (bufferOfPackets)
        {
            // With an empty ring, dest is left unchanged.
            if(nextReadableBufferIndex == nextWriteableBufferIndex)
            {
                return;
            }

            packet = bufferOfPackets[nextReadableBufferIndex];

            nextReadableBufferIndex = (nextReadableBufferIndex + 1) % bufferOfPackets.length;
        }

        // A packet too short for a header is taken off the ring and ignored.
        if(packet.size < PACKET_HEADER_SIZE)
        {
            return;
        }

        int packetSize = packet.data[0] & 0xFF;

        int sequenceNumber = packet.data[3] & 0xFF;

        // Multi-byte fields are big-endian unsigned 16-bit values.
        int gain = getIntFromByteArray(packet.data, 4);

        int samplesPerMM = getIntFromByteArray(packet.data, 6);

        int samplesPerSecond = getIntFromByteArray(packet.data, 8);

        int numChannels = packet.data[10] & 0xFF;
        int numFrames = packet.data[11] & 0xFF;

        // The expected size is the header plus 2 bytes per sample plus 1 checksum byte. For
        // example, 8 frames × 3 channels gives 12 + 48 + 1 = 61. A mismatch is only logged.
        if(packetSize != PACKET_HEADER_SIZE + numFrames*numChannels*2 + 1)
        {
            Log.e("ExampleCo", "Wrong packet size!");
        }

        // Decoding stops only if the samples would run past the bytes actually received.
        if(PACKET_HEADER_SIZE + numFrames*numChannels*2 > packet.size)
        {
            return;
        }

        // Channels the packet has beyond dest's count are skipped, and dest channels beyond the
        // packet's count get no points from it.
        int channelsToRead = Math.min(numChannels, dest.getNumChannels());

        // Must run on every decoded packet, in order, because it updates previousSequenceNumber.
        int numMissingPackets = getMissingNumberOfPackets(sequenceNumber);
        if(numMissingPackets > 0)
        {
            // Each missing packet is taken to have had as many frames as this one. For example, 2
            // missing packets of 8 frames add 16 NaN points per channel.
            int numMissingFrames = numMissingPackets*numFrames;
            for(int missingFrameIndex = 0;
                missingFrameIndex < numMissingFrames;
                ++missingFrameIndex)
            {
                for(int channelToMissPacket = 0; channelToMissPacket < channelsToRead; ++channelToMissPacket)
                {
                    dest.addNewDataPoint(channelToMissPacket, Float.NaN);
                }
            }
        }

        // This is the scale per ADC step: with 5 V, 1024 steps and gain 10 it is 10000*5/1024/10 ≈
        // 4.883.
        float microVoltsToMM = (10000*voltageRange/stepsInRange)/gain;

        // The header's samples-per-mm value is applied to dest on every packet.
        dest.setPointsPerMM(samplesPerMM);

        for(int sampleIndex = 0; sampleIndex < numFrames; ++sampleIndex)
        {
            for (int channel = 0; channel < channelsToRead; ++channel)
            {
                // Samples are frame-major: all channels of frame 0 come first, then frame 1, with
                // 2 bytes each.
                int index = PACKET_HEADER_SIZE + sampleIndex*numChannels*2 + channel*2;
                int value = getIntFromByteArray(packet.data, index);
                // Samples are unsigned and centred on half the step range. With 1024 steps and the
                // scale above, a reading of 612 gives (612-512)*4.883 ≈ 488.3.
                float valueInMM = (value - stepsInRange/2)*microVoltsToMM;
                dest.addNewDataPoint(channel, valueInMM);
            }
        }
    }

    private int getIntFromByteArray(byte[] packet, int startIndex)
    {
        // For example, bytes 0x01 then 0x02 give 258.
        return (packet[startIndex + 0] & 0xFF) << 8 |
                (packet[startIndex + 1] & 0xFF);
    }

    // returns the index of the first char of the header if one is found otherwise returns -1
    private int findPacketHeader()
    {
        synchronized (this){
            // Stops one byte short of the end because the marker needs two bytes. The first match
            // wins, and any bytes before it are discarded when that packet is consumed.
            for(int i = 0; i < rawByteStreamLength-1; ++i)
            {
                if(rawByteStream[i] == PACKET_TERM_CHAR && rawByteStream[i+1] == PACKET_TERM_CHAR)
                {
                    return i;
                }
            }

            return -1;
        }
    }

    private int getPacketEndPosition(int packetStartIndex)
    {
        synchronized (this){

            if(packetStartIndex >= rawByteStreamLength)
            {
                return -1;
            }

            // The size byte counts from itself, covering the 12-byte header, the samples and the
            // trailing checksum. -1 means the packet has not fully arrived yet.
            int packetSize = rawByteStream[packetStartIndex] & 0xFF;

            if(packetStartIndex + packetSize > rawByteStreamLength)
            {
                return -1;
            }

            return packetStartIndex + packetSize;
        }
    }

    /**
     * Extracts one packet from rawByteStream into packetDecodingBuffer and removes all bytes
     * up to the end of that packet from rawByteStream. The packet is copied into the packet
     * buffer only if its checksum is correct.
     *
     * Returns true if a packet was extracted, false if no complete packet is available yet.
     */
    private boolean tryToProcessOnePacket()
    {
        boolean atLeastPartOfPacketFound = false;

        int packetHeaderIndex = findPacketHeader();

        // Nothing is taken until a whole header has arrived
        int startOfPacketIndex = packetHeaderIndex + 2;
        if(packetHeaderIndex >= 0)
        {
            int endOfPacketIndex = getPacketEndPosition(startOfPacketIndex);

            // A complete packet is available
            if(endOfPacketIndex >= 0)
            {
                atLeastPartOfPacketFound = true;

                int packetSize = endOfPacketIndex - startOfPacketIndex;
                // The decoding buffer's old contents are not kept when it grows.
                packetDecodingBuffer.increaseBufferIfNecessary(packetSize);

                packetDecodingBuffer.size = packetSize;

                // Copy the packet into packetDecodingBuffer
                synchronized (this){
                    System.arraycopy(rawByteStream, startOfPacketIndex,
                        packetDecodingBuffer.data, 0, packetSize);
                    packetDecodingBuffer.size = packetSize;

                    // Discard the consumed bytes
                    rawByteStreamLength -= endOfPacketIndex;
                    // Shifts the remaining bytes to the front; everything before endOfPacketIndex,
                    // including any bytes before the marker, is removed.
                    System.arraycopy(rawByteStream, endOfPacketIndex,
                            rawByteStream, 0, rawByteStreamLength);
                }

                // The packet is already removed from the stream, so a corrupt packet is dropped
                // without holding up later ones.
                if(packetChecksumIsCorrect(packetDecodingBuffer))
                {
                    copyPacketIntoPacketBuffer(packetDecodingBuffer);
                }
            }
        }

        return atLeastPartOfPacketFound;
    }

    private boolean packetChecksumIsCorrect(RawPacket packet)
    {
        // The XOR of every byte, including the trailing checksum byte, is zero only when that byte
        // equals the XOR of all the others.
        byte runningCRC = 0;
        for(int index = 0; index < packet.size; ++index)
        {
            byte current = packet.data[index];
            runningCRC = (byte) (current ^ runningCRC);
        }
        return runningCRC == 0;
    }

}
