/*
 * Runs one session of MidiConnectionManager against a UsbMidiUnit on Robolectric's Android host.
 * Callbacks and a SysEx response handler are registered and the unit's identity is marked for
 * communication before the unit is plugged in. The unit answers the identity request, which should
 * fire the hardware callback, then plays a note on, a control change and a SysEx. Two latches hold
 * the run until each of those callbacks has come. Last, the manager sends a SysEx of its own, and
 * the bytes the unit got are printed as hex.
 */
import android.content.Context;

import com.peldadex.midimanager.MidiConnectionManager;
import com.taldedex.tcmidilibrary.MidiConnectionEvents;
import com.taldedex.tcmidilibrary.MidiEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import usbunit.UsbMidiUnit;

/**
 * What an app does with the library, on a stand-in USB MIDI unit. Android's host here is
 * Robolectric, whose JUnit runner starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiExample {

    /**
     * The identity the manager is told to talk to and the unit reports in its identity reply. The
     * manager test shows that a unit whose identity was never registered gets no SysEx traffic.
     */
    static final byte MANU1 = 0x00, MANU2 = 0x20, PRODUCT = 0x04, SYSEX_ID = 0x01;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each latch waits for one callback: identified for the hardware connection, answered for
        // the SysEx response.
        CountDownLatch identified = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);

        MidiConnectionManager manager = new MidiConnectionManager(context);
        manager.registerConnectionInterface(new MidiConnectionEvents() {
            public void onMidiHardwareConnection(boolean connected, byte manu1, byte manu2, byte productId) {
                System.out.printf("hardware %s: manu %02x %02x, product %02x%n",
                        connected ? "connected" : "disconnected", manu1, manu2, productId);
                identified.countDown();
            }

            public void onMidiVirtualConnection(boolean connected) {
            }
        });
        manager.registerMidiEventsInterface(new MidiEvents() {
            public void onControlChange(int channel, int controller, byte value) {
                System.out.println("control change: channel " + channel + ", controller " + controller + ", value " + value);
            }

            public void onProgramChange(byte program) {
            }

            public void onAfterTouch(byte amount) {
            }

            public void onPitchBend(int channel, int lsb, byte msb) {
            }

            public void onNoteOn(int channel, int note, byte velocity) {
                System.out.println("note on: channel " + channel + ", note " + note + ", velocity " + velocity);
            }

            public void onNoteOff(int channel, int note, byte velocity) {
            }

            public void onMidiTap() {
            }
        });
        manager.communicateWithDevice(MANU1, MANU2, PRODUCT, SYSEX_ID);
        // Matches a SysEx whose id byte is SYSEX_ID, followed by 10 22, with 8 bytes between F0
        // and F7. The one played below, F0 00 01 38 01 10 22 05 06 F7, is such a SysEx.
        manager.addSysexResponseFunction(SYSEX_ID, (byte) 0x10, (byte) 0x22, 8, (message, length) -> {
            System.out.println("sysex response: " + message.subList(0, length));
            answered.countDown();
        });

        UsbMidiUnit unit = new UsbMidiUnit(MANU1, MANU2, PRODUCT, SYSEX_ID);
        unit.plugIn();
        // The result is ignored here. If the host had not sent the identity request, nothing would
        // be answered, and await below would return false after five seconds while the run carries
        // on.
        unit.answerIdentityRequest();
        identified.await(5, TimeUnit.SECONDS);

        // Three messages in one call: note on channel 0 note 60 velocity 100, control change 7 to
        // 90, and the SysEx. play packs each into USB-MIDI packets, and the SysEx spans several.
        unit.play(0x90, 60, 100, 0xb0, 7, 90, 0xf0, 0x00, 0x01, 0x38, SYSEX_ID, 0x10, 0x22, 0x05, 0x06, 0xf7);
        answered.await(5, TimeUnit.SECONDS);

        manager.sendSysexData(new byte[]{(byte) 0xf0, 0x00, 0x01, 0x38, SYSEX_ID, 0x10, 0x23, (byte) 0xf7});
        StringBuilder received = new StringBuilder("unit received:");
        // received() gives only SysEx sent since its last call. answerIdentityRequest already took
        // the identity request, so this holds just the manager's F0…F7.
        for (byte b : unit.received()) {
            received.append(String.format(" %02x", b));
        }
        System.out.println(received);

        unit.unplug();
        manager.close();
    }
}
