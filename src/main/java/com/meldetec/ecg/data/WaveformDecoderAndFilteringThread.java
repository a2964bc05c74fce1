/*
 * Runs a background loop that moves decoded samples from a WaveformDataSource into one raw
 * Waveform and then refreshes the optional filters and lead computer. Each pass may sleep first,
 * asks the source to turn buffered bytes into packets, and drains every available packet into
 * rawInputWaveform. It then calls updateOutput on the primary filter, then on the secondary
 * filter, then updateOutputs on the lead computer, but only when that pass received data.
 */
package com.meldetec.ecg.data;

import android.os.Process;

import com.meldetec.ecg.data.computedleads.LeadComputer;
import com.meldetec.ecg.data.dsp.DspFilter;
import com.meldetec.ecg.debugging.Debugger;

public class WaveformDecoderAndFilteringThread extends Thread {
    private WaveformDataSource waveformDataSource;
    private Waveform rawInputWaveform;
    private DspFilter primaryFilter;
    private DspFilter secondaryFilter;
    private LeadComputer leadComputer;
    private Debugger debugger;
    /**
     * Volatile so that stopRunning, called from another thread, is seen here; the loop ends at its
     * next check, after the current pass.
     */
    volatile boolean running;
    private int decoderExecutionPeriodMs;

    public WaveformDecoderAndFilteringThread(WaveformDataSource waveformDataSource, Waveform rawInputWaveform,
                                             DspFilter primaryFilter, DspFilter secondaryFilter,
                                             LeadComputer leadComputer, int decoderExecutionPeriod, Debugger debugger) {
        this.waveformDataSource = waveformDataSource;
        this.rawInputWaveform = rawInputWaveform;
        this.primaryFilter = primaryFilter;
        this.secondaryFilter = secondaryFilter;
        this.leadComputer = leadComputer;
        this.decoderExecutionPeriodMs = decoderExecutionPeriod;
        this.debugger = debugger;
        running = true;
    }
    public void stopRunning() {
        running = false;
    }

    @Override
    public void run() {
        // set priority to react fast
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        while(running) {
            // A zero or negative period skips the sleep, so the loop polls without pausing.
            if (decoderExecutionPeriodMs > 0) {
                try {
                    Thread.sleep(decoderExecutionPeriodMs);
                } catch (InterruptedException e) {
                    debugger.printException(e);
                    // An interrupt during the sleep ends the thread, just as stopRunning would.
                    return;
                }
            }
            waveformDataSource.processBytesIfAvailable();

            boolean newDataReceived = false;
            // Drains all queued data in one pass; SavedWaveformDataSource answers false on every
            // 20th call, which ends this inner loop.
            while (waveformDataSource.hasWaveformData()) {
                waveformDataSource.getWaveformData(rawInputWaveform);
                newDataReceived = true;
            }

            if (newDataReceived) {

                if (primaryFilter != null) {
                    primaryFilter.updateOutput();
                }
                if (secondaryFilter != null) {
                    secondaryFilter.updateOutput();
                }
                if (leadComputer != null) {
                    leadComputer.updateOutputs();
                }
            }
        }
    }
}
