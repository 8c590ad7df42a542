/*
 * One reusable slot of the event ring: a type code and payload set together, plus a pending flag
 * that keeps the slot from being reused until dispatch ends. reset returns all three to their
 * defaults.
 */
package net.belralia.client.events;

import net.belralia.shared.Resettable;

public class Event implements Resettable {
    
    private int type;
    
    private Object data;
    
    private boolean pending;
    
    public Event() {
        
        super();
    }
    
    public final void setContent(final int type, final Object data) {
        
        this.type = type;
        this.data = data;
    }
    
    public final void setPending(final boolean pending) {
        
        this.pending = pending;
    }
    
    public final boolean isPending() {
        
        return pending;
    }
    
    @Override
    public final void reset() {
        
        type = 0;
        data = null;
        pending = false;
    }
    
    public final int getType() {
        
        return type;
    }
    
    public final Object getData() {
        
        return data;
    }
}
