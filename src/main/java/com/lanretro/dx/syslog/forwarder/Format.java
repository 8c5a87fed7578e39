/*
 * Names the six wire framings the syslog writer supports, each pairing a payload style with a
 * trailing newline or a length prefix; of maps a configured name back to its constant.
 */
package com.lanretro.dx.syslog.forwarder;

public enum Format {
    RFC3164_ND("rfc3164-nd"),
    RFC3164_LEN_PREFIX("rfc3164-len-prefix"),
    RFC5424_ND("rfc5424-nd"),
    RFC5424_LEN_PREFIX("rfc5424-len-prefix"),
    EVENT_ND("event-nd"),
    EVENT_LEN_PREFIX("event-len-prefix");

    private final String name;

    Format(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public static Format of(String name) {
        for (Format format : values()) {
            if (format.name.equals(name))
                return format;
        }
        // Matching is exact and case-sensitive, so a null or unknown name fails here.
        throw new IllegalArgumentException("Unknown format: " + name);
    }
}
