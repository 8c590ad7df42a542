/*
 * Bounded ring of preallocated Event objects. enqueue writes type and data into the slot at
 * writeIndex and marks it pending, dequeue hands out the slot at readIndex itself, and both
 * indices wrap modulo capacity. A handed-out slot stays pending until the consumer clears it, so
 * enqueue refuses to overwrite it even when size says there is room. Every method locks the queue
 * itself.
 */
package net.belralia.client.events;

public class EventQueue {
    
    private int capacity;
    
    private Event[] events;
    
    private int readIndex;
    
    private int writeIndex;
    
    private int size;
    
    public EventQueue(final int capacity) {
        
        this.capacity = 100;
        
        events = new Event[this.capacity];
        
        for (int index = 0; index < events.length; index++) {
            
            events[index] = new Event();
        }
        
        readIndex = 0;
        writeIndex = 0;
        size = 0;
    }
    
    /**
     * Fails both when full and when the slot at writeIndex is still pending, and in either case
     * leaves size and writeIndex unchanged.
     */
    private synchronized boolean enqueue(final int type, final Object publisher,
            final Object data) {
        
        boolean enqueued = false;
        
        if (!isFull()) {
            
            // get next event in write queue
            Event event = events[writeIndex];
            
            if (!event.isPending()) {
                
                // set next event in write queue
                event.setContent(type, data);
                event.setPending(true);
                
                size++;
                writeIndex = (writeIndex + 1) % capacity;
                
                enqueued = true;
            }
        }
        
        return enqueued;
    }
    
    private synchronized boolean isFull() {
        
        return size == capacity;
    }
    
    public final synchronized boolean isEmpty() {
        
        return size == 0;
    }
    
    public final synchronized boolean containsType(final int type) {
        
        boolean found = false;
        
        if (!isEmpty()) {
            // The bound is tested before the next slot's type, so the stale slot at writeIndex is
            // never matched.
            for (int index = readIndex; events[index].getType() != type;) {
                
                index = ++index % capacity;
                if (index == writeIndex)
                    return found;
            }
            return true;
        }
        
        return found;
    }
    
    public final synchronized boolean add(final int type,
            final Object publisher, final Object data) {
        
        return enqueue(type, null, data);
    }
    
    /**
     * Returns null when empty. The returned Event is the live slot, valid until the caller clears
     * its pending flag and a later enqueue reuses it.
     */
    public final synchronized Event dequeue() {
        
        Event event = null;
        
        if (!isEmpty()) {
            event = events[readIndex];
            size--;
            readIndex = ++readIndex % capacity;
        }
        
        return event;
    }
}
