/*
 * Keeps, for one device identified by two manufacturer bytes, a product ID and a SysEx ID, a set
 * of connection entries. Each entry has a string key and flags for sending SysEx to the device and
 * receiving it from the device. An entry with an empty key is a placeholder for when no connection
 * key is known. addConnectedDevice fills that placeholder before it adds anything, and
 * deviceDisconnected clears the key of a lone remaining entry instead of removing it. The receive
 * setting goes to the shared MidiProcessor's setCurrentActiveInputSource from the constructor
 * (non-empty key only) and from both setCommunicationDetails overloads.
 */
package com.peldadex.midimanager;

import android.util.Log;

import com.taldedex.tcmidilibrary.MidiProcessor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MidiDeviceToCommunicateWith {

    private String TAG = "MidiStatus";

    private byte manu1;
    private byte manu2;
    private byte productID;
    private byte sysexID;
    /**
     * HashSet compares entries by identity, because the inner class overloads equals with a String
     * parameter rather than overriding equals(Object). Only addConnectedDevice's check guards
     * against repeated keys, and the iteration order, which the indexed setCommunicationDetails
     * walks, is unspecified.
     */
    private Set<MidiDeviceCommunicationDetails> connectedDevices = new HashSet<>();

    public MidiDeviceToCommunicateWith(byte mManu1, byte mManu2, byte mProductID, byte mSysexID, String key){
        Log.d(TAG, "MidiDeviceTOCommunicateWith");
        manu1 = mManu1;
        manu2 = mManu2;
        productID = mProductID;
        sysexID = mSysexID;

        // An empty key gives a placeholder with both flags on. A real key starts with both flags
        // off and is reported to the processor as an inactive input source.
        if (key.isEmpty())
            connectedDevices.add(new MidiDeviceCommunicationDetails(key, true, true));
        else {
            connectedDevices.add(new MidiDeviceCommunicationDetails(key, false, false));
            MidiProcessor.getMidiProcessor().setCurrentActiveInputSource(key, false);
        }
    }

    public void printConnectionDetails(){
        for (MidiDeviceCommunicationDetails deets : connectedDevices) {
            Log.d(TAG, "Key: " + deets.getKey());
            Log.d(TAG, "Send: " + Boolean.toString(deets.getSendSysexTo()));
            Log.d(TAG, "Receive: " + Boolean.toString(deets.getReceiveSysexFrom()));
        }
    }

    public byte getManu1(){
        return manu1;
    }
    public byte getManu2(){
        return manu2;
    }

    public byte getProductID(){
        return productID;
    }

    /**
     * Unlike the getters, this also compares the SysEx ID, so equal maker and product bytes with
     * different SysEx IDs give false.
     */
    public boolean isEqualTo(byte mManu1, byte mManu2, byte mProductID, byte mSysexID){
        return ((manu1 == mManu1) && (manu2 == mManu2) && (productID == mProductID) && (sysexID == mSysexID));
    }

    /**
     * Returns the receive flag of the first entry whose key matches, or false when none does.
     */
    public boolean getReceiveSysexFrom(String device) {
        boolean receive = false;
        for (MidiDeviceCommunicationDetails dev : connectedDevices) {
            if (dev.equals(device)) {
                receive = dev.getReceiveSysexFrom();
                break;
            }
        }
        return receive;
    }

    public boolean shouldSendSysexTo(String keyToCheck){
        Log.d(TAG, "shouldSendSysexTo: ");
        for (MidiDeviceCommunicationDetails details : connectedDevices) {
            if (details.equals(keyToCheck) && details.getSendSysexTo()) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnected(String keyToCheck) {

        Log.d(TAG, "isConnected: " + keyToCheck);

        // For an empty key, more than one entry counts as connected. A single entry counts only if
        // its key is set, so a lone placeholder gives false. With no entries the loop below
        // decides.
        if (keyToCheck.isEmpty()) {
            Log.d(TAG, "key is empty");
            if (connectedDevices.size() > 1)
                return true;
            else if (connectedDevices.size() == 1){
                printConnectionDetails();
                if (!connectedDevices.iterator().next().getKey().equals("")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        for (MidiDeviceCommunicationDetails details : connectedDevices) {
            Log.d(TAG, details.getKey() + " " + Boolean.toString(details.equals(keyToCheck)));
            if (details.equals(keyToCheck))
                return true;
        }
        return false;
    }

    /**
     * Fills the empty-key placeholder and keeps that entry's existing flags, or returns if an
     * entry already has this key, or else adds a new entry with both flags on. Which of the first
     * two checks fires depends on HashSet order.
     */
    public void addConnectedDevice(String key){
        Log.d(TAG, "addConnectedDevice");
        for (MidiDeviceCommunicationDetails device : connectedDevices) {
            if (device.equals("")) {
                Log.d(TAG, "Key = '' ");
                device.setKey(key);
                Log.d(TAG, "receive sysex set to: " + Boolean.toString(device.getReceiveSysexFrom()));
                return;
            } else if (device.equals(key)) {
                Log.d(TAG, "Device already exists");
                return;
            }
        }
        Log.d(TAG, "Add new device: " + key);
        connectedDevices.add(new MidiDeviceCommunicationDetails(key));
    }

    public void deviceDisconnected(String key){
        Log.d(TAG, "deviceDisconnected");
        // With several entries, this removes those with this key through the iterator, which
        // permits removal during the loop. With one entry, its key is cleared whatever key is
        // passed, which turns it back into the placeholder.
        if (connectedDevices.size() > 1) {
            Log.d(TAG, "Removing device: " + key);
            Iterator<MidiDeviceCommunicationDetails> i = connectedDevices.iterator();
            while(i.hasNext()){
                MidiDeviceCommunicationDetails details = i.next();
                if (details.getKey().equals(key)){
                    i.remove();
                }
            }
        } else {
            Log.d(TAG, "Removing key for: " + key);
            connectedDevices.iterator().next().setKey("");
        }
    }

    /**
     * Sets both flags on every entry, the placeholder included, but reports only entries that have
     * a key to the processor.
     */
    public void setCommunicationDetails(boolean sendSysexTo,
                                        boolean receiveSysexFrom){
        Log.d(TAG, "setCommunicationDetails: " + Boolean.toString(sendSysexTo) + " " + Boolean.toString(receiveSysexFrom));
        for (MidiDeviceCommunicationDetails dev : connectedDevices){

            Log.d(TAG, dev.getKey());

            dev.setSendSysexTo(sendSysexTo);
            dev.setReceiveSysexFrom(receiveSysexFrom);
            if (!dev.getKey().isEmpty()) {
                MidiProcessor.getMidiProcessor().setCurrentActiveInputSource(dev.getKey(), receiveSysexFrom);
            }
        }
    }

    /**
     * A lone placeholder gives 0, and otherwise the result is the entry count: one keyed entry
     * gives 1, and a placeholder plus one keyed entry gives 2.
     */
    public int numberOfDuplicateDevices(){
        if ((connectedDevices.size() == 1) && (connectedDevices.iterator().next().getKey().equals("")) )
            return 0;
        else
            return connectedDevices.size();
    }

    /**
     * The index is 1-based over HashSet iteration order. For index 2, the first pass skips one
     * entry and the second pass updates the next. An index of 0 or less, or one beyond the entry
     * count, returns false. The chosen entry reports its key to the processor even when that key
     * is empty.
     */
    public boolean setCommunicationDetails(boolean sendSysexTo,
                                           boolean receiveSysexFrom,
                                           int index){

        Iterator<MidiDeviceCommunicationDetails> iterator = connectedDevices.iterator();
        for (int i = 1; i <= index; i++) {
            Log.d(TAG, "i: " + Integer.toString(i));
            if (iterator.hasNext()) {
                if (i == index) {
                    Log.d(TAG, "indexes are equal");
                    MidiDeviceCommunicationDetails connectionDetails = iterator.next();
                    connectionDetails.setCommunicationDetails(sendSysexTo, receiveSysexFrom);
                    return true;
                }
                iterator.next();
            }
        }
        return false;
    }

    /**
     * Per-connection state: the key and the two SysEx flags. The one-argument constructor turns
     * both flags on.
     */
    private class MidiDeviceCommunicationDetails{
        private String key;
        private boolean sendSysexTo;
        private boolean receiveSysexFrom;

        public MidiDeviceCommunicationDetails(String mKey){
            key = mKey;
            sendSysexTo = true;
            receiveSysexFrom = true;
        }

        public MidiDeviceCommunicationDetails(String mKey,
                                              boolean mSysexTo,
                                              boolean mSysexFrom){
            key = mKey;
            sendSysexTo = mSysexTo;
            receiveSysexFrom = mSysexFrom;
        }

        /**
         * Collections never call this, since it does not override equals(Object); it is used only
         * for direct key comparisons.
         */
        public boolean equals(String keyToCheck){
            return key.equals(keyToCheck);
        }

        public void setKey(String mKey){
            key = mKey;
        }

        public String getKey(){
            return key;
        }

        public void setSendSysexTo(boolean value){
            sendSysexTo = value;
        }

        public boolean getSendSysexTo(){
            return sendSysexTo;
        }

        public void setReceiveSysexFrom(boolean value){
            receiveSysexFrom = value;
        }

        public boolean getReceiveSysexFrom(){
            return receiveSysexFrom;
        }

        public void setCommunicationDetails(boolean sendSysexTo,
                                            boolean receiveSysexFrom){
            this.sendSysexTo = sendSysexTo;
            this.receiveSysexFrom = receiveSysexFrom;
            MidiProcessor.getMidiProcessor().setCurrentActiveInputSource(key, receiveSysexFrom);
        }
    }
}
