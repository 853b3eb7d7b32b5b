/*
 * Assembles the body of one SysEx message at a time and dispatches it when it is complete.
 * MidiProcessor drives it with sendCmd(START), sendByte for each data byte, then sendCmd(END) or
 * sendCmd(ABORT). The first six bytes are matched against a device-identity reply, a device
 * inquiry or an entry of the static functionList; the match fixes how many bytes in total the body
 * must have, and END calls the matched callback only when exactly that many arrived. Both the
 * callback list and the discovered-peripheral callback are static and shared by all engines.
 */
package com.taldedex.tcmidilibrary;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SysexEngine {
    /**
     * Shared by every engine, so entries are matched for all sources. HashSet iteration order is
     * unspecified, which decides the result when several entries match.
     */
    public static Set<FunctionItem> functionList;
    private Vector buffer;
    /**
     * Bytes stored since START; also the index where the next byte goes.
     */
    private int dataIdx;
    /**
     * Expected body length: 6 while detecting, then the total implied by the matched header,
     * including those six bytes.
     */
    private int dataCount;
    private State state;
    private FunctionItem funcToCall;
    private FunctionItem receivedInquiryRequestFunc;
    /**
     * Static: setting it on one engine sets it for all, and reset, which both constructors run,
     * clears it for all.
     */
    private static DiscoveredPeripheralMethod discoveredPeripheralFunc;

    String TAG = "MidiStatus";

    static {
        functionList = new HashSet<FunctionItem>();
    }

    public SysexEngine() {
        buffer = new Vector();
        reset();
    }

    public SysexEngine(int maxBuffer) {
        buffer = new Vector();
        // Only preallocates space; the vector still grows past maxBuffer.
        buffer.ensureCapacity(maxBuffer);
        reset();
    }

    public int numOfFunctions() {
        return functionList.size();
    }

    private void reset() {
        dataIdx = 0;
        dataCount = 0;
        funcToCall = null;
        receivedInquiryRequestFunc = null;
        discoveredPeripheralFunc = null;
        state = State.IDLE;
    }

    public void setDiscoveredPeripheralFunc(DiscoveredPeripheralMethod callBackFunc) {
        discoveredPeripheralFunc = callBackFunc;
    }

    /**
     * Runs once six bytes are buffered. Because dataIdx is already 6, every length assigned here
     * counts the header: an item with msgLength 10 takes four more bytes.
     */
    private void functionLookup() {
        if (((Byte) buffer.elementAt(0)).byteValue() == Constants.SXID_NONREALTIME
           && ((Byte) buffer.elementAt(2)).byteValue() == Constants.SXID1_INQUIRYMSG
           && ((Byte) buffer.elementAt(3)).byteValue() == Constants.SXID2_DEVICEID) {
             state = State.DISCOVERY;
             dataCount = Constants.ID_RESPONSE_LENGTH;
        }
        else if (((Byte) buffer.elementAt(0)).byteValue() == Constants.SXID_NONREALTIME
                && ((Byte) buffer.elementAt(2)).byteValue() == Constants.SXID1_INQUIRYMSG
                && ((Byte) buffer.elementAt(3)).byteValue() == Constants.SXID2_DEVICEINQUIRY) {
            // The state stays DETECTING with dataCount equal to dataIdx, so later bytes are not
            // stored.
            dataCount = 6;
        }
        else if (((Byte) buffer.elementAt(0)).byteValue() == 0x00
                && ((Byte) buffer.elementAt(1)).byteValue() == Constants.MANU1_PELDADEX
                && ((Byte) buffer.elementAt(2)).byteValue() == Constants.MANU2_PELDADEX) {
            // Indices 0 to 2 hold a three-byte manufacturer ID with a leading 0x00; sysexID,
            // modelID and msgId follow at indices 3 to 5.
            Log.d(TAG, "look for function");
            byte sysexID = (Byte) buffer.elementAt(3);
            byte modelID = (Byte) buffer.elementAt(4);
            byte msgId = (Byte) buffer.elementAt(5);
            Iterator<FunctionItem> iter = functionList.iterator();
            // Every matching entry overwrites funcToCall, so the last match in iteration order
            // wins. With no match, the state stays DETECTING and later bytes are not stored.
            while (iter.hasNext()) {
                FunctionItem item = iter.next();
                Log.d(TAG, "function: " + Byte.toString(item.modelID) +  Byte.toString(item.msgId));
                // 0x7f acts as a wildcard for sysexID and modelID
                if (item.sysexID == 0x7f || item.sysexID == sysexID)
                    if (item.modelID == 0x7f || item.modelID == modelID)
                        if (item.msgId == msgId) {
                            Log.d(TAG, "found func");
                            funcToCall = item;
                            dataCount = item.msgLength;
                            state = State.COLLECTING;
                        }
            }
        }
    }

    public void sendCmd(Cmd aCmd, String key) {
        switch (aCmd) {
            case START:
                Log.d(TAG, "sendCmd: START");
                dataIdx = 0;
                buffer.clear();
                dataCount = 6;
                state = State.DETECTING;
                break;
            case END:
                // Dispatches only when the body has exactly the expected length; a short body just
                // returns to IDLE, and an over-long one has already gone IDLE in sendByte.
                if(state == State.COLLECTING && dataIdx == dataCount) {
                    Log.d(TAG, "end of sysex, call function");
                    Log.d(TAG, "funcToCall: " + funcToCall);
                    if (funcToCall != null) {
                        // Asks the MidiProcessor singleton, so key must have an entry there. For
                        // an inactive source the message is dropped, but funcToCall is not
                        // cleared.
                        if(MidiProcessor.getMidiProcessor().getIsCurrentActiveInputSource(key)) {
                            funcToCall.method.onMessageResponseMethod(this.buffer, dataCount);
                            funcToCall = null;
                        }
                    }
                    state = State.IDLE;

                } else if(state == State.DISCOVERY) {
                    if (discoveredPeripheralFunc != null) {
                        discoveredPeripheralFunc.onDiscoveredPeripheralMethod(this.buffer, key);
                    }
                    state = State.IDLE;

                } else if (dataIdx > 3 && ((Byte) buffer.elementAt(0)).byteValue() == Constants.SXID_NONREALTIME
                        && ((Byte) buffer.elementAt(1)).byteValue() == 0
                        && ((Byte) buffer.elementAt(2)).byteValue() == Constants.SXID1_INQUIRYMSG
                        && ((Byte) buffer.elementAt(3)).byteValue() == Constants.SXID2_DEVICEINQUIRY && receivedInquiryRequestFunc != null) {
                            receivedInquiryRequestFunc.method.onMessageResponseMethod(this.buffer, dataCount);
                        }
                break;
            case ABORT:
                // Falls through to the empty default; the buffer keeps its bytes until the next
                // START.
                state = State.IDLE;
            default:
        }
    }

    public boolean isProcessing() {
        return true;
    }

    public boolean sendByte(byte b) {
        // false tells MidiProcessor to stop forwarding this SysEx.
        if (state == State.IDLE) return false;
        if (state == State.DETECTING) {
            // START empties the buffer, so the current message occupies indices 0..dataIdx-1.
            if (dataIdx < dataCount) buffer.add(dataIdx++, Byte.valueOf(b));
            if (dataIdx == dataCount) functionLookup();
        } else if (state == State.COLLECTING || state == State.DISCOVERY) {
            // The first byte beyond dataCount switches to IDLE, so END skips dispatch; that byte
            // still returns true, and only later bytes return false.
            if (dataIdx < dataCount) buffer.add(dataIdx++, Byte.valueOf(b));
            else state = State.IDLE;
        }
        return true;
    }

    enum Cmd {
        START,
        END,
        ABORT
    }

    enum State {
        IDLE,
        DETECTING,
        COLLECTING,
        DISCOVERY
    }
    public static class FunctionItem
    {
        protected byte sysexID;
        protected byte modelID;
        protected byte msgId;
        protected int msgLength;
        protected MessageResponseMethod method;

        public FunctionItem(byte sysexID0, byte modelID0, byte id, int len,  MessageResponseMethod func0) {
            sysexID = sysexID0;
            modelID = modelID0;
            msgId = id;
            msgLength = len;
            method = func0;
        }

    }

}
