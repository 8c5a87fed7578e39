// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.msg;

/**
 * A list of messages; modules that take only batches refuse it.
 */
public class MessageList extends Message {
}
