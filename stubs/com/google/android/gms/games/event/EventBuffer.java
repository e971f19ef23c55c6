/* Stand-in for Play Games Services v2's EventBuffer: loaded events. */
package com.google.android.gms.games.event;

import java.util.Iterator;
import java.util.List;

public class EventBuffer implements Iterable<Event> {
    private final List<Event> events;

    public EventBuffer(List<Event> events) {
        this.events = events;
    }

    @Override
    public Iterator<Event> iterator() {
        return events.iterator();
    }

    /** Empties the buffer; events frozen before stay. */
    public void release() {
        events.clear();
    }
}
