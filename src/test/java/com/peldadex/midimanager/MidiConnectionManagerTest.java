/*
 * Tests MidiConnectionManager end to end on Robolectric with UsbMidiUnits plugged in and out.
 * Every callback the manager makes becomes a line of text in one blocking queue, which next()
 * reads with a five-second timeout. setUp registers a connection listener, an EventRecorder and a
 * SysEx response for ID, 10 22 and length 8 before any unit appears. Events arrive asynchronously,
 * so tests call sync() before asserting that nothing arrived. The tests cover discovery and
 * registration, detach and replug, channel and clock events, SysEx matching, send and receive
 * flags, duplicate units, status logging and close.
 */
package com.peldadex.midimanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.taldedex.tcmidilibrary.EventRecorder;
import com.taldedex.tcmidilibrary.MidiConnectionEvents;
import com.taldedex.tcmidilibrary.SysexEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import usbunit.UsbMidiUnit;

@RunWith(RobolectricTestRunner.class)
public class MidiConnectionManagerTest {

    /**
     * Identity bytes shared by every unit here. Only the product id differs: 04 for the registered
     * unit, 05 for a second one.
     */
    static final byte M1 = 0x00, M2 = 0x20, PRODUCT = 0x04, ID = 0x01;
    /**
     * The line EventRecorder writes for note on channel 15, note 0, velocity 0, which sync plays.
     * No test plays that note otherwise.
     */
    static final String MARKER = "noteOn 15 0 0";
    /**
     * Matches the response registered in setUp: id 01, then 10 22, and 8 bytes between F0 and F7.
     */
    static final byte[] SYSEX = {(byte) 0xf0, 0x00, 0x01, 0x38, ID, 0x10, 0x22, 0x05, 0x06, (byte) 0xf7};
    /**
     * What the response logs for SYSEX. The message has no F0 or F7, and bytes print as signed
     * decimals, so 0x38 shows as 56 and 0x22 as 34.
     */
    static final String RESPONSE = "response [0, 1, 56, 1, 16, 34, 5, 6]";

    /**
     * Filled from callback threads while the test thread polls it. A LinkedBlockingQueue takes
     * both.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    MidiConnectionManager manager;

    @Before
    public void setUp() {
        manager = new MidiConnectionManager(RuntimeEnvironment.getApplication());
        manager.registerConnectionInterface(new MidiConnectionEvents() {
            public void onMidiHardwareConnection(boolean connected, byte manu1, byte manu2, byte productId) {
                events.add("hardware " + connected + " " + manu1 + " " + manu2 + " " + productId);
            }

            public void onMidiVirtualConnection(boolean connected) {
            }
        });
        manager.registerMidiEventsInterface(new EventRecorder(events));
        manager.addSysexResponseFunction(ID, (byte) 0x10, (byte) 0x22, 8,
                (message, length) -> events.add("response " + message.subList(0, length)));
    }

    @After
    public void tearDown() {
        if (manager != null) {
            manager.close();
        }
    }

    String next() throws InterruptedException {
        // Returns null after five seconds with nothing queued, so a missing event fails the
        // assertEquals against null instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Plays a note on that every unit's events pass, and waits for it: what the unit played before
     * it has been handled.
     */
    void sync(UsbMidiUnit unit) throws InterruptedException {
        // The queue keeps order, so reaching MARKER means every earlier event is queued. If the
        // unit's earlier bytes produced any event, next() returns that line first and this
        // assertion fails, so sync also proves nothing else came.
        unit.play(0x9f, 0, 0);
        assertEquals(MARKER, next());
    }

    /**
     * Checks that the manager sent the identity request and reported the unit, then syncs. The
     * product id prints signed, so 0x05 gives "hardware true 0 32 5".
     */
    UsbMidiUnit plugIn(byte productID) throws Exception {
        UsbMidiUnit unit = new UsbMidiUnit(M1, M2, productID, ID);
        unit.plugIn();
        assertTrue(unit.answerIdentityRequest());
        assertEquals("hardware true 0 32 " + productID, next());
        sync(unit);
        return unit;
    }

