/*
 * Receives dispatched events, and accepts filters by type before handleEvent is called.
 */
package net.belralia.client.events;

public interface EventListener {
    
    void handleEvent(Event event);
    
    boolean accepts(int type);
}
