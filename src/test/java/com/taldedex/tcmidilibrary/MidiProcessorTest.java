/*
 * Tests MidiProcessor directly by feeding byte arrays to processMidi under source keys "a" and
 * "b", with no USB in between. setUp registers both sources, turns receive on only for "a",
 * installs an EventRecorder into a plain list and adds one response to SysexEngine's static
 * function list. tearDown empties that static list and clears both sources.
 */
package com.taldedex.tcmidilibrary;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiProcessorTest {

    final MidiProcessor midi = MidiProcessor.getMidiProcessor();
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        midi.setStateAndListenTo("a");
        midi.setStateAndListenTo("b");
        // Only "a" receives. The per-source test relies on "b" having receive off, so b's SysEx
        // calls no response.
        midi.setCurrentActiveInputSource("a", true);
        midi.setMidiEventsInterface(new EventRecorder(events));
        SysexEngine.functionList.add(new SysexEngine.FunctionItem((byte) 1, (byte) 0x10, (byte) 0x22, 8,
                (message, length) -> events.add("response " + message.subList(0, length))));
    }

    @After
    public void tearDown() {
        SysexEngine.functionList.clear();
        midi.clearStateFor("a");
        midi.clearStateFor("b");
    }

    void play(String key, int... bytes) {
        // Casts each 0–255 int to a byte, so F0 is passed as -16.
        byte[] message = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            message[i] = (byte) bytes[i];
        }
        midi.processMidi(message, key);
    }

    @Test
    public void messagesAssembleAcrossCallsWithRunningStatusAndClocksInside() {
        // Running status 93 carries across calls: 100 completes note 60, and 61 then 0 form a
        // second note on, with the F8 clock between them ignored. B2 and C5 run on the same way,
        // C5 taking one data byte per message.
        play("a", 0x93, 60);
        play("a", 100, 61, 0xf8, 0, 0xb2);
        play("a", 7, 90, 10, 64, 0xc5, 3, 4);
        assertEquals(List.of("noteOn 3 60 100", "noteOn 3 61 0", "cc 2 7 90", "cc 2 10 64",
                "program 3", "program 4"), events);
    }

    @Test
    public void sysexAbortedByANewStatusCallsNoResponse() {
        // The 90 cuts the SysEx short. Note on 60 100 plays, the stray F7 ends nothing, and only
        // the second, whole SysEx calls the response.
        play("a", 0xf0, 0x00, 0x01, 0x38, 1, 0x10, 0x22, 5, 6, 0x90, 60, 100, 0xf7);
        play("a", 0xf0, 0x00, 0x01, 0x38, 1, 0x10, 0x22, 5, 6, 0xf7);
        assertEquals(List.of("noteOn 0 60 100", "response [0, 1, 56, 1, 16, 34, 5, 6]"), events);
    }

    @Test
    public void eachSysexIsCollectedAloneAndAShortOneEndsQuietly() {
        List<Integer> sizes = new ArrayList<>();
        SysexEngine.functionList.add(new SysexEngine.FunctionItem((byte) 1, (byte) 0x10, (byte) 0x23, 7,
                (message, length) -> sizes.add(message.size())));
        // F0 7E F7 is too short and calls nothing. Each of the next two matches 10 23 with 7
        // bytes, and both sizes being 7 shows no bytes left over from an earlier SysEx.
        play("a", 0xf0, 0x7e, 0xf7);
        play("a", 0xf0, 0x00, 0x01, 0x38, 1, 0x10, 0x23, 5, 0xf7);
        play("a", 0xf0, 0x00, 0x01, 0x38, 1, 0x10, 0x23, 6, 0xf7);
        assertEquals(List.of(7, 7), sizes);
    }

    @Test
    public void aDiscoveryHandlerSetAfterTheSourcesGetsTheIdentityReply() {
        // subList(4, 8) of the reply without F0 picks the SysEx id, both maker bytes and the
        // product, giving [1, 0, 32, 4]. The reply comes from "b", whose receive flag is off.
        midi.setDeviceDiscoveredHandler(
                (peripherals, key) -> events.add("discovered " + key + " " + peripherals.subList(4, 8)));
        play("b", 0xf0, 0x7e, 0x7f, 0x06, 0x02, 1, 0x00, 0x20, 0x04, 0, 0, 0, 1, 0xf7);
        assertEquals(List.of("discovered b [1, 0, 32, 4]"), events);
    }

    @Test
    public void eachSourceKeepsItsOwnMessageAndReceiveFlag() {
        play("a", 0x90, 60);
        play("b", 0x91, 61, 1, 0xf0, 0x00, 0x01, 0x38, 1, 0x10, 0x22, 5, 6, 0xf7);
        play("a", 100);
        assertEquals(List.of("noteOn 1 61 1", "noteOn 0 60 100"), events);
    }

    @Test
    public void systemCommonStatusEndsRunningStatus() {
        // F3 song select takes 5 as its data byte. 10 64 then have no running status and give
        // nothing.
        play("a", 0xb0, 7, 90, 0xf3, 5, 10, 64);
        assertEquals(List.of("cc 0 7 90"), events);
    }
}
