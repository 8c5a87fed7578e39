/*
 * Status module for the syslog forwarder that adds no behaviour and passes settings, message
 * source and destination sink unchanged to its base class.
 */
package com.lanretro.dx.syslog.forwarder;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {

    public StatusModule(Settings settings, Source<Message> source, Sink<Message> dest) {
        super(settings, source, dest);
    }
}
