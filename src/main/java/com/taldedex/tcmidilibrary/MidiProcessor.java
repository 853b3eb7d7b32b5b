/*
 * Parses a stream of raw MIDI bytes for each input source, keeping separate running-status and
 * SysEx state per source key, and forwards decoded clock beats, channel messages and SysEx bodies
 * to callbacks. One lazily created instance holds a map from key to MidiState. setStateAndListenTo
 * must create a key's entry before processMidi, parseMidiByte or the active-source accessors use
 * that key, because they dereference the map lookup directly. processMidi feeds each byte to
 * parseMidiByte, which either calls the private handlers that forward to the MidiEvents listener
 * or passes SysEx bytes and start, end and abort commands to that source's SysexEngine.
 * SysexEngine calls back into this singleton to ask whether a source is active before it
 * dispatches a message.
 */
package com.taldedex.tcmidilibrary;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MidiProcessor {

    /**
     * Single shared instance, created on the first call to getMidiProcessor and never replaced.
     */
    private static MidiProcessor midiProcessor = null;
    /**
     * Kept so that sources registered after it is set also receive it in setStateAndListenTo.
     */
    private DiscoveredPeripheralMethod deviceDiscoveredHandler;
    /**
     * One parser state per caller-supplied source key; an entry lives until clearStateFor or until
     * setStateAndListenTo replaces it.
     */
    private Map<String, MidiState> mapOfSources = new HashMap<String, MidiState>();
    /**
     * Listener for decoded events; while it is null, every private handler below drops its event.
     */
    private MidiEvents dispatchEvent;

    String TAG = "MidiStatus";

    private MidiProcessor() { //only the instance can construct itself
    }

    public int sizeOfMapOfSources() {
        return mapOfSources.size();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MidiProcessor getMidiProcessor() {// Lazy singleton
        if (midiProcessor == null) {
            midiProcessor = new MidiProcessor();
        }
        return midiProcessor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();// this is to ensure only one instance exists
    }

    public void setMidiEventsInterface(MidiEvents midiEventsInterface) {
        dispatchEvent = midiEventsInterface;
    }

    /**
     * Throws NullPointerException if key has no entry. Returns the same value as
     * shouldReceiveSysexFrom, but also logs it.
     */
    public boolean getIsCurrentActiveInputSource(String key) {
        MidiState sourceState = mapOfSources.get(key);
        boolean isCurrentActiveInputSource = sourceState.currentActiveSource;
        Log.d(TAG, "currentActiveSource: " + Boolean.toString(isCurrentActiveInputSource));
        return isCurrentActiveInputSource;
    }

    public boolean shouldReceiveSysexFrom(String key) {
        MidiState sourceState = mapOfSources.get(key);
        return sourceState.currentActiveSource;
    }

    public void setCurrentActiveInputSource(String key, boolean active) {
        MidiState sourceState = mapOfSources.get(key);
        sourceState.currentActiveSource = active;
    }

    /**
     * Replaces any existing state for key with a fresh MidiState, discarding partial messages and
     * running status; the new state starts inactive (currentActiveSource false) until
     * setCurrentActiveInputSource is called.
     */
    public void setStateAndListenTo(String key) {
        Log.d(TAG, "setStateAndListenTo");
        mapOfSources.put(key, new MidiState());
        Log.d(TAG, "# sources: " + Integer.toString(mapOfSources.size()));
        MidiState sourceState = mapOfSources.get(key);
        // Constructing the new state's SysexEngine resets SysexEngine's static
        // discovered-peripheral callback to null, so the stored handler must be applied again
        // after construction; when none is stored, the callback stays null for every engine.
        if (deviceDiscoveredHandler != null) {
            sourceState.key = key;
            sourceState.sysexEngine.setDiscoveredPeripheralFunc(deviceDiscoveredHandler);
        }
        boolean isCurrentActiveInputSource = getIsCurrentActiveInputSource(key);
        sourceState.currentActiveSource = isCurrentActiveInputSource;
    }

    public void clearStateFor(String key) {
        mapOfSources.remove(key);
    }

    /**
     * The field this sets is static in SysexEngine, so any single call sets the callback for every
     * source; the loop writes the same shared field once per entry.
     */
    public void setDeviceDiscoveredHandler(DiscoveredPeripheralMethod deviceHandler) {
        deviceDiscoveredHandler = deviceHandler;
        for (MidiState sourceState : mapOfSources.values()) {
            sourceState.sysexEngine.setDiscoveredPeripheralFunc(deviceHandler);
        }
    }

    /**
     * Messages may be split across calls at any byte: partial channel messages and SysEx bodies
     * stay pending in the key's state until the next call.
     */
    public void processMidi(byte[] data, String key) {
        Log.d(TAG, "processMidi");
        for (byte b : data) {
            parseMidiByte(b, key);
        }
    }

    /**
     * Real-time bytes above MIDI_EOX never change nCmd, so they can arrive in the middle of other
     * messages, SysEx included, without breaking them.
     */
    public void parseMidiByte(byte b, String key) {
        MidiState sourceState = mapOfSources.get(key);
        // Status bytes have the top bit set. Bytes are signed, so 0x80..0xff are negative, as
        // are the byte constants they are compared with.
        if ((b & Constants.MIDI_STATUSMASK) != 0) { // status message
            if (b == Constants.MIDI_TIMINGCLOCK) { // timing clock
                sourceState.MIDIClkCount++;
                // MIDI sends 24 clocks per quarter note, so midiTap fires once per beat. After
                // Start or Continue the count is preset to 23, so the very first clock gives 23 ->
                // 24, fires a tap and resets the count to 0.
                if (sourceState.MIDIClkCount == 24) {
                    midiTap();
                    sourceState.MIDIClkCount = 0;
                }
                // The first clock after Start or Continue switches midiPlaying on and records
                // which of the two began playback.
                if (sourceState.lastMIDIPlaybackMessage != 0) {
                    sourceState.midiPlaying = true;
                    sourceState.runningMessage = sourceState.lastMIDIPlaybackMessage;
                    sourceState.lastMIDIPlaybackMessage = 0;
                }
            } else if ((b != Constants.MIDI_START) && (b != Constants.MIDI_CONTINUE)) {
                if (b == Constants.MIDI_STOP) { // stop
                    sourceState.midiPlaying = false;
                    sourceState.runningMessage = b;
                } else if (b <= Constants.MIDI_EOX) { // not a real-time message
                    if (sourceState.nCmd == Constants.MIDI_SYSEX) { // end or abort SysEx
                        if (b == Constants.MIDI_EOX) {
                            sourceState.sysexEngine.sendCmd(SysexEngine.Cmd.END, key);
                        } else {
                            sourceState.sysexEngine.sendCmd(SysexEngine.Cmd.ABORT, key);
                        }
                    }
                    // Sets running status; following data bytes are read against nCmd until
                    // another status byte arrives.
                    if (b < Constants.MIDI_SYSEX) { // channel message
                        sourceState.nCmd = b;
                        sourceState.nSeq = 0;
                    } else if (b == Constants.MIDI_SYSEX) {
                        sourceState.nCmd = 0;
                        sourceState.nSeq = 0;
                        sourceState.sysexEngine.sendCmd(SysexEngine.Cmd.START, key);
                        if (sourceState.sysexEngine.isProcessing()) {
                            sourceState.nCmd = b; // last, so that packet received can stop
                        }
                    } else {
                        // Other system common messages clear running status, so their data bytes
                        // are ignored.
                        sourceState.nCmd = 0;
                    }
                }
            } else { // start or continue
                // Preloads the clock count so that the next clock both fires a tap and starts
                // playback.
                sourceState.lastMIDIPlaybackMessage = b;
                sourceState.MIDIClkCount = 23;
            }
        } else if (sourceState.nCmd == Constants.MIDI_SYSEX) { // SysEx data byte
            // sendByte returns false only once the engine is IDLE. Clearing nCmd then drops the
            // rest of this SysEx and keeps its closing MIDI_EOX from sending END.
            if (!sourceState.sysexEngine.sendByte(b)) {
                sourceState.nCmd = 0;
            }
        } else if (sourceState.nCmd != 0) {
            byte channel = (byte) (sourceState.nCmd & Constants.MIDI_CHANNELMASK);
            // nCmd holds a sign-extended byte, and the byte constants widen the same way. For
            // example, status 0xB3 is stored as 0xffffffb3; masking gives 0xffffffb0, which equals
            // MIDI_CTRLCHANGE, with channel 3.
            int midiCmd = sourceState.nCmd & Constants.MIDI_MESSAGEMASK;
            if (midiCmd == Constants.MIDI_CTRLCHANGE) {
                // Control Change: data1=controller number; data2=value
                if (sourceState.nSeq == 0) {
                    sourceState.nData0 = b;
                    sourceState.nSeq = 1;
                } else {
                    handleCtrl(channel, sourceState.nData0, b);
                    sourceState.nSeq = 0;
                }

            } else if (midiCmd == Constants.MIDI_PRGCHANGE) {
                // Program Change: data1=program number; data2=0
                Log.d(TAG, "parseMidiByte: program change");
                // Takes one data byte, so nSeq is unused and under running status every data byte
                // is a separate program change.
                programChange(b);
            } else if (midiCmd == Constants.MIDI_CHNLPRESS) {
                // Channel Pressure (After-touch): data1=pressure value; data2=0
                Log.d(TAG, "parseMidiByte: channel press");
                handleAfterTouch(b);
            } else if (midiCmd == Constants.MIDI_NOTEON) {
                // Note On: data1=note number; data2=velocity (0==note off)
                Log.d(TAG, "parseMidiByte: note on");
                if (sourceState.nSeq == 0) {
                    sourceState.nData0 = b;
                    sourceState.nSeq = 1;
                } else {
                    handleNoteOn(channel, sourceState.nData0, b);
                    sourceState.nSeq = 0;
                }
            } else if (midiCmd == Constants.MIDI_NOTEOFF) {
                // Note Off: data1=note number; data2=velocity
                Log.d(TAG, "parseMidiByte: note off");
                if (sourceState.nSeq == 0) {
                    sourceState.nData0 = b;
                    sourceState.nSeq = 1;
                } else {
                    handleNoteOff(channel, sourceState.nData0, b);
                    sourceState.nSeq = 0;
                }
            } else if (midiCmd == Constants.MIDI_PITCHBEND) {
                // Pitch Bend: data1=LSB of value; data2=MSB of value
                Log.d(TAG, "parseMidiByte: pitch bend");
                if (sourceState.nSeq == 0) {
                    sourceState.nData0 = b;
                    sourceState.nSeq = 1;
                } else {
                    handlePitchBend(channel, sourceState.nData0, b);
                    sourceState.nSeq = 0;
                }
            } else {
                // Commands not matched above clear running status, so their data bytes are dropped
                // until the next status byte.
                sourceState.nCmd = 0; }
        }
    }


    /**
     * Each handler forwards only when a listener is set; events decoded before
     * setMidiEventsInterface is called are lost, not queued.
     */
    private void midiTap() {
        if (dispatchEvent != null) {
            dispatchEvent.onMidiTap();
        }
    }
    private void handleCtrl(int channel, int ccNumber, byte value) {
        if (dispatchEvent != null) {
            dispatchEvent.onControlChange(channel, ccNumber, value);
        }
    }

    private void programChange(byte value) {
        if (dispatchEvent != null) {
            dispatchEvent.onProgramChange(value);
        }
    }

    private void handleAfterTouch(byte value) {
        if (dispatchEvent != null) {
            dispatchEvent.onAfterTouch(value);
        }
    }
    private void handleNoteOn(int channel, int pitch, byte velocity) {
        if (dispatchEvent != null) {
            dispatchEvent.onNoteOn(channel, pitch, velocity);
        }
    }
    private void handleNoteOff(int channel, int pitch, byte velocity) {
        if (dispatchEvent != null) {
            dispatchEvent.onNoteOff(channel, pitch, velocity);
        }
    }
    /**
     * data1 is the low 7 bits and data2 the high 7 bits; they are passed on separately, not
     * combined.
     */
    private void handlePitchBend(int channel, int data1,byte data2) {
        if (dispatchEvent != null) {
            dispatchEvent.onPitchBend(channel, data1, data2);
        }
    }



    /**
     * Parser state for one source; each source owns its own SysexEngine, so SysEx from different
     * keys is assembled in separate buffers.
     */
    private static class MidiState {
        protected SysexEngine sysexEngine;
        /**
         * Current status as a sign-extended byte, or 0 when there is none; it holds MIDI_SYSEX
         * while data bytes go to sysexEngine.
         */
        protected int nCmd;
        protected boolean midiPlaying;
        protected int runningMessage;
        /**
         * Start or Continue status waiting for the next clock; 0 when none is pending.
         */
        protected int lastMIDIPlaybackMessage;
        protected byte nData0;
        /**
         * 0 while waiting for the first data byte of a two-byte message, 1 while waiting for the
         * second.
         */
        protected byte nSeq;
        protected byte data1;
        protected byte data2;
        /**
         * Clocks since the last tap; 0 to 23 between bytes.
         */
        protected int MIDIClkCount;
        protected String key;
        public boolean currentActiveSource;
        /**
         * Initial capacity of the engine's buffer, not a limit on message length.
         */
        private int maxBuffer = 1024;

        public MidiState() {
            sysexEngine = new SysexEngine(maxBuffer);
        }

        private MidiState(MidiState state) {
        }

        public boolean getCurrentActiveSource() {
            return currentActiveSource;
        }
    }
}
