/*
 * Stands in for the USB MIDI driver's output port, which no registry serves here: it writes
 * USB-MIDI event packets to the device's bulk OUT endpoint.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public final class MidiOutputDevice {

    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public MidiOutputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    /**
     * Sends the message, F0 to F7, as packets of code index 0x4 for each 3 bytes before the last,
     * and 0x5, 0x6 or 0x7 for a last 1, 2 or 3 bytes. The cable is the header's high nibble.
     */
    public void sendMidiSystemExclusive(int cable, byte[] message) {
        byte[] packets = new byte[(message.length + 2) / 3 * 4];
        for (int i = 0, p = 0; i < message.length; i += 3, p += 4) {
            int left = Math.min(3, message.length - i);
            packets[p] = (byte) (cable << 4 | (i + 3 < message.length ? 0x4 : 0x4 + left));
            System.arraycopy(message, i, packets, p + 1, left);
        }
        connection.bulkTransfer(endpoint, packets, packets.length, 0);
    }
}
