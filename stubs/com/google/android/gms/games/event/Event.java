/* Stand-in for Play Games Services v2's Event: an event id and its value. */
package com.google.android.gms.games.event;

public class Event {
    private final String name;
    private final long value;

    public Event(String name, long value) {
        this.name = name;
        this.value = value;
    }

    /** A copy that outlives its buffer. */
    public Event freeze() {
        return new Event(name, value);
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }
}
