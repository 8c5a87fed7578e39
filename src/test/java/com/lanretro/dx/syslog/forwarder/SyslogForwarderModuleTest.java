/*
 * Drives the forwarder module against a loopback server socket: it checks that events arrive one
 * per line in batch order and are counted in the status, that sending waits and retries until a
 * server listens on the port, and that the constructor refuses bad settings.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SyslogForwarderModuleTest {

    private static Settings settings(int port, String format) {
        Settings settings = new Settings();
        settings.put("host", "127.0.0.1");
        settings.put("port", Integer.toString(port));
        settings.put("format", format);
        // A 50 ms first pause keeps the retry test short.
        settings.put("retry_pause", "50");
        return settings;
    }

    private static Source<Message> source(Message... messages) {
        Iterator<Message> iterator = List.of(messages).iterator();
        // After the last message the source returns null, which marks it exhausted.
        return () -> iterator.hasNext() ? iterator.next() : null;
    }

    private static MessageBatch batch(String... messages) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String message : messages) {
            events.add(Map.of("message", message));
        }
        return new MessageBatch(events);
    }

    private static ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        // Lets the retry test bind a port that its probe socket has just closed.
        server.setReuseAddress(true);
        // Accept fails after 10 s rather than hanging the test.
        server.setSoTimeout(10000);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    private static List<String> receive(ServerSocket server, int count) throws Exception {
        List<String> lines = new ArrayList<>();
        try (Socket socket = server.accept()) {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // If the peer closes early, readLine adds nulls, so the list still reaches count and
            // the assertion fails instead of looping.
            while (lines.size() < count) {
                lines.add(reader.readLine());
            }
        }
        return lines;
    }

    @Test
    void forwardsBatchesInOrderAndReportsTheCount() throws Exception {
        try (ServerSocket server = listen(0)) {
            Settings settings = settings(server.getLocalPort(), "event-nd");
            SyslogForwarderModule module = new SyslogForwarderModule(settings,
                source(batch("a", "b"), batch("c")));
            module.init();
            // run finishes on this thread before accept is called; the connection and the three
            // lines wait in the listening socket's backlog and buffers.
            module.run();

            assertEquals(List.of("{\"message\":\"a\"}", "{\"message\":\"b\"}", "{\"message\":\"c\"}"),
                receive(server, 3));
            List<String> status = new ArrayList<>();
            new StatusModule(settings, source(new Message()), message -> {
                for (Map<String, Object> event : (MessageBatch) message) {
                    status.add(Json.toString(event, new StringBuilder()).toString());
                }
            }).run();
            // Three events over two batches give a single status event counting 3 successful.
            assertEquals(List.of("{\"successful\":3}"), status);
            assertEquals(0, module.exitCode());
        }
    }

    @Test
    void retriesUntilTheServerListens() throws Exception {
        int port;
        // The port is learned and then freed, so nothing listens when the module starts.
        try (ServerSocket probe = listen(0)) {
            port = probe.getLocalPort();
        }
        SyslogForwarderModule module = new SyslogForwarderModule(settings(port, "event-nd"),
            source(batch("late")));
        module.init();
        Thread thread = new Thread(module);
        thread.start();
        // Gives the module time to try, and fail, while nothing listens.
        Thread.sleep(200);
        try (ServerSocket server = listen(port)) {
            assertEquals(List.of("{\"message\":\"late\"}"), receive(server, 1));
        }
        // Bounded so a module that never finishes cannot hang the test.
        thread.join(10000);
    }

    @Test
    void refusesInvalidSettings() {
        // Three refusals expected from the constructor: no host, port 0, and the unknown format
        // name "syslog".
        Settings noHost = settings(514, "event-nd");
        noHost.remove("host");
        assertThrows(IllegalArgumentException.class, () -> new SyslogForwarderModule(noHost, source()));
        assertThrows(IllegalArgumentException.class,
            () -> new SyslogForwarderModule(settings(0, "event-nd"), source()));
        assertThrows(IllegalArgumentException.class,
            () -> new SyslogForwarderModule(settings(514, "syslog"), source()));
    }
}
