/*
 * Turns a raw byte stream into scaled waveform samples. Bytes arrive through addRawBytes,
 * processBytesIfAvailable cuts packets framed by a two-byte sync word out of that buffer and
 * queues those whose XOR checksum is zero, and getWaveformData consumes one queued packet per
 * call, padding sequence gaps with NaN points before appending millimetre values. The byte buffer
 * is guarded by this object's lock and the packet queue by its own lock, so the filling side and
 * the consuming side can run on different threads.
 */
package com.meldetec.ecg.debugging;

import android.content.Context;

import com.meldetec.ecg.data.RawDataSink;
import com.meldetec.ecg.data.Waveform;
import com.meldetec.ecg.data.WaveformDataSource;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.util.LinkedList;
import java.util.Queue;

public class DebugRawVoltageWaveDecoder implements RawDataSink, WaveformDataSource {
	private byte[] rawByteStream;
	private int rawByteStreamLength;
	private Queue<byte[]> packetBuffer;
	
	/**
	 * Full ADC scale in steps, read from preferences with a default of 1024; midscale maps to 0 mm
	 * and the full range spans RAIL_TO_RAIL_IN_MM.
	 */
	private final int stepsInRange;
	private final boolean invertWaveform;
	/**
	 * Starts at -1 so the first packet reports no gap.
	 */
	private int previousSequenceNumber;
	
	/**
	 * Capacity doubles from 10000 up to at most 640000 bytes, since the next doubling (1280000)
	 * would exceed this.
	 */
	private static final int MAX_BUFFER_SIZE = 1000000;
	private static final int MAX_PACKET_SEQUENCE_NUMBER = 256;
	private static final byte PACKET_TERM_CHAR = (byte) 0xAA;
	private static final int PACKET_HEADER_SIZE = 12;
	private static final int RAIL_TO_RAIL_IN_MM = 30;

	public DebugRawVoltageWaveDecoder(Context context) {
		rawByteStream = new byte[10000];
		rawByteStreamLength = 0;
		packetBuffer = new LinkedList<byte[]>();
		
		stepsInRange = PreferencesHelper.getIntPreference(context, "pref_key_adc_steps", 1024);
		invertWaveform = false;
		previousSequenceNumber = -1;
	}

	/**
	 * Appends under this object's lock and grows the buffer by a single doubling when free space
	 * is short; returns false and drops the bytes when that doubling would pass MAX_BUFFER_SIZE.
	 */
	public boolean addRawBytes(byte[] rxBuffer, int bytesIn) {
		synchronized(this) {
			if (bytesIn > rawByteStream.length-rawByteStreamLength) {
				// Resize byte array
				if (rawByteStream.length*2 > MAX_BUFFER_SIZE) {
					return false;
				} else {
					byte[] newByteBuffer = new byte[rawByteStream.length*2];
					System.arraycopy(rawByteStream, 0, newByteBuffer, 0, rawByteStreamLength);
					rawByteStream = newByteBuffer;
				}
			}
			System.arraycopy(rxBuffer, 0, rawByteStream, rawByteStreamLength, bytesIn);
			rawByteStreamLength += bytesIn;
		}
		
		return true;
	}
	
	public void processBytesIfAvailable() {
		int numPacketsProcessed = 0;
		while(tryToProcessOnePacket()) {
			numPacketsProcessed += 1;
		}
	}
	
	public boolean hasWaveformData() {
		synchronized(packetBuffer) {
			return !packetBuffer.isEmpty();
		}
	}
	
	/**
	 * Sequence numbers wrap at 256. Adding 256 keeps the difference positive before the modulo,
	 * and this call records the current number as the new previous one. Example: previous 254 and
	 * now 1 gives (1+256-254-1)%256 = 2, for packets 255 and 0; 10 then 11 gives 256%256 = 0; a
	 * repeated number gives 255.
	 */
	private int getMissingNumberOfPackets(int sequenceNumber) {
		int missingPackets = sequenceNumber+MAX_PACKET_SEQUENCE_NUMBER - this.previousSequenceNumber - 1;

		// Take modulo MAX_PACKET_SEQUENCE_NUMBER in case the sequence number has wrapped.
		missingPackets = missingPackets%MAX_PACKET_SEQUENCE_NUMBER;
		
		if (this.previousSequenceNumber < 0) {
			// No previous information.  Set missing packets to 0 so that a "missing data" block is not
			// added to the beginning of the data stream.
			missingPackets = 0;
		}

		this.previousSequenceNumber = sequenceNumber;
		
		return missingPackets;
	}
	
