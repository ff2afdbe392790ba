/*
 * The JSON parser sets the public fields directly; is_unlock defaults to 0, and name and url
 * default to empty.
 */
package com.tools.countdown.bean;

/** An alarm sound; {@code playIng} is local UI state and is never serialized. */
public class DeviceBean {
    public int id;
    public String name = "";
    public String url = "";
    public int is_unlock;
    public transient boolean playIng;

    public boolean isPlayIng() {
        return playIng;
    }
}
