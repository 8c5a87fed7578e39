// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Names this machine.
 */
public final class Localhost {

    /**
     * This machine's host name, or "localhost" where the look-up fails.
     */
    public static final String hostname = lookUp();

    private Localhost() {
    }

    private static String lookUp() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            return "localhost";
        }
    }
}
