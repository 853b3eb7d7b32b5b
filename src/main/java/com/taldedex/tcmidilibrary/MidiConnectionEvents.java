/*
 * Callbacks for connection changes: a hardware connection names the unit by two manufacturer bytes
 * and a product ID, while a virtual one reports only its state.
 */
package com.taldedex.tcmidilibrary;

public interface MidiConnectionEvents {

    void onMidiHardwareConnection(boolean bConnection,
                                  byte cManufacturerBytes1,
                                  byte cManufacturerBytes2,
                                  byte cProductId);

    void onMidiVirtualConnection(boolean bConnection);
}
