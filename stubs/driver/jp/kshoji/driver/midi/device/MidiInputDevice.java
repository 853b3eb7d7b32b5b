/*
 * Stands in for the USB MIDI driver's input port, which no registry serves here: the USB device
 * whose bulk IN endpoint UsbMidiDriver reads.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

public final class MidiInputDevice {

    private final UsbDevice usbDevice;

    public MidiInputDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }
}
