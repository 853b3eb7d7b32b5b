/*
 * A callback that delivers an untyped Vector of peripherals together with a key.
 */
package com.taldedex.tcmidilibrary;

import java.util.Vector;

public interface DiscoveredPeripheralMethod {

    void onDiscoveredPeripheralMethod(Vector peripherals, String key);
}
