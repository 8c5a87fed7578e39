/*
 * Checks the bytes SyslogWriter produces for one event in each format: the RFC 3164 and RFC 5424
 * headers with their priority, timestamp, host and app name, the escaping and cutting of
 * structured-data values, and framing by newline or by a UTF-8 byte-length prefix. Format.of is
 * checked to accept exactly each constant's own name.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.util.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyslogWriterTest {

    private static String write(String format, Map<String, Object> event) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The host "host1" and app name "icdx" appear in every expected header below.
        new SyslogWriter(Format.of(format), "host1", "icdx").write(os, event);
        return os.toString(StandardCharsets.UTF_8);
    }

    @Test
    void rfc3164GivesPriorityEnglishTimestampHostAppAndJson() throws IOException {
        String record = write("rfc3164-nd", Map.of("severity_id", 2));
        // Read as facility times 8 plus severity, severity_id 2 gives 8+5, 6 gives 8+0, and a
        // missing one gives 8+6.
        assertEquals("<13>", record.substring(0, 4));
        // Characters 4 to 18 are the 15-character "Mmm dd hh:mm:ss" timestamp.
        assertTrue(record.substring(4, 19).matches(
            "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d\\d \\d\\d:\\d\\d:\\d\\d"), record);
        assertEquals(" host1 icdx: {\"severity_id\":2}\n", record.substring(19));
        assertTrue(write("rfc3164-nd", Map.of("severity_id", 6)).startsWith("<8>"));
        assertTrue(write("rfc3164-nd", Map.of("message", "m")).startsWith("<14>"));
    }

    @Test
    void rfc5424GivesHeaderEscapedStructuredDataAndJson() throws IOException {
        Map<String, Object> event = Map.of("severity_id", 2, "type_id", 7, "device_ip", "127.0.0.1",
            "product_name", "Acme \"Pro\" a=b \\ [x]", "product_ver", "1.0");
        // Split into at most three parts: priority with version 1, the UTC timestamp, and the rest
        // of the record.
        String[] parts = write("rfc5424-nd", event).split(" ", 3);
        assertEquals("<13>1", parts[0]);
        assertTrue(parts[1].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d{1,6})?Z"), parts[1]);
        // The procid is "-", type_id 7 becomes the message id, and within values only the quote,
        // backslash and closing bracket are escaped; the opening bracket is left as it is.
        assertEquals("host1 icdx - 7 [origin ip=\"127.0.0.1\" software=\"Acme \\\"Pro\\\" a=b \\\\ [x\\]\""
            + " swVersion=\"1.0\"] " + Json.toString(event, new StringBuilder()) + "\n", parts[2]);
    }

    @Test
    void rfc5424CutsSoftwareBeforeEscaping() throws IOException {
        // 50 characters are cut to 48, ending at the bracket, and only then escaped, so the added
        // backslash does not count toward the limit; with no type_id the message id is "-".
        String record = write("rfc5424-nd", Map.of("product_name", "a".repeat(47) + "]bc"));
        assertTrue(record.contains(" - - [origin software=\"" + "a".repeat(47) + "\\]\"] "), record);
    }

    @Test
    void framesEventsWithNewlineOrUtf8ByteLength() throws IOException {
        Map<String, Object> event = Map.of("message", "é");
        assertEquals("{\"message\":\"é\"}\n", write("event-nd", event));
        // "é" takes two bytes in UTF-8, so the 15-character JSON is 16 bytes; the prefix counts
        // bytes and is followed by a space, with no newline after the record.
        assertEquals("16 {\"message\":\"é\"}", write("event-len-prefix", event));
        for (String format : List.of("rfc3164-len-prefix", "rfc5424-len-prefix")) {
            String record = write(format, event);
            int space = record.indexOf(' ');
            assertEquals(record.substring(space + 1).getBytes(StandardCharsets.UTF_8).length,
                Integer.parseInt(record.substring(0, space)));
            assertTrue(record.endsWith("{\"message\":\"é\"}"), record);
        }
    }

    @Test
    void formatOfTakesTheSixNamesExactly() {
        for (Format format : Format.values()) {
            assertSame(format, Format.of(format.toString()));
        }
        // Names are case-sensitive, so an upper-case name is refused.
        assertThrows(IllegalArgumentException.class, () -> Format.of("RFC5424-ND"));
    }
}