    /**
     * Widens signed bytes back to the 0–255 ints play takes. Without & 0xff, F0 would become -16
     * and play would not see a SysEx start or find its F7.
     */
    static int[] ints(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            ints[i] = bytes[i] & 0xff;
        }
        return ints;
    }

    @Test
    public void attachedUnitReceivesTheIdentityRequest() throws Exception {
        // No identity is registered and the unit never answers, yet the manager still sends it the
        // identity request.
        UsbMidiUnit unit = new UsbMidiUnit(M1, M2, PRODUCT, ID);
        unit.plugIn();
        assertArrayEquals(UsbMidiUnit.IDENTITY_REQUEST, unit.received());
    }

    @Test
    public void discoveryKeepsAnUnregisteredUnitOffUntilItIsRegistered() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        plugIn(PRODUCT);
        assertEquals(1, manager.getConnectedDevices().size());

        // Product 05 is not registered, but the unit is counted as connected. Its SysEx calls no
        // response, as sync shows, and sendSysexData sends it nothing.
        UsbMidiUnit stranger = plugIn((byte) 0x05);
        assertEquals(2, manager.getConnectedDevices().size());
        stranger.play(ints(SYSEX));
        sync(stranger);
        manager.sendSysexData(SYSEX);
        assertEquals(0, stranger.received().length);

        // Registering the identity while the unit is connected takes effect at once, with no
        // replug: its next SysEx reaches the response and it receives the send.
        manager.communicateWithDevice(M1, M2, (byte) 0x05, ID);
        stranger.play(ints(SYSEX));
        assertEquals(RESPONSE, next());
        manager.sendSysexData(SYSEX);
        assertArrayEquals(SYSEX, stranger.received());
    }

    @Test
    public void detachReportsTheUnitAndReplugResumesItsFlags() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        UsbMidiUnit unit = plugIn(PRODUCT);
        // The last two flags are send then receive, as the asserts after the replug show. false,
        // true stops sendSysexData reaching the unit while its own SysEx still reaches the
        // response.
        manager.communicateWithDevice(M1, M2, PRODUCT, ID, false, true);

        unit.unplug();
        // Detach reports the unit as disconnected and leaves no connected record.
        assertEquals("hardware false 0 32 4", next());
        assertTrue(manager.getConnectedDevices().isEmpty());

        // Replugging keeps the flags set before the unplug.
        unit.plugIn();
        assertTrue(unit.answerIdentityRequest());
        assertEquals("hardware true 0 32 4", next());
        sync(unit);
        assertEquals(1, manager.getConnectedDevices().size());
        manager.sendSysexData(SYSEX);
        assertEquals(0, unit.received().length);
        unit.play(ints(SYSEX));
        assertEquals(RESPONSE, next());
    }

    @Test
    public void channelEventsReachMidiEvents() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        UsbMidiUnit unit = plugIn(PRODUCT);
        // Channel is the low nibble of the status byte, so 92 gives channel 2 and B1 channel 1.
        // Program change and aftertouch callbacks carry no channel. Pitch bend E3 10 40 reports
        // lsb 16 and msb 64 separately.
        unit.play(0x92, 60, 100, 0x82, 60, 64, 0xb1, 7, 90, 0xc5, 10, 0xd6, 33, 0xe3, 0x10, 0x40);
        assertEquals("noteOn 2 60 100", next());
        assertEquals("noteOff 2 60 64", next());
        assertEquals("cc 1 7 90", next());
        assertEquals("program 10", next());
        assertEquals("aftertouch 33", next());
        assertEquals("pitch 3 16 64", next());

        // This unit never answers the identity request. sync shows its note off gives no event and
        // it raises no hardware line.
        UsbMidiUnit stranger = new UsbMidiUnit(M1, M2, (byte) 0x05, ID);
        stranger.plugIn();
        stranger.play(0x82, 60, 64);
        sync(stranger);
    }

    @Test
    public void tapsOnceEvery24ClocksAndAtTheFirstClockAfterStartOrContinue() throws Exception {
        UsbMidiUnit unit = plugIn(PRODUCT);
        int[] clocks = new int[23];
        // Together with the clock played after FA, these make 24 clocks. Only the first of them
        // taps, and the 25th clock taps again.
        Arrays.fill(clocks, 0xf8);

        unit.play(0xfa, 0xf8);
        assertEquals("tap", next());
        unit.play(clocks);
        sync(unit);
        unit.play(0xf8);
        assertEquals("tap", next());
        // Stop, clock, continue, clock yields exactly one tap, and the final sync confirms no
        // second one.
        unit.play(0xfc, 0xf8, 0xfb, 0xf8);
        assertEquals("tap", next());
        sync(unit);
    }

    @Test
    public void sysexResponsesMatchIdsWildcardsAndLength() throws Exception {
        // 7F 7F matches any SysEx id and any next byte. With 23 and length 7, F0 00 01 38 05 33 23
        // 09 F7 gives 7 bytes and matches.
        manager.addSysexResponseFunction((byte) 0x7f, (byte) 0x7f, (byte) 0x23, 7,
                (message, length) -> events.add("wildcard " + message.subList(0, length)));
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        UsbMidiUnit unit = plugIn(PRODUCT);

        unit.play(ints(SYSEX));
        assertEquals(RESPONSE, next());
        unit.play(0xf0, 0x00, 0x01, 0x38, 0x05, 0x33, 0x23, 0x09, 0xf7);
        assertEquals("wildcard [0, 1, 56, 5, 51, 35, 9]", next());

        // Three near misses: 7 bytes where 8 are wanted, 9 bytes, and 11 in place of 10. None has
        // 23 for the wildcard, and sync proves none was queued.
        unit.play(0xf0, 0x00, 0x01, 0x38, ID, 0x10, 0x22, 0x05, 0xf7);
        unit.play(0xf0, 0x00, 0x01, 0x38, ID, 0x10, 0x22, 0x05, 0x06, 0x07, 0xf7);
        unit.play(0xf0, 0x00, 0x01, 0x38, ID, 0x11, 0x22, 0x05, 0x06, 0xf7);
        sync(unit);
    }

    @Test
    public void sendSysexDataReachesOnlyUnitsWithSendOn() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID, false, true);
        manager.communicateWithDevice(M1, M2, (byte) 0x05, ID);
        UsbMidiUnit quiet = plugIn(PRODUCT);
        UsbMidiUnit listening = plugIn((byte) 0x05);

        manager.sendSysexData(SYSEX);
        assertEquals(0, quiet.received().length);
        assertArrayEquals(SYSEX, listening.received());

        // Sets send and receive on for every connected device, which the sends below confirm for
        // both units.
        manager.setCommunicationForAllDevices(true, true);
        manager.sendSysexData(SYSEX);
        assertArrayEquals(SYSEX, quiet.received());
        assertArrayEquals(SYSEX, listening.received());
    }

    @Test
    public void duplicatesAreCountedAndSwitchedOneByOne() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        UsbMidiUnit first = plugIn(PRODUCT);
        UsbMidiUnit second = plugIn(PRODUCT);
        // Two plugged units with one identity count as two duplicates, while getConnectedDevices
        // holds a single record. An identity with no connected unit gives -1.
        assertEquals(2, manager.getAmountOfDuplicates(M1, M2, PRODUCT, ID));
        assertEquals(-1, manager.getAmountOfDuplicates(M1, M2, (byte) 0x05, ID));
        List<MidiDeviceToCommunicateWith> records = new ArrayList<>(manager.getConnectedDevices());
        assertEquals(1, records.size());

        // The test does not fix which unit index 1 is, so it finds out from which unit received
        // nothing. That unit's own SysEx then gets no response while the other's does.
        assertTrue(manager.setCommunicationWithDuplicate(M1, M2, PRODUCT, ID, 1, false, false));
        manager.sendSysexData(SYSEX);
        boolean firstOff = first.received().length == 0;
        assertNotEquals(firstOff, second.received().length == 0);
        UsbMidiUnit off = firstOff ? first : second;
        off.play(ints(SYSEX));
        sync(off);
        (firstOff ? second : first).play(ints(SYSEX));
        assertEquals(RESPONSE, next());

        // The overload taking a record switches the same duplicate as the identity form.
        assertTrue(manager.setCommunicationWithDuplicate(records.get(0), 1, true, true));
        manager.sendSysexData(SYSEX);
        assertArrayEquals(SYSEX, first.received());
        assertArrayEquals(SYSEX, second.received());

        // Index 3 is out of range for two duplicates, so both forms return false.
        assertFalse(manager.setCommunicationWithDuplicate(M1, M2, PRODUCT, ID, 3, true, true));
        assertFalse(manager.setCommunicationWithDuplicate(records.get(0), 3, true, true));

        second.unplug();
        assertEquals("hardware false 0 32 4", next());
        // Unplugging one duplicate lowers the count to 1 and leaves the record list equal to
        // before.
        assertEquals(1, manager.getAmountOfDuplicates(M1, M2, PRODUCT, ID));
        assertEquals(records, manager.getConnectedDevices());
    }

    @Test
    public void displaycurrentDevicesLogsPortsAndRecords() throws Exception {
        manager.communicateWithDevice(M1, M2, PRODUCT, ID);
        UsbMidiUnit unit = plugIn(PRODUCT);
        ShadowLog.clear();
        manager.displaycurrentDevices();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MidiStatus")) {
            logged.add(item.msg);
        }
        // The logged key equals the Android device id. With the DeviceId shadow this is bus × 1000
        // plus address, such as 1002.
        String id = Integer.toString(unit.getDevice().getDeviceId());
        String name = unit.getDevice().getProductName();
        assertTrue(logged.toString(), logged.containsAll(List.of("Output Device: " + name,
                "Input Device: " + name, "Device id: " + id, "Duplicates: 1", "Key: " + id,
                "Send: true", "Receive: true")));
    }

    @Test
    public void closeStopsEventsAndDropsResponseFunctions() throws Exception {
        UsbMidiUnit unit = plugIn(PRODUCT);
        manager.close();
        // Nulled so tearDown does not close the manager a second time.
        manager = null;
        assertEquals("hardware false 0 32 4", next());
        // close empties SysexEngine's static function list, including the response added in setUp.
        assertTrue(SysexEngine.functionList.isEmpty());
        assertThrows(IllegalStateException.class, () -> unit.play(0x90, 60, 100));
    }
}
