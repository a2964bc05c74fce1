#!/usr/bin/env python3
"""Writes a device stream file for the stand-in USB serial driver (stubs/com/hoho/.../UsbSerialDriver.java).

Framing: AA AA | SIZE | ... | CHECKSUM, SIZE counted from itself through the checksum, XOR of those bytes = 0.
waveform:    SIZE 0 0 SEQ G(2) P(2) SPS(2) C F samples(F*C u16 BE) CHK   (live, raw, legacy decoders)
performance: SIZE NUM 0 0 ADC_US(2) STAMP(2) C F samples CHK            (device performance test)
The signal is a synthetic ECG at 10 mm/mV: ch0 = I, ch1 = II (R wave 1.5 mV), ch2.. = chest electrode - RA.
Run the app with -Decg.device.stream=FILE -Decg.device.bytesPerSecond=N (N is printed) to play it in real time.
"""
import argparse, math, random, struct, sys

# (centre s, width s, mV) of P, Q, R, S, T for leads I and II; chest leads V1..V6 as (R mV, S mV, T mV)
LIMB = {'I': [(-0.2, 0.025, 0.08), (-0.03, 0.01, -0.05), (0, 0.012, 0.7), (0.03, 0.01, -0.1), (0.25, 0.05, 0.2)],
        'II': [(-0.2, 0.025, 0.15), (-0.03, 0.01, -0.1), (0, 0.012, 1.5), (0.03, 0.01, -0.25), (0.25, 0.05, 0.35)]}
CHEST = [(0.3, -1.0, -0.1), (0.6, -1.2, 0.3), (1.0, -0.8, 0.4), (1.5, -0.5, 0.45), (1.3, -0.3, 0.35), (1.0, -0.2, 0.3)]

def wave(t, parts):
    return sum(a * math.exp(-((t - c) / w) ** 2 / 2) for c, w, a in parts)

def frame_mv(t, channels):
    i, ii = wave(t, LIMB['I']), wave(t, LIMB['II'])
    chest = [wave(t, [(-0.2, 0.025, 0.05), (0, 0.012, r), (0.03, 0.012, s), (0.25, 0.05, tw)]) for r, s, tw in CHEST]
    if channels == 3:
        chest = chest[4:5]  # one chest electrode (V5 position)
    # the app takes Vk = chk - (I + II) / 3, so add the Wilson terminal back
    return [i, ii] + [v + (i + ii) / 3 for v in chest]

def packet(body):
    size = len(body) + 2
    chk = size
    for b in body:
        chk ^= b
    return bytes([0xAA, 0xAA, size]) + bytes(body) + bytes([chk])

def waveform_packet(seq, gain, ppmm, frames):
    c, f = len(frames[0]), len(frames)
    return packet(bytes([0, 0, seq & 0xFF]) + struct.pack('>HHHBB', gain, ppmm, 25 * ppmm, c, f)
                  + b''.join(struct.pack('>H', code) for fr in frames for code in fr))

def performance_packet(number, adc_us, stamp, frames):
    c, f = len(frames[0]), len(frames)
    return packet(bytes([number, 0, 0]) + struct.pack('>HHBB', adc_us, stamp & 0xFFFF, c, f)
                  + b''.join(struct.pack('>H', code) for fr in frames for code in fr))

def check(data):
    """Splits a stream into packets, checking SIZE and XOR; returns the packet count."""
    n, pos = 0, 0
    while pos < len(data):
        assert data[pos:pos + 2] == b'\xAA\xAA', 'sync missing at %d' % pos
        size = data[pos + 2]
        body = data[pos + 2:pos + 2 + size]
        x = 0
        for b in body:
            x ^= b
        assert len(body) == size and x == 0, 'bad packet at %d' % pos
        pos, n = pos + 2 + size, n + 1
    return n

def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('output')
    ap.add_argument('--kind', choices=['waveform', 'performance'], default='waveform')
    ap.add_argument('--channels', type=int, choices=[3, 8], default=3)
    ap.add_argument('--frames', type=int, help='frames per packet (default: most that fit, 40 for 3 ch, 15 for 8 ch)')
    ap.add_argument('--packets', type=int, help='default 256 for waveform (sequence wraps seamlessly when looped), '
                    '127 for performance (numbers 1..127)')
    ap.add_argument('--bpm', type=float, default=72)
    ap.add_argument('--gain', type=int, default=500, help='G: 1 mV = 0.2048*G codes at 5.0 V / 1024 steps')
    ap.add_argument('--ppmm', type=int, default=20, help='P: sample rate 25*P Hz')
    ap.add_argument('--noise', type=float, default=0.01, help='mV rms')
    args = ap.parse_args()
    frames = args.frames or 121 // args.channels
    packets = args.packets or (256 if args.kind == 'waveform' else 127)
    if 12 + 2 * args.channels * frames + 1 > 255:
        sys.exit('packet too long: channels * frames must be at most 121')
    fs = 25.0 * args.ppmm
    total = packets * frames
    beats = max(1, round(total / fs * args.bpm / 60))
    period = total / beats  # samples per beat, so the file loops without a seam
    per_mv = 10 * args.gain * 1024 / (10000 * 5.0)  # codes per mV (10 mm) at the default 5.0 V / 1024 steps
    rnd = random.Random(1)
    out = bytearray()
    for p in range(packets):
        fr = []
        for k in range(frames):
            n = p * frames + k
            t = (n % period) / fs - 0.4  # R wave 0.4 s into each beat
            fr.append([min(1023, max(0, round(512 + (mv + rnd.gauss(0, args.noise)) * per_mv)))
                       for mv in frame_mv(t, args.channels)])
        if args.kind == 'waveform':
            out += waveform_packet(p, args.gain, args.ppmm, fr)
        else:
            out += performance_packet(p + 1, 100, round(p * frames * 1000 / fs), fr)
    assert check(bytes(out)) == packets
    with open(args.output, 'wb') as f:
        f.write(out)
    rate = round(len(out) * fs / total)
    print('%s: %d %s packets, %d ch x %d frames, %.2f s at %d Hz, %.1f bpm, %d bytes' % (
        args.output, packets, args.kind, args.channels, frames, total / fs, fs, 60 * fs / period, len(out)))
    print('-Decg.device.stream=%s -Decg.device.bytesPerSecond=%d' % (args.output, rate))

if __name__ == '__main__':
    main()
