package com.meldetec.ecg.data.computedleads;

import com.meldetec.ecg.data.Waveform;

import java.util.ArrayList;

/**
 * To calculate several leads for one waveform, use a CompoundLeadComputer--
 * It's just a collection of normal leadcomputers that calls each of its contained Leadcomputers
 * when its methods are called, in the order they were added.
 */
public class CompoundLeadComputer implements LeadComputer {

    /**
     * Makes this CompoundLeadComputer also call the given lead computer's own methods
     * @param leadComputer A lead computer to call when this CompoundLeadComputer's methods get called.
     */
    public void addLeadComputer(LeadComputer leadComputer) {
        // Duplicates are not rejected, so a computer added twice is called twice.
        leadComputers.add(leadComputer);
    }

    @Override
    public void setOutputWaveforms(Waveform[] outputWaveforms) {
        for (LeadComputer leadComputer : leadComputers) {
            // Every child receives the same arrays, so all children share the same input and
            // output waveforms.
            leadComputer.setOutputWaveforms(outputWaveforms);
        }
    }

    @Override
    public void setInputWaveforms(Waveform[] inputWaveforms) {
        for (LeadComputer leadComputer : leadComputers) {
            leadComputer.setInputWaveforms(inputWaveforms);
        }
    }

    @Override
    public void updateOutputs() {
        for (LeadComputer leadComputer : leadComputers) {
            leadComputer.updateOutputs();
        }
    }

    @Override
    public void clearOutputs() {
        for (LeadComputer leadComputer : leadComputers) {
            leadComputer.clearOutputs();
        }
    }

    /**
     * Insertion order is call order, so a child that reads another child's output must be added
     * after it.
     */
    private ArrayList<LeadComputer> leadComputers = new ArrayList<>();
}
