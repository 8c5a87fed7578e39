// Stand-in for the unpublished framework library's class of the same name.
package com.lanretro.lib.msg;

import java.util.HashMap;

/**
 * Holds a module's settings by name.
 */
public class Settings extends HashMap<String, Object> {
}
