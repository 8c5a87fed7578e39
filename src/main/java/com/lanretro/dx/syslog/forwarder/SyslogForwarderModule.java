/*
 * Forwards message batches over one TCP connection to a configured syslog host, rendering each
 * event through a SyslogWriter in the configured format. The constructor reads host, port (default
 * 514), connect timeout (default 5000 ms), format and retry settings, and init registers the
 * forwarding statistics. forward(MessageBatch) opens the socket lazily, writes the whole batch and
 * returns only after a successful flush. On connect or write failures it closes the socket and
 * sleeps for a backoff pause before retrying the same batch. The socket field is the state shared
 * by forward, write and closeSocket, and the other forward overloads reject their input.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Localhost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogForwarderModule extends ForwarderModule {

    private static final Logger logger = LoggerFactory.getLogger(SyslogForwarderModule.class);

    private final ForwarderStatistics stats;
    private final String host;
    private final int port;
    private final InetSocketAddress address;
    /**
     * Open connection, or null when none is held; forward creates it on demand and closeSocket
     * clears it, so the next pass reconnects.
     */
    private Socket socket;
    private final int timeout;
        
    private final SyslogWriter syslogWriter;
        
    private final RetryHelper retryHelper;

    public SyslogForwarderModule(Settings settings, Source<Message> source) {
        super(settings, source);
        
        stats = new ForwarderStatistics(settings);
        
        FlexMap config = FlexMap.over(settings);
        
        host = config.getRequiredStringNonEmpty("host");
        port = config.getPositiveInteger("port", 514);
        // Connect timeout in milliseconds, passed to Socket.connect.
        timeout = config.getPositiveInteger("timeout", 5000);
        
        // InetSocketAddress tries to resolve the host once, here; if that fails the address stays
        // unresolved and every connect attempt throws UnknownHostException, which is logged and
        // retried.
        address = new InetSocketAddress(host, port);

        // The format name must match one of Format's names exactly, otherwise Format.of throws and
        // construction fails.
        syslogWriter = new SyslogWriter(
            Format.of(config.getRequiredStringNonEmpty("format")),
            Localhost.hostname, 
            "icdx");
        
        retryHelper =  RetryHelper.builder().standardSettings(config).build();
    }

    @Override
    public void init() throws Exception {
        super.init();
        stats.register(statistics());
    }
    
    protected void forward(MessageBatch msg) throws InterruptedException {
        // Created on the first failure and reused across retries of this batch, so each call to
        // forward starts a fresh backoff sequence.
        RetryHelper.Backoff backoff = null;
        
        while (true) {
            
            try {
                if (socket == null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Connecting to {}:{}", host, port);
                    }
                    
                    socket = new Socket();                                        
                    socket.connect(address, timeout);                    
                }
                
                // write returns false after an I/O error while sending; the loop then drops the
                // socket and resends the whole batch, so events written before the error can reach
                // the server twice.
                if (write(msg)) {
                    stats.successful(msg.size());
                    return;
                }
                
            } catch (UnknownHostException | ConnectException ex) {
                // The host did not resolve or the connection was refused; the error is logged and
                // the loop retries.
                logger.warn("Failed to connect to {}:{}.\n{}", host, port, ex.toString());
            } catch (SocketException ex) {
                // Other socket errors are caught only after ConnectException, which is a
                // SocketException subclass, and are treated as bad configuration. The application
                // is asked to exit with status 2, and the thrown InterruptedException ends this
                // call without a retry.
                initiateExit(2, "Invalid configuration: %s:%d.", host, port);
                throw new InterruptedException();
            } catch (IOException ex) {
                logger.warn("Unable to connect to {}:{}.\n{}", host, port, ex.toString());
            }
            
            // Reached only on failure; clearing the socket forces a new connection on the next
            // pass.
            closeSocket();
            
            if (backoff == null) {
                backoff = retryHelper.newBackoff();
            }
            long pause = backoff.nextPauseMillis();
            // toSeconds truncates, so a pause under one second is logged as 0s.
            logger.warn("Will retry to connect to {}:{} in {}s", host, port, 
                TimeUnit.MILLISECONDS.toSeconds(pause));
            // The sleep is interruptible, so an interrupt during the wait leaves forward with
            // InterruptedException.
            Thread.sleep(pause);
        }
    }
    
    protected void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward collection not supported");
    }

    protected void forward(MessageList messageList) {
        throw new UnsupportedOperationException("forward message list not supported");
    }

    protected void forward(Map<String, Object> data, Map<String, Object> meta) {
        throw new UnsupportedOperationException("forward single event not supported");
    }
    
    private boolean write(MessageBatch msg) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending message batch of size {}", msg.size());
        }
        
        try {
            // Events are written one after another to the same stream and flushed once per batch,
            // and success is reported only after the flush.
            OutputStream os = socket.getOutputStream();
            for (Map<String, Object> event : msg) {
                syslogWriter.write(os, event);
            }
            os.flush();
            
            return true;
        } catch (IOException ex) {
            logger.warn("Failed to send data to {}:{}.\n{}", host, port, ex.toString());
            return false;
        }
    }
    
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
                logger.warn("Socket close error.", ex);
            }
            // The field is cleared even if close failed, so the next attempt always opens a new
            // socket.
            socket = null;
        }
    }
}
