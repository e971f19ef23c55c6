/* Stand-in for Play Games Services v2's EventsClient: each event's value is the sum of its increments. */
package com.google.android.gms.games;

import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * load ignores forceReload and lists only events incremented in this app process, not every event
 * configured for the game.
 */
public class EventsClient {
    private final PlayGames.State state;

    EventsClient(PlayGames.State state) {
        this.state = state;
    }

    public void increment(String eventId, int incrementAmount) {
        state.events.merge(eventId, (long) incrementAmount, Long::sum);
    }

    public Task<AnnotatedData<EventBuffer>> load(boolean forceReload) {
        List<Event> events = new ArrayList<>();
        for (Map.Entry<String, Long> entry : state.events.entrySet()) {
            events.add(new Event(entry.getKey(), entry.getValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new EventBuffer(events)));
    }
}
