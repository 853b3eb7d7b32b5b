/*
 * Bridges a USB MIDI driver to a shared MidiProcessor and keeps a registry of known MIDI devices
 * with per-device sysex send and receive flags. The constructor registers a discovery handler on
 * the processor, then builds and opens a driver whose callbacks track attached input and output
 * ports. Each incoming event is rebuilt into raw MIDI bytes and passed to midi.processMidi
 * together with the USB device id as a decimal string. Every output port that attaches is sent an
 * inquiry sysex, and the discovery handler fills midiDevicesToCommunicateWith from the data it
 * receives. The public methods let callers enable or disable sysex per device or per duplicate,
 * send sysex to the enabled outputs, and register response handlers in the static
 * SysexEngine.functionList, which close() empties.
 */
package com.peldadex.midimanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.taldedex.tcmidilibrary.Constants;
import com.taldedex.tcmidilibrary.DiscoveredPeripheralMethod;
import com.taldedex.tcmidilibrary.MessageResponseMethod;
import com.taldedex.tcmidilibrary.MidiConnectionEvents;
import com.taldedex.tcmidilibrary.MidiEvents;
import com.taldedex.tcmidilibrary.MidiProcessor;
import com.taldedex.tcmidilibrary.SysexEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

public class MidiConnectionManager {

	String TAG = "MidiStatus";

    private UsbMidiDriver usbMidiDriver = null;
    private MidiConnectionEvents connectionEvents;

    /**
     * Attached ports as reported by the driver; each set is used as its own lock by the attach and
     * detach callbacks and by sendSysexData, since driver callbacks and caller methods may run on
     * different threads.
     */
    private Set<MidiInputDevice> midiInputDevices = new HashSet<MidiInputDevice>();
    private Set<MidiOutputDevice> midiOutputDevices = new HashSet<MidiOutputDevice>();
    /**
     * Inquiry message built from library constants, framed by the sysex start and end constants;
     * it goes out unchanged on cable 0 to every output port that attaches.
     */
    private byte[] idRequest = {Constants.MIDI_SYSEX, Constants.SXID_NONREALTIME, Constants.SYSEX_DEVICEID_ALLUNITS,
            Constants.SXID1_INQUIRYMSG, Constants.SXID2_DEVICEINQUIRY, Constants.MIDI_EOX };

	/**
	 * Registry of devices identified by manu1, manu2, productID and sysexID. Entries are added by
	 * communicateWithDevice or by the discovery handler and are never removed in this class; a
	 * detach only calls deviceDisconnected, so registrations and their flags outlast unplugging.
	 */
	private Set<MidiDeviceToCommunicateWith> midiDevicesToCommunicateWith =
			new HashSet<MidiDeviceToCommunicateWith>();

    /**
     * Reused result buffer for getConnectedDevices, which clears and refills this same list on
     * every call.
     */
    private ArrayList<MidiDeviceToCommunicateWith> connectedDevices =
            new ArrayList<MidiDeviceToCommunicateWith>();

	/**
	 * Process-wide singleton from MidiProcessor.getMidiProcessor(), so each manager instance
	 * shares its state and handlers.
	 */
	private MidiProcessor midi;

	/**
	 * MIDI status values; the channel-voice entries have a zero low nibble, so the callbacks OR
	 * the channel number into it to form the status byte.
	 */
	enum Midi_Events {
		NOTE_OFF(0x80),
		NOTE_ON(0x90),
		POLY_AFTER_TOUCH(0xa0),
		CONTROL_CHANGE(0xB0),
		PROGRAM_CHANGE(0xC0),
		CHAN_AFTER_TOUCH(0xD0),
		PITCH_BEND(0xE0),
		SYSEX_START(0xF0),
		SYSEX_END(0xF7),
		QUARTER_TIME(0xF1),
		SONG_POS_PTR(0xF2),
		SONG_SELECT(0xF3),
		TUNE_REQUEST(0xF6),
		TIMING_CLK(0xF8),
		START_CMD(0xFA),
		CONT_CMD(0xFB),
		STOP_CMD(0xFC),
		ACTIVE_SENSING(0xFE),
		RESET(0xFF);

		private int midiEvent;

