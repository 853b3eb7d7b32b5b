/*
 * Writes each MidiEvents callback as one line of text into a caller's collection, so tests compare
 * strings such as "noteOn 3 60 100". Byte arguments print as signed decimals.
 */
package com.taldedex.tcmidilibrary;

import java.util.Collection;

/**
 * Adds each MidiEvents call to a collection as a line of text.
 */
public class EventRecorder implements MidiEvents {

    /**
     * The collection is used without locking. The manager test passes a LinkedBlockingQueue, since
     * callbacks come from other threads.
     */
    private final Collection<String> events;

    public EventRecorder(Collection<String> events) {
        this.events = events;
    }

    public void onControlChange(int channel, int controller, byte value) {
        events.add("cc " + channel + " " + controller + " " + value);
    }

    public void onProgramChange(byte program) {
        events.add("program " + program);
    }

    public void onAfterTouch(byte amount) {
        events.add("aftertouch " + amount);
    }

    public void onPitchBend(int channel, int lsb, byte msb) {
        events.add("pitch " + channel + " " + lsb + " " + msb);
    }

    public void onNoteOn(int channel, int note, byte velocity) {
        events.add("noteOn " + channel + " " + note + " " + velocity);
    }

    public void onNoteOff(int channel, int note, byte velocity) {
        events.add("noteOff " + channel + " " + note + " " + velocity);
    }

    public void onMidiTap() {
        events.add("tap");
    }
}
