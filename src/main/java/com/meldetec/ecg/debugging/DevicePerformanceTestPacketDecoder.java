/*
 * Checks the integrity of a device's packet stream. Bytes from addRawBytes accumulate in a buffer,
 * processBytesIfAvailable cuts out every complete packet framed by a sync word and queues it
 * without checking it, and doPacketVerification drains the queue, logging each header and flagging
 * bad checksums and sequence gaps through the Debugger. Bytes still in the buffer are examined
 * only after processBytesIfAvailable has run.
 */
package com.meldetec.ecg.debugging;

import com.meldetec.ecg.data.RawDataSink;

import java.util.LinkedList;
import java.util.Queue;

public class DevicePerformanceTestPacketDecoder implements RawDataSink {
	private Debugger debugger;
	
	private byte[] rawByteStream;
	private int rawByteStreamLength;
	private Queue<byte[]> packetBuffer;
	/**
	 * Holds the sequence number of the last verified packet, carried across verification runs.
	 */
	private int packetNumber;
	
	/**
	 * The buffer starts at this full size, and doubling would exceed it, so addRawBytes returns
	 * false and drops any chunk that does not fit in the remaining space.
	 */
	private static final int BUFFER_SIZE = 1000000;
	private static final byte PACKET_TERM_CHAR = (byte) 0xAA;
	private static final int PACKET_HEADER_SIZE = 10;

	public DevicePerformanceTestPacketDecoder(Debugger debugger) {
		this.debugger = debugger;
		
		rawByteStream = new byte[BUFFER_SIZE];
		rawByteStreamLength = 0;
		packetBuffer = new LinkedList<byte[]>();
		packetNumber = 0;
	}

	/**
	 * Appends bytes under the buffer's lock and logs the new buffered total after each successful
	 * call.
	 */
	public boolean addRawBytes(byte[] rxBuffer, int bytesIn) {
		synchronized(rawByteStream) {
			if (bytesIn > rawByteStream.length-rawByteStreamLength) {
				// Resize byte array
				if (rawByteStream.length*2 > BUFFER_SIZE) {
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
		
		debugger.println("Total bytes in buffer: " + rawByteStreamLength);
		return true;
	}
	
	/**
	 * Loops until no complete packet is buffered, then logs how many packets were cut out and how
	 * many are waiting in the queue.
	 */
	public void processBytesIfAvailable() {
		int numPacketsProcessed = 0;
		while(tryToProcessOnePacket()) {
			numPacketsProcessed += 1;
		}
		if (numPacketsProcessed > 0) {
			debugger.println(numPacketsProcessed + " packets processed.  Total available in buffer: " + packetBuffer.size());
		}
	}
	
	/**
	 * Header bytes: 0 is the size, 1 the sequence number, 4-5 the ADC time in microseconds, 6-7 a
	 * timestamp, 8 the channel count and 9 the frame count. A packet that fails either check is
	 * still logged and still updates the expected sequence number.
	 */
	public void doPacketVerification() {
		debugger.println("Running verification on " + packetBuffer.size() + " packets.");
		while(!packetBuffer.isEmpty()) {
			byte[] packetBytes = packetBuffer.remove();
			// A packet shorter than its header (line noise after a sync word) is skipped.
			if (packetBytes.length < PACKET_HEADER_SIZE) continue;
			int packetSize = packetBytes[0]&0xff;
			int packetNumber = packetBytes[1]&0xff;
			int timeToRunADC = getIntFromByteArray(packetBytes, 4);
			int adcRunTimestamp = getIntFromByteArray(packetBytes, 6);
			int numChannels = packetBytes[8]&0xff;
			int numFrames = packetBytes[9]&0xff;
			
			debugger.println("Packet #" + packetNumber + ": " + numChannels + " channels, " + numFrames + " frames, " + packetSize + " bytes, " + timeToRunADC + "us ADC time");
			if (!packetChecksumIsCorrect(packetBytes)) debugger.println("  CORRUPTION: Incorrect checksum!");
			// Each number must be one more than the last, starting from 1; 255 wraps to 0.
			if (packetNumber != ((this.packetNumber + 1)&0xff)) debugger.println("  CORRUPTION: Missed a packet in the sequence!");
			this.packetNumber = packetNumber;
		}
	}
	
	private int getIntFromByteArray(byte[] packet, int offset) {
		return ((packet[offset]&0xff)<<8) | (packet[offset+1]&0xff); 
	}
	
	/**
	 * Returns null when fewer bytes are buffered than requested; otherwise it shifts the remainder
	 * to the front.
	 */
	private byte[] removeRawBytes(int numBytesToRemove) {
		byte[] requestedBytes = new byte[numBytesToRemove];
		
		synchronized(rawByteStream) {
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
		
		synchronized(rawByteStream) {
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
	 * The size byte directly follows the sync word and counts from itself. The method returns -1
	 * while the packet is incomplete, and a start at or past the buffered length is logged as an
	 * error.
	 */
	private int getPacketEndPosition(int packetStartPosition) {
		int packetEndPosition = -1;
		
		synchronized(rawByteStream) {
			if (packetStartPosition >= rawByteStreamLength) {
				debugger.println("ERROR: WaveformByteStreamDecoder.getPacketEndPosition: packetStartPosition > rawByteStreamLength");
			} else {
				int packetSize = rawByteStream[packetStartPosition]&0xff;
				if (packetStartPosition+packetSize <= rawByteStreamLength) {
					packetEndPosition = packetStartPosition + packetSize;
				}
			}
		}
		
		return packetEndPosition;
	}
	
	/**
	 * Every complete packet is queued regardless of its checksum, leaving the checks to
	 * doPacketVerification. The removal also takes any bytes before the sync word and the sync
	 * word itself.
	 */
	private boolean tryToProcessOnePacket() {
		int packetStartPosition = findPacketHeader();
		
		if (packetStartPosition < 0) return false;
		packetStartPosition += 2;	// Discard the two-byte sync word.
		
		int packetEndPosition = getPacketEndPosition(packetStartPosition);
		
		if (packetEndPosition < 0) return false;
		
		byte[] packetStreamSection = removeRawBytes(packetEndPosition);
		
		// Discard the packet header and copy the remaining data
		byte[] packet = new byte[packetEndPosition-packetStartPosition];
		System.arraycopy(packetStreamSection, packetStartPosition, packet, 0, packetEndPosition-packetStartPosition);
		
		packetBuffer.add(packet);
		return true;
	}
	
	/**
	 * A packet is valid when the XOR of all its bytes, size byte included, is zero; for example,
	 * bytes 03 01 02 give 03^01 = 02 and 02^02 = 00.
	 */
	private boolean packetChecksumIsCorrect(byte[] packet) {
		byte checksum = 0;
		for (int i=0; i<packet.length; i++) {
			checksum = (byte) (packet[i]^checksum);
		}
		return (checksum == 0)?true:false;
	}
	
	/**
	 * Prints bytes as bracketed two-digit hex with no newline, for example "[AA] ". If asked for
	 * more bytes than the array holds, it prints an error line instead.
	 */
	private void debugPrintRawBytes(byte[] bytes, int numBytesToPrint) {
		if (numBytesToPrint > bytes.length) {
			debugger.println("WTF?");
		} else {
			for (int i=0; i<numBytesToPrint; i++) {
				debugger.print(String.format("[%02X] ", bytes[i]));
			}
		}
	}
}