	/**
	 * Adds nothing when the queue is empty or the packet is shorter than its header. Header bytes:
	 * 0 is the size, 3 the sequence number, 6-7 the points per mm, 8-9 the ADC time, 10 the
	 * channel count and 11 the frame count, with the 16-bit values in big-endian order.
	 */
	public void getWaveformData(Waveform waveform) {
		byte[] packet;
		
		synchronized(packetBuffer) {
			// Check for empty buffer
			if (packetBuffer.isEmpty()) return;
			
			packet = packetBuffer.remove();
		}
		
		// Check for a packet shorter than its header
		if (packet.length < PACKET_HEADER_SIZE) return;
		
		int packetSize = packet[0]&0xff;
		int sequenceNumber = packet[3]&0xff;
		int pointsPerMM = getIntFromByteArray(packet, 6);
		int adcTimePerm = getIntFromByteArray(packet, 8);
		int numChannels = packet[10]&0xff;
		int numFrames = packet[11]&0xff;
		// A packet too short for its frames is dropped, and the next one counts it as missing.
		if (packet.length < PACKET_HEADER_SIZE+numFrames*numChannels*2) return;
		int numUsableChannels = Math.min(numChannels, waveform.getNumChannels());	// Adapt to the number of channels we actually have
		
		// Gaps are filled before the new samples, so the NaN points sit where the lost frames
		// would be. The fill assumes each lost packet had this packet's frame count; for example,
		// 2 lost packets of 10 frames add 20 NaN points per channel.
		int missingPackets = getMissingNumberOfPackets(sequenceNumber);
		if (missingPackets > 0) {
			int numMissingDataPoints = missingPackets*numFrames;
			for (int missingPoint = 0; missingPoint < numMissingDataPoints; missingPoint++) {
				for (int channel = 0; channel < numUsableChannels; channel++) {
					waveform.addNewDataPoint(channel, Float.NaN);
				}
			}
		}
		
		// With 1024 steps, each step is 30/1024 ≈ 0.0293 mm, so a raw value of 512 gives 0 mm and
		// 1023 gives about +14.97 mm.
		float rawValueToMM = (float) RAIL_TO_RAIL_IN_MM/(float) stepsInRange;
		waveform.setPointsPerMM(pointsPerMM);
		
		for (int sample = 0; sample < numFrames; sample++) {
			for (int channel = 0; channel < numUsableChannels; channel++) {
				// Samples are stored frame by frame with channels interleaved, two bytes each. The
				// stride uses the packet's channel count, so frame 1, channel 2 of a 3-channel
				// packet starts at 12+1*3*2+2*2 = 22.
				int rawValue = getIntFromByteArray(packet, PACKET_HEADER_SIZE+sample*numChannels*2+channel*2);
				float valueInMM = ((float) rawValue - (float) (stepsInRange/2))*rawValueToMM;
				if (invertWaveform) valueInMM = -valueInMM;
				waveform.addNewDataPoint(channel, valueInMM);
			}
		}
	}
	
	private int getIntFromByteArray(byte[] packet, int offset) {
		return ((packet[offset]&0xff)<<8) | (packet[offset+1]&0xff);
	}
	
	/**
	 * Returns null and leaves the buffer unchanged when fewer bytes are buffered than requested;
	 * otherwise it shifts the remainder to the front.
	 */
	private byte[] removeRawBytes(int numBytesToRemove) {
		byte[] requestedBytes = new byte[numBytesToRemove];
		
		synchronized(this) {
			if (numBytesToRemove > rawByteStreamLength) {
				requestedBytes = null;
			} else {
				System.arraycopy(rawByteStream, 0, requestedBytes, 0, numBytesToRemove);
				rawByteStreamLength -= numBytesToRemove;
				System.arraycopy(rawByteStream, numBytesToRemove, rawByteStream, 0, rawByteStreamLength);
			}
		}
		
		return requestedBytes;
	}
	
	// Returns the position of the packet header (0xAA 0xAA), or -1 if none is found
	private int findPacketHeader() {
		int packetStartPosition = -1;
		
		synchronized(this) {
			for (int trueStartPosition = 0; trueStartPosition < rawByteStreamLength-1; trueStartPosition++) {
				if (rawByteStream[trueStartPosition] == PACKET_TERM_CHAR && rawByteStream[trueStartPosition+1] == PACKET_TERM_CHAR) {
					packetStartPosition = trueStartPosition;
					break;
				}
			}
		}
		
		return packetStartPosition;
	}
	
	/**
	 * The size byte directly follows the sync word and counts from itself, so the end is start
	 * plus size. The method returns -1 while the packet has not fully arrived.
	 */
	private int getPacketEndPosition(int packetStartPosition) {
		int packetEndPosition = -1;
		
		synchronized(this) {
			if (packetStartPosition < rawByteStreamLength) {
				int packetSize = rawByteStream[packetStartPosition]&0xff;
				if (packetStartPosition+packetSize <= rawByteStreamLength) {
					packetEndPosition = packetStartPosition + packetSize;
				}
			}
		}
		
		return packetEndPosition;
	}
	
	/**
	 * Returns true whenever a packet was cut out, even if it failed the checksum, so the loop
	 * keeps going; it returns false when there is no sync word or no complete packet.
	 */
	private boolean tryToProcessOnePacket() {
		int packetStartPosition = findPacketHeader();
		
		if (packetStartPosition < 0) return false;
		packetStartPosition += 2;	// Discard the two-byte sync word.
		
		int packetEndPosition = getPacketEndPosition(packetStartPosition);
		
		if (packetEndPosition < 0) return false;
		
		// The removal covers everything up to the packet end, so any bytes before the sync word
		// and the sync word itself are discarded too.
		byte[] packetStreamSection = removeRawBytes(packetEndPosition);
		
		// Check for null packet stream section
		if (packetStreamSection != null) {
			// Discard the packet header and copy the remaining data
			byte[] packet = new byte[packetEndPosition-packetStartPosition];
			System.arraycopy(packetStreamSection, packetStartPosition, packet, 0, packetEndPosition-packetStartPosition);
			
			// A failed packet is dropped here, and the next good packet's sequence number then
			// counts it as missing.
			if (packetChecksumIsCorrect(packet)) {
				synchronized(packetBuffer) {
					packetBuffer.add(packet);
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	private boolean packetChecksumIsCorrect(byte[] packet) {
		byte checksum = 0;
		for (int i=0; i<packet.length; i++) {
			checksum = (byte) (packet[i]^checksum);
		}
		return (checksum == 0)?true:false;
	}
}
