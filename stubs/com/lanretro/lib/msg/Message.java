// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.msg;

/**
 * The base class of what modules take from a source.
 */
public class Message {
}
