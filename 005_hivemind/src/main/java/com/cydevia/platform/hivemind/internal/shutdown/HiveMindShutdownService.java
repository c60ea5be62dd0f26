/*
 * Passes its settings unchanged to the shared shutdown service base and adds no behavior.
 */
package com.cydevia.platform.hivemind.internal.shutdown;

import com.cydevia.platform.spi.shutdown.AbstractShutdownService;

import java.util.List;

public class HiveMindShutdownService extends AbstractShutdownService {

    public HiveMindShutdownService(boolean canStopJVM, int port, String hostname, String catchPhrase, List commands) {
        // Arguments keep the base constructor's order.
        super(canStopJVM, port, hostname, catchPhrase, commands);
    }
}
