/*
 * The screen targets a trigger can point to. TriggerManager maps feed keys with valueOf, so a key
 * must match a name exactly, case included.
 */
package com.lanmetra.util.trigger;

public enum TriggerKey {
    CHAT,
    KEBABMENU
}
