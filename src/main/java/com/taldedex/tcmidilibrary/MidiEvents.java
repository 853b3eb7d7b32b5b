/*
 * Callbacks for channel messages (notes, controllers, program change, aftertouch and pitch bend),
 * plus a separate tap event.
 */
package com.taldedex.tcmidilibrary;

public interface MidiEvents {

    void onControlChange(int nChannelNumber,
                         int nControllerNumber,
                         byte cControllerValue);

    /**
     * Program change and aftertouch receive no channel argument, unlike the other channel
     * callbacks.
     */
    void onProgramChange(byte cProgramNumber);

    void onAfterTouch(byte cAmount);

    void onPitchBend(int nChannelNumber,
                     int nPitchBendNumber,
                     byte cPitchBendRotation);

    void onNoteOn(int nChannelNumber,
                  int  nNoteNumber,
                  byte cVelocity);

    void onNoteOff(int nChannelNumber,
                   int nNoteNumber,
                   byte cVelocity);

    void onMidiTap();
}
