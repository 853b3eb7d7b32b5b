/*
 * A callback that hands back an untyped Vector of results along with the request ID.
 */
package com.taldedex.tcmidilibrary;

import java.util.Vector;

public interface MessageResponseMethod {

    void onMessageResponseMethod(Vector vPreset,
                                 int nRequestId);
}