		// Constructor takes the MIDI status value of the event.
		Midi_Events(int event) {
			this.midiEvent = event;
		}

		/**
		 * Returns the lowest byte of the int, since putInt writes big-endian; for CONTROL_CHANGE
		 * 0xB0 the buffer holds 00 00 00 B0 and the result is (byte)0xB0, which is -80 as a signed
		 * byte.
		 */
		public byte getByte() {
			ByteBuffer b = ByteBuffer.allocate(4).putInt(
					this.midiEvent);
			byte[] result = b.array();
			return result[3];
		}

		public short getShort() {
			ByteBuffer b = ByteBuffer.allocate(4).putInt(
					this.midiEvent);
			b.order(ByteOrder.LITTLE_ENDIAN);
			return b.getShort(0);

		}

		public int getInt() {
			return this.midiEvent;
		}
	}

	/**
	 * Order matters: the processor and its discovery handler are set up before the driver is
	 * opened, so discovery data can be handled as soon as devices attach.
	 */
	public MidiConnectionManager(Context context){

		Log.d(TAG, "MidiConnectionManager instantiated");

		midi = MidiProcessor.getMidiProcessor();
		setMidiPeripheralsDiscoveredHandler();

        // Anonymous driver subclass; every callback closes over this manager's fields, and each
        // received event is keyed by the USB device id string so the processor can keep per-device
        // state.
        usbMidiDriver = new UsbMidiDriver(context) {
            @Override
            public  void onDeviceAttached(@NonNull UsbDevice usbDevice){
                Log.d(TAG, "onDeviceAttached");
                Log.d(TAG, "Device id: " + Integer.toString(usbDevice.getDeviceId()));
                // Registers the device id with the processor as soon as the USB device appears,
                // before any discovery data is received for it.
                midi.setStateAndListenTo(Integer.toString(usbDevice.getDeviceId()));
            }

            @Override
            public void onMidiInputDeviceAttached (@NonNull MidiInputDevice midiInputDevice) {
                Log.d(TAG, "onMidiInputDeviceAttached");
                Log.d(TAG, "Device id: " + Integer.toString(midiInputDevice.getUsbDevice().getDeviceId()));
                synchronized (midiInputDevices) {
                    midiInputDevices.add(midiInputDevice);
                }
            }

            @Override
            public void onMidiOutputDeviceAttached (@NonNull MidiOutputDevice midiOutputDevice) {
                Log.d(TAG, "midiOutputDeviceAttached");
                synchronized (midiOutputDevices) {
                    midiOutputDevices.add(midiOutputDevice);
                }
                // Added to the set first so that sendSysexData can reach the port; the inquiry
                // goes out right after.
                sendIdRequest(midiOutputDevice);
            }

            @Override
            public void onDeviceDetached (@NonNull UsbDevice usbDevice) {
                Log.d(TAG, "onDeviceDetached");
                Log.d(TAG, "Device id: " + Integer.toString(usbDevice.getDeviceId()));
                // Processor state for this id is cleared first; then each registry entry that
                // reports this id as connected gets a disconnect notice and is marked
                // disconnected.
                midi.clearStateFor(Integer.toString(usbDevice.getDeviceId()));
                String deviceToRemove = Integer.toString(usbDevice.getDeviceId());
                for (MidiDeviceToCommunicateWith dev : midiDevicesToCommunicateWith){
                    if (dev.isConnected(deviceToRemove)){
                        Log.d(TAG, "Device is same as one removed: " + dev);
                        // The listener is optional, and it is told about the manufacturer and
                        // product bytes of each matching entry, not about the raw USB id.
                        if (connectionEvents != null){
                            connectionEvents.onMidiHardwareConnection(false,
                                    dev.getManu1(), dev.getManu2(), dev.getProductID());
                        }
                        dev.deviceDisconnected(deviceToRemove);
                    }
                }
            }


            @Override
            public void onMidiInputDeviceDetached (@NonNull MidiInputDevice midiInputDevice) {
                Log.d(TAG, "onMidiInputDeviceDetached");
                synchronized (midiInputDevices) {
                    midiInputDevices.remove(midiInputDevice);
                }
            }

            @Override
            public void onMidiOutputDeviceDetached (@NonNull MidiOutputDevice midiOutputDevice) {
                Log.d(TAG, "onMidiOutputDeviceDetached");
                synchronized (midiOutputDevices) {
                    midiOutputDevices.remove(midiOutputDevice);
                }
            }

            @Override
            public void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
                Log.d(TAG, "onMidiMiscellaneousFunctionCodes");
                // Only devices the processor accepts sysex from get these events forwarded;
                // note-off, system-common and cable events use the same check, while note-on,
                // control change and the real-time messages below are forwarded without it.
                if (midi.shouldReceiveSysexFrom(Integer.toString(sender.getUsbDevice().getDeviceId()))){
                    byte [] midiMessage;

                    // Each int is cut to its low 8 bits by getByteFromInt, and the three bytes are
                    // passed in the order the driver supplied them.
                    midiMessage = new byte[]{
                            getByteFromInt(byte1),
                            getByteFromInt(byte2),
                            getByteFromInt(byte3)
                    };
                    midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
                }
            }

            @Override public void onMidiCableEvents(@NonNull MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {
                Log.d(TAG, "onMidiCableEvents");
                if (midi.shouldReceiveSysexFrom(Integer.toString(sender.getUsbDevice().getDeviceId()))) {
                    byte[] midiMessage;

                    midiMessage = new byte[]{
                            getByteFromInt(byte1),
                            getByteFromInt(byte2),
                            getByteFromInt(byte3)
                    };
                    midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
                }
            }

            @Override public void onMidiSystemCommonMessage(@NonNull MidiInputDevice sender, int cable, byte[] bytes) {
                Log.d(TAG, "onMidiSystemCommonMessage");
                if (midi.shouldReceiveSysexFrom(Integer.toString(sender.getUsbDevice().getDeviceId()))) {
                    midi.processMidi(bytes, Integer.toString(sender.getUsbDevice().getDeviceId()));
                }
            }

            // Unlike the other callbacks, sysex is forwarded without the shouldReceiveSysexFrom
            // check, so discovery replies can reach the processor from devices not yet enabled.
            @Override public void onMidiSystemExclusive(@NonNull MidiInputDevice sender, int cable, byte[] systemExclusive) {
                Log.d(TAG, "onMidiSystemExclusive");

                Log.d(TAG, " # sources: " + Integer.toString(midi.sizeOfMapOfSources()));

                Log.d(TAG, sender.getProductName());
                StringBuilder sysex = new StringBuilder();
                // Formats each byte as two hex digits for the log; for a Byte, %02x prints
                // negative values as unsigned, so -16 is shown as f0.
                for(byte b:systemExclusive){
                    sysex.append(String.format("%02x", b));
                }
                Log.d(TAG, sysex.toString());
                midi.processMidi(systemExclusive, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiNoteOff(@NonNull MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                Log.d(TAG, "onMidiNoteOff");
                if (midi.shouldReceiveSysexFrom(Integer.toString(sender.getUsbDevice().getDeviceId()))) {
                    byte[] midiMessage;

                    // Status byte is 0x80 OR'd with the channel, so channel 5 gives 0x85; note and
                    // velocity follow as single bytes.
                    midiMessage = new byte[]{(byte) (Midi_Events.NOTE_OFF.getByte() | getByteFromInt(channel)), getByteFromInt(note), getByteFromInt(velocity)};
                    midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
                }
            }

            @Override public void onMidiNoteOn(@NonNull MidiInputDevice sender, int cable, int channel, int note, int velocity) {
                Log.d(TAG, "onMidiNoteOn");

                byte [] midiMessage;

                midiMessage = new byte [] {
                        (byte)(Midi_Events.NOTE_ON.getByte() | getByteFromInt(channel)),
                        getByteFromInt(note),
                        getByteFromInt(velocity)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int note, int pressure) {
                Log.d(TAG, "onMidiPolyphonicAftertouch");

                byte [] midiMessage = {
                    (byte)(Midi_Events.POLY_AFTER_TOUCH.getByte() | getByteFromInt(channel)),
                    getByteFromInt(note),
                    getByteFromInt(pressure)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiControlChange(@NonNull MidiInputDevice sender, int cable, int channel, int function, int value) {
                Log.d(TAG, "onMidiControlChange");
                Log.d(TAG, Integer.toString(cable));
                // The cable number is only logged; the message itself carries only the status byte
                // (0xB0 OR'd with the channel), the controller number and its value.
                byte statusByte = (byte)(Midi_Events.CONTROL_CHANGE.getByte() | getByteFromInt(channel));
                midi.processMidi(new byte[] { statusByte, getByteFromInt(function), getByteFromInt(value) }, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiProgramChange(@NonNull MidiInputDevice sender, int cable, int channel, int program) {
                Log.d(TAG, "onMidiProgramChange");
                byte eventByte = Midi_Events.PROGRAM_CHANGE.getByte();
                byte channelByte = getByteFromInt(channel);
                byte programByte = getByteFromInt(program);
                // Program change takes one data byte, so this message is two bytes long, like
                // channel aftertouch below.
                byte [] bytes = new byte[]{ (byte)(eventByte | channelByte), programByte };
                midi.processMidi(bytes, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiChannelAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int pressure) {
                Log.d(TAG, "onMidiChannelAftertouch");
                byte [] midiMessage = {
                    (byte) (Midi_Events.CHAN_AFTER_TOUCH.getByte() | getByteFromInt(channel)),
                    getByteFromInt(pressure)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override public void onMidiPitchWheel(@NonNull MidiInputDevice sender, int cable, int channel, int amount) {
                Log.d(TAG, "onMidiPitchWheel");
                // The 14-bit bend value is split into two 7-bit data bytes, least significant
                // first; for example, 8192 gives 0x00 and 0x40, and 16383 gives 0x7F and 0x7F.
                byte [] midiMessage = {
                    (byte) (Midi_Events.PITCH_BEND.getByte() | getByteFromInt(channel)),
                     getByteFromInt(amount & 0x7f),
                     getByteFromInt((amount >> 7) & 0x7f)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            // The byte is only logged and never passed to the processor.
            @Override
            public void onMidiSingleByte(@NonNull MidiInputDevice sender, int cable, int byte1) {
                Log.d(TAG, "onMidiSingleByte");
            }

            @Override
            public void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice sender, int cable, int timing) {
                Log.d(TAG, "onMidiTimeCodeQuarterFrame");
                // Quarter-frame and song-select messages are the status byte followed by one data
                // byte, with the value cut to its low 8 bits.
                byte [] midiMessage = {
                        Midi_Events.QUARTER_TIME.getByte(),
                        getByteFromInt(timing)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiSongSelect(@NonNull MidiInputDevice sender, int cable, int song) {
                Log.d(TAG, "onMidiSongSelect");
                byte [] midiMessage = {
                        Midi_Events.SONG_SELECT.getByte(),
                        getByteFromInt(song)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiSongPositionPointer(@NonNull MidiInputDevice sender, int cable, int position) {
                Log.d(TAG, "onMidiSongPositionPointer");
                // Same 7-bit split as pitch bend: position 300 (0x12C) gives 0x2C and then 0x02.
                byte [] midiMessage = {
                        Midi_Events.SONG_POS_PTR.getByte(),
                        getByteFromInt(position & 0x7f),
                        getByteFromInt((position >> 7) & 0x7f)
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiTuneRequest(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiTuneRequest");
                // Tune request and the real-time messages below are single status bytes with no
                // data bytes.
                byte [] midiMessage = {
                        Midi_Events.TUNE_REQUEST.getByte() };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiTimingClock(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiTimingClock");
                byte [] midiMessage = {
                        Midi_Events.TIMING_CLK.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiStart(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiStart");
                byte [] midiMessage = {
                        Midi_Events.START_CMD.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiContinue(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiContinue");
                byte [] midiMessage = {
                        Midi_Events.CONT_CMD.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiStop(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiStop");
                byte [] midiMessage = {
                        Midi_Events.STOP_CMD.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiActiveSensing(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiActiveSensing");
                byte [] midiMessage = {
                        Midi_Events.ACTIVE_SENSING.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }

            @Override
            public void onMidiReset(@NonNull MidiInputDevice sender, int cable) {
                Log.d(TAG, "onMidiReset");
                byte [] midiMessage = {
                        Midi_Events.RESET.getByte()
                };
                midi.processMidi(midiMessage, Integer.toString(sender.getUsbDevice().getDeviceId()));
            }
        };
        // Opening the driver starts the attach callbacks for devices that are already plugged in
        // and for later ones.
        if (usbMidiDriver != null) {
            Log.d(TAG, "opening usbDriver");
            usbMidiDriver.open();
        }
    }

	/**
	 * Debug dump only; it reads both port sets and the registry without changing them.
	 */
	public void displaycurrentDevices(){
		Log.d(TAG, "displaycurrentOutputDevices");

		Log.d(TAG, "#  output devices: " + Integer.toString(midiOutputDevices.size()));
		for (MidiOutputDevice dev: midiOutputDevices){
			Log.d(TAG, "Output Device: " + dev.getProductName());
			Log.d(TAG, "Device id: " + Integer.toString(dev.getUsbDevice().getDeviceId()));
		}

		Log.d(TAG, "#  input devices: " + Integer.toString(midiInputDevices.size()));
		for (MidiInputDevice dev: midiInputDevices){
			Log.d(TAG, "Input Device: " + dev.getProductName());
			Log.d(TAG, "Device id: " + Integer.toString(dev.getUsbDevice().getDeviceId()));
		}

		Log.d(TAG, " -- ");

		Log.d(TAG, "Devices to communicate with ");

		for (MidiDeviceToCommunicateWith device: midiDevicesToCommunicateWith){
			Log.d(TAG, "Duplicates: " + Integer.toString(device.numberOfDuplicateDevices()));
			device.printConnectionDetails();
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops the connect and disconnect notices, since
	 * both call sites check for null.
	 */
	public void registerConnectionInterface(MidiConnectionEvents connectionInterface){
		connectionEvents = connectionInterface;
	}

	/**
	 * Goes straight to the singleton processor, so the events interface applies to every manager
	 * instance.
	 */
	public void registerMidiEventsInterface(MidiEvents eventsInterface){
		MidiProcessor.getMidiProcessor().setMidiEventsInterface(eventsInterface);
	}

	/**
	 * Returns the duplicate count of the first registry entry matching all four identity bytes, or
	 * -1 when none matches.
	 */
	public int getAmountOfDuplicates(byte manu1, byte manu2, byte productID, byte sysexID)
        {
            for (MidiDeviceToCommunicateWith device: midiDevicesToCommunicateWith){
				if (device.isEqualTo(manu1, manu2, productID, sysexID)){
					return device.numberOfDuplicateDevices();
				}
			}
			return -1;
		}

	/**
	 * Acts on the first matching entry only. It returns true whenever the duplicate index passes
	 * the range check, even if setCommunicationDetails reports failure, and false when no entry
	 * matches or the index is too large.
	 */
	public boolean setCommunicationWithDuplicate(byte manu1, byte manu2, byte productID, byte sysexID,
                                                 int duplicate, boolean sendTo, boolean receiveFrom){
		boolean result = false;

        for (MidiDeviceToCommunicateWith device: midiDevicesToCommunicateWith){
            if (device.isEqualTo(manu1, manu2, productID, sysexID)){
                Log.d(TAG, "Found equal device");
                Log.d(TAG, "# duplicates: " + Integer.toString(device.numberOfDuplicateDevices()));
                // The index is accepted when it is less than or equal to the duplicate count; with
                // a count of 2, indices 0, 1 and 2 all reach setCommunicationDetails.
                if (device.numberOfDuplicateDevices() >= duplicate){
                    if (!device.setCommunicationDetails(sendTo, receiveFrom, duplicate)){
                        Log.d(TAG,"Duplicate's communication details not set");
                    }
                    result = true;
                }
                // Stops after the first match whether or not the index was accepted.
                break;
            }
        }
		return result;
	}

	/**
	 * Works on an entry the caller already holds, such as one from getConnectedDevices; unlike the
	 * byte-based overload, it returns true only when setCommunicationDetails succeeds.
	 */
	public boolean setCommunicationWithDuplicate(MidiDeviceToCommunicateWith device,
                                                 int duplicate,
												 boolean sendTo,
												 boolean receiveFrom){

		boolean result = false;
        device.printConnectionDetails();
        Log.d(TAG, "duplicate passed in: " + Integer.toString(duplicate));
        Log.d(TAG,"duplicates: " + Integer.toString(device.numberOfDuplicateDevices()));

        if (device.numberOfDuplicateDevices() >= duplicate){
            if (!device.setCommunicationDetails(sendTo, receiveFrom, duplicate)){
                Log.d(TAG,"Duplicate's communication details not set");
            }
            else {
                result = true;
            }
        }
		return result;
	}

    /**
     * Fills the shared list with the registry entries whose isConnected("") check passes; callers
     * that keep an earlier result will see it change on the next call.
     */
    public ArrayList<MidiDeviceToCommunicateWith> getConnectedDevices (){
        connectedDevices.clear();
        for (MidiDeviceToCommunicateWith device: midiDevicesToCommunicateWith){
            if (device.isConnected("")){
                connectedDevices.add(device);
            }
        }

        return connectedDevices;
    }

	/**
	 * The buffer goes to each attached output port on cable 0, once for each registry entry whose
	 * shouldSendSysexTo accepts that port's id, so ports no entry enables get nothing.
	 */
	public void sendSysexData(byte[] buffer){
		Log.d(TAG, "Send all syx in one go: " + Integer.toString(buffer.length));

		// Holding the output set's lock keeps a detach callback from changing the set while it is
		// being iterated.
		synchronized (midiOutputDevices) {
			for (MidiOutputDevice device : midiOutputDevices) {
				Log.d(TAG, "Sending preset to: " + device.getProductName());
				String outputDeviceKey = Integer.toString(device.getUsbDevice().getDeviceId());

				for (MidiDeviceToCommunicateWith deviceToCommunicate : midiDevicesToCommunicateWith) {
					if (deviceToCommunicate.shouldSendSysexTo(outputDeviceKey)) {
						Log.d(TAG, "Sending sysex to: " + outputDeviceKey);
						device.sendMidiSystemExclusive(0, buffer);
					}
				}
			}
		}
	}

	/**
	 * Appends to a static list shared by all instances; duplicates are not checked, and close()
	 * clears the whole list.
	 */
	public void addSysexResponseFunction(byte sysexID, byte modelID, byte msgId, int msgLength, MessageResponseMethod method ){
		SysexEngine.functionList.add(new SysexEngine.FunctionItem(sysexID, modelID, msgId, msgLength, method));
		Log.d(TAG,"# functions: " + Integer.toString(SysexEngine.functionList.size()));
	}

	/**
	 * Every matching entry, not just the first, gets both send and receive turned on; when none
	 * matches, a new entry with an empty USB id is added without setting any flags here.
	 */
	public void communicateWithDevice(byte manu1, byte manu2, byte productID, byte sysexID){
		Log.d(TAG, "communicateWithDevice");
		boolean deviceExists = false;
	    for(MidiDeviceToCommunicateWith device : midiDevicesToCommunicateWith){
		    if (device.isEqualTo(manu1, manu2, productID, sysexID)){
			    Log.d(TAG, "Already receiving from device");
			    device.setCommunicationDetails(true, true);
			    deviceExists = true;
		    }
	    }

		if (!deviceExists){
			midiDevicesToCommunicateWith.add(new MidiDeviceToCommunicateWith(manu1, manu2, productID, sysexID, ""));
		}
    }
		
    /**
     * Same lookup as the overload above, but it applies the given flags to every matching entry
     * and also to a newly created entry before adding it to the registry.
     */
    public void communicateWithDevice(byte manu1, byte manu2, byte productID, byte sysexID, boolean sendTo, boolean receiveFrom){
		Log.d(TAG, "communicateWithDevice : " + Boolean.toString(sendTo) + " " + Boolean.toString(receiveFrom));
	    boolean deviceExists = false;
	    for(MidiDeviceToCommunicateWith device : midiDevicesToCommunicateWith){
		    if (device.isEqualTo(manu1, manu2, productID, sysexID)){
			    Log.d(TAG, "Already communicating with device");
			    deviceExists = true;
			    device.setCommunicationDetails(sendTo, receiveFrom);
		    }
	    }

		if (!deviceExists){
			MidiDeviceToCommunicateWith midiDev = new MidiDeviceToCommunicateWith(manu1, manu2, productID, sysexID, "");
			midiDev.setCommunicationDetails(sendTo, receiveFrom);
			midiDevicesToCommunicateWith.add(midiDev);
		}
	}

	/**
	 * Applies to registered entries only; a device discovered later is added with both flags off
	 * by the discovery handler.
	 */
	public void setCommunicationForAllDevices(boolean sendSysexToDevice, boolean receiveSysexFromDevice) {
		for(MidiDeviceToCommunicateWith device :  midiDevicesToCommunicateWith){
            device.setCommunicationDetails(sendSysexToDevice, receiveSysexFromDevice);
        }
	}

	/**
	 * Clearing the static function list removes the response handlers added by every instance, not
	 * only this one.
	 */
	public void close(){
        if (usbMidiDriver != null){
            Log.d(TAG, "closing usbDriver");
            usbMidiDriver.close();
        }

        SysexEngine.functionList.clear();
    }

	/**
	 * Keeps the low 8 bits of the value: 300 (0x0000012C) is written big-endian, and index 3 holds
	 * 0x2C.
	 */
	private byte getByteFromInt(int value) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(4).putInt(value);
		byte[] array = byteBuffer.array();
		return array[3];
	}

	private void setMidiPeripheralsDiscoveredHandler(){
		Log.d(TAG, "setMidiPeripheralsDiscoveredHandler");

		// Runs for each discovered device. It notifies the listener, then either links the USB id
		// to every matching registry entry or records an unregistered device.
		midi.setDeviceDiscoveredHandler(new DiscoveredPeripheralMethod() {
			@Override
			public void onDiscoveredPeripheralMethod(Vector data, String UsbID) {
				Log.d(TAG, "onDiscoveredPeripheralMethod: " + data.toString());

				// Reads the identity from fixed positions 4 to 7 of the discovery data; the
				// elements must be Byte objects, or the casts throw.
				byte sysexID = (Byte) data.elementAt(4);
				byte manu1 = (Byte) data.elementAt(5);
				byte manu2 = (Byte) data.elementAt(6);
				byte productID = (Byte) data.elementAt(7);

				// The connect notice is sent for every discovered device, registered or not.
				if (connectionEvents != null){
					connectionEvents.onMidiHardwareConnection(true, manu1, manu2, productID);
				}

				boolean deviceAlreadyExists = false;
				for(MidiDeviceToCommunicateWith dev : midiDevicesToCommunicateWith){
					if (dev.isEqualTo(manu1, manu2, productID, sysexID)){
						Log.d(TAG, "Device connected that user registered: " + UsbID);

						dev.addConnectedDevice(UsbID);
						// The processor is told whether to accept input from this USB id, based on
						// the entry's receive flag for that id.
						midi.setCurrentActiveInputSource(UsbID, dev.getReceiveSysexFrom(UsbID));
						deviceAlreadyExists = true;
					}
				}

				// Unregistered devices are still tracked, so they can show up in
				// getConnectedDevices and get disconnect notices, but they exchange no sysex until
				// a caller enables them.
				if (!deviceAlreadyExists){
					Log.d(TAG, "Device connected that user didn't register");

					MidiDeviceToCommunicateWith newDevice = new MidiDeviceToCommunicateWith(
							manu1, manu2, productID, sysexID, UsbID);

					newDevice.addConnectedDevice(UsbID);
                    newDevice.setCommunicationDetails(false, false);
					midiDevicesToCommunicateWith.add(newDevice);
				}

				Log.d(TAG, "# devices to communicate with : " + Integer.toString(midiDevicesToCommunicateWith.size()));
				Log.d(TAG, "# sources: " + Integer.toString(midi.sizeOfMapOfSources()));
			}
		});
	}

	/**
	 * Sent on cable 0 as a single sysex packet.
	 */
	private void sendIdRequest(MidiOutputDevice device){
		Log.d(TAG, "Send id request to: " + Integer.toString(device.getUsbDevice().getDeviceId()));
		device.sendMidiSystemExclusive(0, idRequest);
	}
}
