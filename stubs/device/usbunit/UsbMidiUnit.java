/*
 * Stand-in for a USB MIDI unit on the Android host that Robolectric runs: it builds the unit's
 * UsbDevice, plugs it in and out as Android's USB host does, plays MIDI bytes to the host as
 * USB-MIDI event packets, gives back the SysEx the host sent it, and answers the identity request.
 * Its two shadows, named in robolectric.properties, give each device the id Android gives it and
 * the unit the connection the host opened to it.
 */
package usbunit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbMidiUnit {

    public static final byte[] IDENTITY_REQUEST = {(byte) 0xf0, 0x7e, 0x7f, 0x06, 0x01, (byte) 0xf7};

    private static int lastAddress = 1;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final byte manu1, manu2, productID, sysexID;
    private final UsbDevice device;

    public UsbMidiUnit(byte manu1, byte manu2, byte productID, byte sysexID) {
        this.manu1 = manu1;
        this.manu2 = manu2;
        this.productID = productID;
        this.sysexID = sysexID;
        UsbInterface midiStreaming = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midiStreaming.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{midiStreaming});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++lastAddress), 0x1220,
                productID, 0, 0, 0, "Unit maker", "MIDI unit " + lastAddress, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, true, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void plugIn() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    public void unplug() {
        shadowOf(usbManager).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays whole MIDI messages, each one USB-MIDI packet, a SysEx as many as it takes.
     */
    public void play(int... midi) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        for (int i = 0; i < midi.length; ) {
            int status = midi[i];
            int length;
            int codeIndex;
            if (status == 0xf0 || status == 0xf7 || status < 0x80) { // SysEx, up to and with F7
                length = Math.min(3, indexOfEnd(midi, i) + 1 - i);
                codeIndex = midi[i + length - 1] == 0xf7 ? 0x4 + length : 0x4;
            } else if (status >= 0xf8 || status == 0xf6) {
                length = 1;
                codeIndex = status == 0xf6 ? 0x5 : 0xf;
            } else {
                length = status == 0xf1 || status == 0xf3 || (status & 0xe0) == 0xc0 ? 2 : 3;
                codeIndex = status < 0xf0 ? status >> 4 : length;
            }
            packets.write(codeIndex);
            for (int b = 0; b < 3; b++) {
                packets.write(b < length ? midi[i + b] : 0);
            }
            i += length;
        }
        shadowOf(connection()).writeIncomingData(packets.toByteArray());
    }

    private static int indexOfEnd(int[] midi, int from) {
        while (midi[from] != 0xf7) {
            from++;
        }
        return from;
    }

    /**
     * The MIDI bytes of the SysEx packets the host has sent since the last call.
     */
    public byte[] received() throws IOException {
        InputStream fromHost = shadowOf(connection()).getOutgoingDataStream();
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        byte[] packet = new byte[4];
        while (fromHost.available() >= 4 && fromHost.read(packet) == 4) {
            int codeIndex = packet[0] & 0xf;
            midi.write(packet, 1, codeIndex == 0x4 ? 3 : codeIndex - 0x4);
        }
        return midi.toByteArray();
    }

    /**
     * Reads what the host sent; when it is the identity request, plays the identity reply, whose 12
     * bytes after F0 hold sysexID, manu1, manu2 and productID at 4 to 7.
     */
    public boolean answerIdentityRequest() throws IOException {
        if (!Arrays.equals(received(), IDENTITY_REQUEST)) {
            return false;
        }
        play(0xf0, 0x7e, 0x7f, 0x06, 0x02, sysexID, manu1, manu2, productID, 0, 0, 0, 1, 0xf7);
        return true;
    }

    private UsbDeviceConnection connection() {
        return ((Host) Shadow.extract(usbManager)).connections.get(device.getDeviceName());
    }

    /**
     * Gives a device the id Android gives it from its name: /dev/bus/usb/001/002 is 1002.
     */
    @Implements(UsbDevice.class)
    public static class DeviceId {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /**
     * Keeps the connection the host opened to each device, the unit's end of the cable.
     */
    @Implements(UsbManager.class)
    public static class Host extends ShadowUsbManager {
        final Map<String, UsbDeviceConnection> connections = new HashMap<>();

        @Override
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            connections.put(device.getDeviceName(), connection);
            return connection;
        }
    }
}
