/*
 * Renders one event map onto an output stream, framed by a Format. The RFC 3164 and RFC 5424
 * variants build a syslog header in a reused StringBuilder and then append the event as JSON. The
 * header holds a priority from severity_id, a timestamp, host and application, and for RFC 5424 a
 * message id from type_id plus an origin element. The event variants send the JSON alone. Each
 * payload is either ended by a newline or preceded by its UTF-8 byte length and a space. Because
 * one builder serves every call on an instance, concurrent writes on the same writer would
 * overwrite each other's header.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyslogWriter {
    /**
     * RFC 3164 timestamps carry no year or zone and use English month names and the system time
     * zone.
     */
    private static final DateTimeFormatter RFC_3164_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("MMM dd HH:mm:ss", Locale.ENGLISH);

    private final Format format;
    /**
     * Prebuilt " host application" text with a leading space, appended right after the timestamp
     * in both header styles.
     */
    private final String hostApp;
    /**
     * Cleared with setLength(0) at the start of every header build, so its contents are valid only
     * until the next write.
     */
    private final StringBuilder sb = new StringBuilder(4096);
    
    public SyslogWriter(Format format, String hostName, String application) {
        this.format = Objects.requireNonNull(format, "format");
        hostApp = " " + Objects.requireNonNull(hostName, "hostName") + " " + 
            Objects.requireNonNull(application, "application");
    }

    
    /**
     * Priority is the user facility 1 times 8 plus a syslog severity. For example, severity_id 4
     * gives 8 + 3 = 11, written as <11>. A severity_id that is absent or not an Integer, a Long
     * included, falls back to <14>.
     */
    private static void appendPri(StringBuilder sb, Map<String, Object> event) {
        Object severityObject = event.get("severity_id");
        if (severityObject instanceof Integer) {
            int severity = (Integer)severityObject;
            // severity | priority
            //     2      13      USER.NOTICE
            //     3      12      USER.WARNING
            //     4      11      USER.ERR
            //     5      10      USER.CRIT
            //     6       8      USER.EMERG
            // unknown    14      USER.INFO
            switch (severity) {
                case 2:
                    sb.append("<13>");
                    break;
                case 3:
                    sb.append("<12>");
                    break;
                case 4:
                    sb.append("<11>");
                    break;
                case 5:
                    sb.append("<10>");
                    break;
                case 6:
                    sb.append("<8>");
                    break;
                default:
                    sb.append("<14>");
                    break;
            }            
        } else {
            // unknown    14      USER.INFO
            sb.append("<14>");
        }        
    }
    
    private StringBuilder makeRfc3164(Map<String, Object> event) {
        sb.setLength(0);
        appendPri(sb, event);
        // The timestamp is taken at write time, not read from the event.
        RFC_3164_TIMESTAMP_FORMATTER.formatTo(ZonedDateTime.now(), sb);
        sb.append(hostApp)
            .append(": ");
        return Json.toString(event, sb);
    }

    
    private static Pattern literalPattern(String literal) {
        return Pattern.compile(literal, Pattern.LITERAL);
    }

    private static final Pattern QUOTE_PATTERN = literalPattern("\"");
    private static final Pattern BACKSLASH_PATTERN = literalPattern("\\");
    private static final Pattern CLOSE_BRACKET_PATTERN = literalPattern("]");
    
    /**
     * The contains check skips regex work when the character is absent; quoteReplacement makes the
     * backslashes in the replacement literal text instead of group references.
     */
    private static String escape(String str, String target, Pattern pattern, String replacement) {
        if (str.contains(target)) {
            return pattern.matcher(str).replaceAll(Matcher.quoteReplacement(replacement));
        }
        return str;
    }

    /**
     * For example, the value a"b]c becomes a\"b\]c and a\b becomes a\\b, the three escapes RFC
     * 5424 requires inside parameter values.
     */
    private static String paramValueEscape(String str) {
        // backslashes first, so the escapes added below are not doubled
        str = escape(str, "\\", BACKSLASH_PATTERN, "\\\\");
        str = escape(str, "\"", QUOTE_PATTERN, "\\\"");
        str = escape(str, "]", CLOSE_BRACKET_PATTERN, "\\]");
        return str;
    }

    /**
     * Appends ' name="value"' only when the event holds the field; non-string values are written
     * through their string form with no escaping or truncation.
     */
    private static void appendParam(StringBuilder sb, Map<String, Object> event, String eventField, String paramName, int max) {
        Object value = event.get(eventField);
        if (value != null) {
            sb.append(' ').append(paramName).append("=\"");
            if (value instanceof String) {
                String str = (String)value;
                // Truncation is applied before escaping, so no escape sequence is split; max of
                // zero or less means no limit.
                if (max > 0) {
                    if (str.length() > max) {
                        // For example, a 60-character product_name with max 48 keeps its first 48
                        // characters; the cut counts Java chars, not bytes.
                        str = str.substring(0, max);
                    }
                }
                sb.append(paramValueEscape(str));
            } else {
                sb.append(value);
            }
            
            sb.append('"');
        }
    }
    
    private static void appendDeviceIP(StringBuilder sb, Map<String, Object> event) {
        // A max of -1 leaves the IP value untruncated.
        appendParam(sb, event, "device_ip", "ip", -1);
    }
    
    private StringBuilder makeRfc5424(Map<String, Object> event) {
        sb.setLength(0);
        appendPri(sb, event);
        // Header version 1, followed by the timestamp.
        sb.append("1 ");
        // Instant.toString gives an ISO-8601 UTC time such as 2000-01-01T00:00:00Z, as RFC 5424
        // requires; cut to microseconds, as RFC 5424 allows at most six fraction digits.
        sb.append(Instant.now().truncatedTo(ChronoUnit.MICROS).toString());        
        sb.append(hostApp);
        // The space ends the app-name, and the "-" is the nil PROCID; MSGID follows, taken from
        // type_id or "-" when the key is absent.
        sb.append(" - ");
        sb.append(event.getOrDefault("type_id", "-"));      
        // The origin element is emitted even when all three fields are missing, giving "[origin]".
        sb.append(" [origin");
        appendDeviceIP(sb, event);
        appendParam(sb, event, "product_name", "software", 48);
        appendParam(sb, event, "product_ver", "swVersion", 32);
        sb.append("] ");
        return Json.toString(event, sb);
    }
    
    public void write(OutputStream os, Map<String, Object> event) throws IOException {
        switch (format) {
            case RFC3164_ND:
                // The newline is appended to the builder before encoding, so header, JSON and
                // terminator go out in a single write.
                os.write(makeRfc3164(event).append('\n').toString().getBytes(StandardCharsets.UTF_8));
                break;
            case RFC3164_LEN_PREFIX: {
                // The prefix counts UTF-8 bytes, not characters: a message of 121 characters, one
                // of them é, encodes to 122 bytes, so the frame starts with "122 ".
                byte[] bytes = makeRfc3164(event).toString().getBytes(StandardCharsets.UTF_8);
                os.write(Integer.toString(bytes.length).getBytes(StandardCharsets.UTF_8));
                // Writes the single space byte that separates the length from the message.
                os.write(' ');
                os.write(bytes);
                break;
            }
            case RFC5424_ND:
                os.write(makeRfc5424(event).append('\n').toString().getBytes(StandardCharsets.UTF_8));
                break;
            case RFC5424_LEN_PREFIX: {
                byte[] bytes = makeRfc5424(event).toString().getBytes(StandardCharsets.UTF_8);
                os.write(Integer.toString(bytes.length).getBytes(StandardCharsets.UTF_8));
                os.write(' ');
                os.write(bytes);
                break;
            }
            case EVENT_ND:
                // The event formats send only the bytes from Json.toBytes, with no syslog header.
                os.write(Json.toBytes(event));
                os.write('\n');
                break;
            case EVENT_LEN_PREFIX: {
                byte[] bytes = Json.toBytes(event);
                os.write(Integer.toString(bytes.length).getBytes(StandardCharsets.UTF_8));
                os.write(' ');
                os.write(bytes);
                break;
            }
        }
    }
}
