/*
 * Delivers posted events on its own worker thread. post fills a slot in a bounded EventQueue and
 * wakes the worker, which takes events in order and passes each to every registered listener whose
 * accepts returns true for its type. The dispatcher's lock guards the listener table, start and
 * stop, and the wait/notify handshake, while the queue's own lock makes check-and-add atomic for
 * coalesced types. start must be called before anything is delivered, and stop ends the loop by
 * setting the flag and interrupting the wait.
 */
package net.belralia.client.events;

import net.belralia.client.Placeholder;

public class EventDispatcher implements Runnable {
    
    private Thread thread;
    
    private EventListener[] listeners;
    
    private EventQueue queue;
    
    private String name;
    
    private boolean stopped;
    
    public EventDispatcher(final String name, final Placeholder placeholder) {
        
        super();
        
        // Fixed table of 20 listener slots: addListener fills the first null one and throws once
        // all are taken.
        this.listeners = new EventListener[20];
        this.queue = new EventQueue(100);
        this.name = name;
        // Starts stopped so that start creates the thread, and a second start while running does
        // nothing.
        this.stopped = true;
    }
    
    public final synchronized void start() {
        
        if (stopped) {
            stopped = false;
            
            thread = new Thread(this, name);
            thread.start();
        }
    }
    
    /**
     * Returns false when the queue is full or its next write slot is still being dispatched.
     * Returns true when a coalesced type was already waiting, even though nothing new was added
     * and this data is dropped.
     */
    public final boolean post(final int type, final Object data) {
        
        boolean posted = false;
        
        // these event types are queued at most once
        switch (type) {
        
        case 10:
        
        case 12:
        
        case 43:
            
            posted = true;
            break;
        
        default:
            break;
        }
        
        if (posted) {
            
            // Holding the queue's monitor makes containsType and add one step, so two threads
            // posting the same type cannot both enqueue it.
            synchronized (queue) {
                
                if (queue.containsType(type)) {
                    posted = true;
                } else {
                    posted = queue.add(type, null, data);
                }
            }
            
        } else {
            
            posted = queue.add(type, null, data);
        }
        
        if (posted) {
            
            synchronized (this) {
                notify();
            }
        }
        
        return posted;
    }
    
    public final synchronized boolean addListener(
            final EventListener listener) {
        
        boolean added = false;
        
        for (int index = 0; index < listeners.length; index++) {
            
            if (listeners[index] == null) {
                
                listeners[index] = listener;
                added = true;
                
                break;
            }
        }
        
        if (!added) {
            throw new IllegalArgumentException("Failed to add listener!");
        }
        
        return added;
    }
    
    public final synchronized void stop() {
        
        // Setting the flag before the interrupt lets the worker, woken out of wait, leave at the
        // while test.
        stopped = true;
        
        try {
            
            if (thread != null)
                thread.interrupt();
            
        } catch (final Exception ex) {
            
        } finally {
            
            thread = null;
        }
    }
    
    @Override
    public void run() {
        
        while (!stopped) {
            
            try {
                
                // Tested under the lock that post notifies with, so a post between the test and
                // the wait cannot be missed.
                synchronized (this) {
                    if (queue.isEmpty()) {
                        wait();
                    }
                }
                
                if (stopped)
                    break;
                
                final Event event = queue.dequeue();
                
                if (event != null) {
                    
                    try {
                        for (int index = 0; index < listeners.length; index++) {
                            
                            final EventListener listener = listeners[index];
                            
                            if (listener != null
                                    && listener.accepts(event.getType())) {
                                
                                listener.handleEvent(event);
                            }
                        }
                    } finally {
                        // Allow queue to reuse the event's slot, also when a listener threw.
                        event.setPending(false);
                    }
                }
            }
            
            catch (final OutOfMemoryError er) {
                
            }
            
            catch (final InterruptedException ex) {
                
            }
            
            catch (final Exception ex) {
                
            }
            
            finally {
                
                Thread.yield();
            }
        }
    }
}
