/*
 * Stands in for the USB MIDI driver, which no registry serves here: a small working replacement on
 * Android's USB host API, written from MidiConnectionManager's calls and the USB MIDI 1.0 device
 * class spec. It opens each device with a MIDI streaming interface, reads its USB-MIDI event
 * packets and hands each to the callback that its code index number names.
 */
package jp.kshoji.driver.midi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public abstract class UsbMidiDriver {

    private static final int SUBCLASS_MIDI_STREAMING = 3;

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Open devices by device name.
     */
    private final Map<String, OpenDevice> openDevices = new HashMap<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                attach(device);
            } else {
                detach(device);
            }
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the devices already attached, then listens for devices attached and detached.
     */
    public void open() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attach(device);
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Stops listening, then detaches every open device.
     */
    public void close() {
        context.unregisterReceiver(usbReceiver);
        for (OpenDevice open : new ArrayList<>(openDevices.values())) {
            detach(open.usbDevice);
        }
    }

    private void attach(UsbDevice device) {
        if (openDevices.containsKey(device.getDeviceName())) {
            return;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
                    || usbInterface.getInterfaceSubclass() != SUBCLASS_MIDI_STREAMING) {
                continue;
            }
            // Opens the device directly, with no request for the user's permission first. The USB
            // MIDI driver this imitates asks UsbManager for permission before opening a device.
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                return;
            }
            OpenDevice open = new OpenDevice(device, connection, usbInterface);
            openDevices.put(device.getDeviceName(), open);
            onDeviceAttached(device);
            if (open.input != null) {
                onMidiInputDeviceAttached(open.input);
            }
            if (open.output != null) {
                onMidiOutputDeviceAttached(open.output);
            }
            if (open.input != null) {
                open.request.initialize(connection, open.inEndpoint);
                open.start();
            }
            return;
        }
    }

    private void detach(UsbDevice device) {
        OpenDevice open = openDevices.remove(device.getDeviceName());
        if (open == null) {
            return;
        }
        open.reading = false;
        if (open.input != null) {
            open.request.close();
            if (Thread.currentThread() != open) {
                try {
                    open.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            onMidiInputDeviceDetached(open.input);
        }
        if (open.output != null) {
            onMidiOutputDeviceDetached(open.output);
        }
        onDeviceDetached(device);
        open.connection.releaseInterface(open.usbInterface);
        open.connection.close();
    }

    /**
     * One open device, and the thread that reads its bulk IN endpoint one 4-byte packet at a time.
     */
    private class OpenDevice extends Thread {
        final UsbDevice usbDevice;
        final UsbDeviceConnection connection;
        final UsbInterface usbInterface;
        UsbEndpoint inEndpoint;
        MidiInputDevice input;
        MidiOutputDevice output;
        final UsbRequest request = new UsbRequest();
        final ByteArrayOutputStream systemExclusive = new ByteArrayOutputStream();
        volatile boolean reading = true;

        OpenDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbInterface usbInterface) {
            this.usbDevice = usbDevice;
            this.connection = connection;
            this.usbInterface = usbInterface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                    input = new MidiInputDevice(usbDevice);
                } else {
                    output = new MidiOutputDevice(usbDevice, connection, endpoint);
                }
            }
            setDaemon(true);
        }

        @Override
        public void run() {
            ByteBuffer packet = ByteBuffer.allocate(4);
            try {
                while (reading) {
                    packet.clear();
                    if (!request.queue(packet) || connection.requestWait() != request || !reading) {
                        return;
                    }
                    dispatch(packet.array());
                }
            } catch (IllegalStateException closed) {
                // The request was closed by detach while this thread waited on it.
            }
        }

        private void dispatch(byte[] packet) {
            int cable = (packet[0] >> 4) & 0xf;
            int codeIndex = packet[0] & 0xf;
            int byte1 = packet[1] & 0xff;
            int byte2 = packet[2] & 0xff;
            int byte3 = packet[3] & 0xff;
            switch (codeIndex) {
                case 0x0:
                    onMidiMiscellaneousFunctionCodes(input, cable, byte1, byte2, byte3);
                    break;
                case 0x1:
                    onMidiCableEvents(input, cable, byte1, byte2, byte3);
                    break;
                case 0x2:
                case 0x3:
                    if (byte1 == 0xf1) {
                        onMidiTimeCodeQuarterFrame(input, cable, byte2);
                    } else if (byte1 == 0xf3) {
                        onMidiSongSelect(input, cable, byte2);
                    } else if (byte1 == 0xf2) {
                        onMidiSongPositionPointer(input, cable, byte2 | byte3 << 7);
                    } else {
                        onMidiSystemCommonMessage(input, cable, Arrays.copyOfRange(packet, 1, codeIndex + 1));
                    }
                    break;
                case 0x4:
                    systemExclusive.write(packet, 1, 3);
                    break;
                case 0x5:
                case 0x6:
                case 0x7:
                    if (codeIndex == 0x5 && systemExclusive.size() == 0 && byte1 != 0xf7) {
                        // A single-byte system common message, not the end of a SysEx.
                        if (byte1 == 0xf6) {
                            onMidiTuneRequest(input, cable);
                        } else {
                            onMidiSystemCommonMessage(input, cable, new byte[]{packet[1]});
                        }
                        break;
                    }
                    systemExclusive.write(packet, 1, codeIndex - 0x4);
                    byte[] message = systemExclusive.toByteArray();
                    systemExclusive.reset();
                    onMidiSystemExclusive(input, cable, message);
                    break;
                case 0x8:
                    onMidiNoteOff(input, cable, byte1 & 0xf, byte2, byte3);
                    break;
                case 0x9:
                    onMidiNoteOn(input, cable, byte1 & 0xf, byte2, byte3);
                    break;
                case 0xa:
                    onMidiPolyphonicAftertouch(input, cable, byte1 & 0xf, byte2, byte3);
                    break;
                case 0xb:
                    onMidiControlChange(input, cable, byte1 & 0xf, byte2, byte3);
                    break;
                case 0xc:
                    onMidiProgramChange(input, cable, byte1 & 0xf, byte2);
                    break;
                case 0xd:
                    onMidiChannelAftertouch(input, cable, byte1 & 0xf, byte2);
                    break;
                case 0xe:
                    onMidiPitchWheel(input, cable, byte1 & 0xf, byte2 | byte3 << 7);
                    break;
                default:
                    dispatchSingleByte(cable, byte1);
            }
        }

        private void dispatchSingleByte(int cable, int byte1) {
            switch (byte1) {
                case 0xf8:
                    onMidiTimingClock(input, cable);
                    break;
                case 0xfa:
                    onMidiStart(input, cable);
                    break;
                case 0xfb:
                    onMidiContinue(input, cable);
                    break;
                case 0xfc:
                    onMidiStop(input, cable);
                    break;
                case 0xfe:
                    onMidiActiveSensing(input, cable);
                    break;
                case 0xff:
                    onMidiReset(input, cable);
                    break;
                default:
                    onMidiSingleByte(input, cable, byte1);
            }
        }
    }

    public abstract void onDeviceAttached(UsbDevice usbDevice);

    public abstract void onDeviceDetached(UsbDevice usbDevice);

    public abstract void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice);

    public abstract void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

    public abstract void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);

    public abstract void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes);

    public abstract void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive);

    public abstract void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity);

    public abstract void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity);

    public abstract void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure);

    public abstract void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value);

    public abstract void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program);

    public abstract void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure);

    public abstract void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount);

    public abstract void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1);

    public abstract void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int cable, int timing);

    public abstract void onMidiSongSelect(MidiInputDevice sender, int cable, int song);

    public abstract void onMidiSongPositionPointer(MidiInputDevice sender, int cable, int position);

    public abstract void onMidiTuneRequest(MidiInputDevice sender, int cable);

    public abstract void onMidiTimingClock(MidiInputDevice sender, int cable);

    public abstract void onMidiStart(MidiInputDevice sender, int cable);

    public abstract void onMidiContinue(MidiInputDevice sender, int cable);

    public abstract void onMidiStop(MidiInputDevice sender, int cable);

    public abstract void onMidiActiveSensing(MidiInputDevice sender, int cable);

    public abstract void onMidiReset(MidiInputDevice sender, int cable);
}
