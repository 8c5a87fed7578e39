/*
 * Runs the syslog forwarder as a command: the first argument names a properties file whose entries
 * become the settings, each line of standard input is parsed into one batch, and the forwarder
 * runs on the main thread until input ends. Once it returns, the status module is asked once for
 * the statistics, each status event is printed as a JSON line, and the process exits with the code
 * the forwarder recorded.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Forwards the batches read from standard input, one JSON array of events a line, then prints the
 * status as one JSON line and exits with the forwarder's exit code.
 */
public class Main {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The anonymous subclass keeps the full generic type, so Jackson builds a list of maps rather
     * than a raw list.
     */
    private static final TypeReference<List<Map<String, Object>>> EVENTS = new TypeReference<>() { };

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        Settings settings = new Settings();
        // Properties keys are Objects, so each is cast to String; the values stay as loaded
        // strings.
        properties.forEach((name, value) -> settings.put((String) name, value));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        SyslogForwarderModule forwarder = new SyslogForwarderModule(settings, () -> readBatch(input));
        forwarder.init();
        // The status below is only printed after run returns.
        forwarder.run();

        // The source yields one empty Message and then null, so status is requested exactly once.
        Iterator<Message> requests = List.of(new Message()).iterator();
        new StatusModule(settings, () -> requests.hasNext() ? requests.next() : null, status -> {
            for (Map<String, Object> event : (MessageBatch) status) {
                System.out.println(Json.toString(event, new StringBuilder()));
            }
        }).run();
        // Called after the status is printed, so that output is not lost.
        System.exit(forwarder.exitCode());
    }

    /**
     * Reads one line as a batch of events; returns null at the end of input.
     */
    private static Message readBatch(BufferedReader input) {
        try {
            String line = input.readLine();
            // A null line is end of input and ends the source; any other line must be a JSON array
            // of objects.
            return line == null ? null : new MessageBatch(MAPPER.readValue(line, EVENTS));
        } catch (IOException ex) {
            // Jackson's parse errors are IOExceptions too, so bad JSON surfaces here unchecked,
            // since the source's take declares only InterruptedException.
            throw new UncheckedIOException(ex);
        }
    }
}
