/*
 * Tests of the device byte-stream decoders: framing, checksum and sequence-gap handling, and
 * scaling of codes into millimetres. frame and seal build the device frame AA AA SIZE body CHK,
 * and packet fills in a waveform header and big-endian 16-bit codes. decode feeds each chunk to a
 * decoder, processes it, and drains every waveform it has ready into one SimpleWaveform. The three
 * waveform decoders share most checks and each has one packet-length rule of its own; the
 * performance decoder's checks compare its printed report.
 */
package com.meldetec.ecg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.ecg.debugging.DebugRawVoltageWaveDecoder;
import com.meldetec.ecg.debugging.Debugger;
import com.meldetec.ecg.debugging.DevicePerformanceTestPacketDecoder;
import com.meldetec.ecg.debugging.NullDebugger;
import com.meldetec.ecg.preferences.PreferencesHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device framing rules of the live, legacy, raw-voltage and performance decoders. */
@RunWith(RobolectricTestRunner.class)
public class ByteStreamDecodersTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** AA AA SIZE body CHK, SIZE counted from itself through the checksum, XOR of them 0. */
	private static byte[] frame(int... body) {
		// SIZE is body + 2, counting itself and the checksum; an empty body gives the four bytes
		// AA AA 02 02.
		byte[] bytes = new byte[body.length + 4];
		bytes[0] = bytes[1] = (byte) 0xAA;
		bytes[2] = (byte) (body.length + 2);
		for (int i = 0; i < body.length; i++) {
			bytes[i + 3] = (byte) body[i];
		}
		return seal(bytes);
	}

	private static byte[] seal(byte[] bytes) {
		// The checksum byte is cleared first, so tests can re-seal a changed packet and replace
		// its old checksum.
		bytes[bytes.length - 1] = 0;
		for (int i = 2; i < bytes.length - 1; i++) {
			bytes[bytes.length - 1] ^= bytes[i];
		}
		return bytes;
	}

	/** Waveform packet: 3 channels, P = 20 (500 Hz), codes frame by frame. */
	private static byte[] packet(int sequence, int gain, int... codes) {
		int[] body = new int[11 + 2 * codes.length];
		// Header fields: sequence, a big-endian gain, P = 20, rate 1·256 + 244 = 500, 3 channels,
		// and the frame count F (codes / 3), which lands at byte 13 of the frame.
		int[] header = {0, 0, sequence, gain >> 8, gain & 0xFF, 0, 20, 1, 244, 3, codes.length / 3};
		System.arraycopy(header, 0, body, 0, 11);
		for (int i = 0; i < codes.length; i++) {
			body[11 + 2 * i] = codes[i] >> 8;
			body[12 + 2 * i] = codes[i] & 0xFF;
		}
		return frame(body);
	}

	private static byte[] packet(int sequence) {
		// Two frames, with offsets from 512 of 0, +102 and +51 in the first frame and 0 in the
		// second.
		return packet(sequence, 500, 512, 614, 563, 512, 512, 512);
	}

	private WaveformDataSource[] decoders() {
		return new WaveformDataSource[] {new HighEfficiencyWaveformByteStreamDecoder(context, null),
				new WaveformByteStreamDecoder(context, new NullDebugger()), new DebugRawVoltageWaveDecoder(context)};
	}

	private static SimpleWaveform decode(WaveformDataSource decoder, SimpleWaveform out, byte[]... chunks) {
		for (byte[] chunk : chunks) {
			((RawDataSink) decoder).addRawBytes(chunk, chunk.length);
			decoder.processBytesIfAvailable();
			while (decoder.hasWaveformData()) {
				decoder.getWaveformData(out);
			}
		}
		return out;
	}

	private static int countNaN(SimpleWaveform waveform, int channel) {
		int count = 0;
		for (int i = 0; i < waveform.getNumDataPoints(channel); i++) {
			count += Float.isNaN(waveform.getValue(channel, i)) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void syncIsSearchedAndPartialPacketWaitsForItsRest() {
		// mm per code: (10000 * 5 V / 1024 steps) / gain 500 for live and legacy, 30 mm / 1024 for raw
		float[] mmPerCode = {50000f / 1024 / 500, 50000f / 1024 / 500, 30f / 1024};
		WaveformDataSource[] decoders = decoders();
		for (int d = 0; d < decoders.length; d++) {
			byte[] packet = packet(5);
			byte[] head = new byte[14];
			// Junk that includes a lone AA, followed by the first ten bytes of the packet. Nothing
			// may be decoded until the rest of the packet arrives.
			System.arraycopy(new byte[] {1, (byte) 0xAA, 2, 0x55}, 0, head, 0, 4);
			System.arraycopy(packet, 0, head, 4, 10);
			SimpleWaveform out = decode(decoders[d], new SimpleWaveform(3), head);
			assertEquals(0, out.getNumDataPoints(0));
			decode(decoders[d], out, Arrays.copyOfRange(packet, 10, packet.length));
			assertEquals(2, out.getNumDataPoints(2));
			assertEquals(20f, out.getPointsPerMM(), 0);
			assertEquals(0f, out.getValue(0, 0), 0);
			assertEquals(102 * mmPerCode[d], out.getValue(1, 0), 1e-4);
			assertEquals(51 * mmPerCode[d], out.getValue(2, 0), 1e-4);
			assertEquals(0f, out.getValue(1, 1), 0);
		}
	}

	@Test
	public void badChecksumDropsPacketAndNextCountsItAsLost() {
		for (WaveformDataSource decoder : decoders()) {
			byte[] bad = packet(1);
			bad[bad.length - 1] ^= 1;
			// Packets 0, bad 1, 2 give 6 points per channel: the dropped packet becomes two NaN
			// points at indexes 2 and 3.
			SimpleWaveform out = decode(decoder, new SimpleWaveform(3), packet(0), bad, packet(2));
			assertEquals(6, out.getNumDataPoints(0));
			assertTrue(Float.isNaN(out.getValue(1, 2)) && Float.isNaN(out.getValue(1, 3)));
			assertEquals(2, countNaN(out, 0));
		}
	}

	@Test
	public void sequenceWrapIsNoGapAndRepeatCountsAs255Lost() {
		for (WaveformDataSource decoder : decoders()) {
			// 254 → 255 → 0 is treated as consecutive. A second 0 counts as 255 lost packets, so
			// 2+2+2+510+2 = 518 points. The gap starts at index 6, and the last packet starts at
			// index 516.
			SimpleWaveform out = decode(decoder, new SimpleWaveform(3), packet(254), packet(255), packet(0), packet(0));
			assertEquals(2 + 2 + 2 + 255 * 2 + 2, out.getNumDataPoints(1));
			assertEquals(255 * 2, countNaN(out, 1));
			assertTrue(Float.isNaN(out.getValue(1, 6)) && !Float.isNaN(out.getValue(1, 516)));
		}
	}

	@Test
	public void legacyDecoderDropsPacketWhoseSizeDisagreesWithItsFrames() {
		byte[] wrongSize = packet(1);
		// The frame claims one frame while carrying two. Re-sealing it keeps the checksum valid,
		// so only the size mismatch can make it drop.
		wrongSize[13] = 1; // F = 1 with two frames of data
		SimpleWaveform out = decode(new WaveformByteStreamDecoder(context, new NullDebugger()), new SimpleWaveform(3),
				packet(0), seal(wrongSize), packet(2));
		assertEquals(6, out.getNumDataPoints(0));
		assertEquals(2, countNaN(out, 0));
	}

	@Test
	public void rawDecoderDropsPacketShorterThanItsHeaderOrFrames() {
		byte[] tooShort = packet(1);
		tooShort[13] = 3; // F = 3 with two frames of data
		// Both an empty frame and a packet claiming three frames while carrying two must be
		// dropped; the result is the same 6 points with 2 NaN as a single lost packet.
		SimpleWaveform out = decode(new DebugRawVoltageWaveDecoder(context), new SimpleWaveform(3),
				packet(0), frame(), seal(tooShort), packet(2));
		assertEquals(6, out.getNumDataPoints(0));
		assertEquals(2, countNaN(out, 0));
	}

	@Test
	public void scalingFollowsVoltageRangeAndAdcStepsSettings() {
		PreferencesHelper.setFloatPreference(context, "pref_key_voltage_range", 3.3f);
		PreferencesHelper.setIntPreference(context, "pref_key_adc_steps", 65536);
		// Codes centre on half the steps (32768) and sit ±1000 from it. Live and legacy give
		// 1000·(33000/65536)/100 ≈ 5.035 mm; raw gives 1000·30/65536 ≈ 0.458 mm.
		float[] expected = {1000 * (33000f / 65536) / 100, 1000 * (33000f / 65536) / 100, 1000 * 30f / 65536};
		WaveformDataSource[] decoders = decoders();
		for (int d = 0; d < decoders.length; d++) {
			SimpleWaveform out = decode(decoders[d], new SimpleWaveform(3), packet(0, 100, 33768, 32768, 31768));
			assertEquals(expected[d], out.getValue(0, 0), 1e-4);
			assertEquals(0f, out.getValue(1, 0), 0);
			assertEquals(-expected[d], out.getValue(2, 0), 1e-4);
		}
	}

	@Test
	public void performanceDecoderReportsBadChecksumAndMissedNumbers() {
		final StringBuilder text = new StringBuilder();
		Debugger debugger = new NullDebugger() {
			@Override
			public void println(String line) {
				text.append(line).append('\n');
			}
		};
		DevicePerformanceTestPacketDecoder decoder = new DevicePerformanceTestPacketDecoder(debugger);
		byte[] stream = new byte[0];
		for (int number : new int[] {1, 2, 4}) {
			// The body's values read back in the report as packet number, 100 µs ADC time, 3
			// channels and 2 frames.
			byte[] packet = frame(number, 0, 0, 0, 100, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			// Only packet 2's checksum is flipped. It is still listed but flagged, and packet 4 is
			// flagged because 3 is missing.
			packet[packet.length - 1] ^= number == 2 ? 1 : 0;
			stream = Arrays.copyOf(stream, stream.length + packet.length);
			System.arraycopy(packet, 0, stream, stream.length - packet.length, packet.length);
		}
		decoder.addRawBytes(stream, stream.length);
		decoder.processBytesIfAvailable();
		decoder.doPacketVerification();
		assertTrue(text.toString(), text.toString().endsWith("Running verification on 3 packets.\n"
				+ "Packet #1: 3 channels, 2 frames, 23 bytes, 100us ADC time\n"
				+ "Packet #2: 3 channels, 2 frames, 23 bytes, 100us ADC time\n  CORRUPTION: Incorrect checksum!\n"
				+ "Packet #4: 3 channels, 2 frames, 23 bytes, 100us ADC time\n"
				+ "  CORRUPTION: Missed a packet in the sequence!\n"));
	}

	@Test
	public void performanceDecoderSkipsShortPacketAndCountsOnPast127AndFrom255To0() {
		final StringBuilder text = new StringBuilder();
		DevicePerformanceTestPacketDecoder decoder = new DevicePerformanceTestPacketDecoder(new NullDebugger() {
			@Override
			public void println(String line) {
				text.append(line).append('\n');
			}
		});
		// The empty four-byte frame is fed first and must not count as a packet.
		decoder.addRawBytes(frame(), 4);
		for (int number = 1; number <= 256; number++) {
			// Numbers 128 and above must read back as unsigned. 256 masks to 0, so 255 → 0 must
			// not count as a missed packet, and no corruption may be reported.
			byte[] packet = frame(number & 0xFF, 0, 0, 0, 100, 0, 0, 3, 0);
			decoder.addRawBytes(packet, packet.length);
		}
		decoder.processBytesIfAvailable();
		decoder.doPacketVerification();
		assertTrue(text.toString(), text.toString().contains("Packet #128: 3 channels, 0 frames, 11 bytes")
				&& text.toString().contains("Packet #255: ") && text.toString().contains("Packet #0: "));
		assertFalse(text.toString(), text.toString().contains("CORRUPTION"));
	}
}
