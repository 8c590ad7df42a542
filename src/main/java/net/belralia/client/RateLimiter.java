package net.belralia.client;

import net.belralia.client.comms.protocol.pup.AdvertPlaylistItem;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;

public final class RateLimiter {

	/**
	 * -1 means nothing has been sent, either overall or for that kind.
	 */
	private long	lastSent, 		lastSentPerId[];
	private AdvertPlaylistPacket    config;
	
	public RateLimiter() {
		
		this.lastSent = -1;
		// Indexed by item.kind, so kinds must lie in 0 to 7.
		this.lastSentPerId = new long[8];
		resetTimes();
	}
	
	
	/**
	 * A kind is due on its first send, or once endId seconds have passed since its last send. For
	 * example, endId 30 needs 30000 ms.
	 */
	private boolean 
		isDue(long now, AdvertPlaylistItem item) {
		
			boolean	result = false;
			long	last = this.lastSentPerId[item.kind];

			if (last == -1) {
			
				// Nothing of this kind has been sent yet
				result = true;
				
			} else if (now - last >= item.endId * 1000) {
			
				// We've sent this type already, is it time to resend?
				result = true;
			}						

		return result;
	}
	
	
	private void 
		resetTimes() {
			for (int i = 0; i < this.lastSentPerId.length; i++) {
				this.lastSentPerId[i] = -1;
			}
	}
	
	/**
	 * Uses the first item of that kind. It returns the item only if both the global
	 * gate and the per-kind gate pass, and records the send times; otherwise it returns null.
	 * Synchronized so that the check and the record happen together.
	 */
	public synchronized AdvertPlaylistItem 
		acquire( int kind, long startTime ) {
		AdvertPlaylistItem  result = null;
			
		if (this.config != null) {
		
			for ( int  i = 0; i < this.config.count; ++i ) {
			
				AdvertPlaylistItem	item = this.config.items[ i ];
				
				if ( ( item != null ) &&
					 ( item.kind == kind ) ) {
			
					result = item;
					break;
				}
			}
				
			if ( result != null ) {

				long		now = System.currentTimeMillis();		
				boolean    	canSend = false;

				// Items with a zero startId are never sent; the first send
				// waits firstId seconds after startTime.
				if ( result.startId != 0 ) {
				
					long   	delta = ( now - startTime );
	
					if ( this.lastSent == -1 ) {
					
						// Before any send, waits firstId seconds after startTime; for example,
						// firstId 10 means 10000 ms.
						if ( delta >= ( this.config.firstId * 1000 ) ) {
						
							canSend = isDue( now, result );
						}
					} else {
					
						// After a send, any further send waits lastId seconds, whatever its kind.
						if ( ( now - this.lastSent ) >=
							( this.config.lastId * 1000 ) ) {
						
							canSend = isDue( now, result );
						}
					}
				}
				
				if ( canSend ) {
				
					this.lastSent = now;
					this.lastSentPerId[result.kind] = now;
								
				} else {
					//	Don't permit sending.
					result = null;
				}
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Clears only the per-kind times. lastSent keeps its value, so the lastId spacing still
	 * applies.
	 */
	public synchronized void 
		reset() {
			this.config = null;
            resetTimes();
	}
	
	
	
	/**
	 * Send times are kept when the config changes.
	 */
	public synchronized void 
		setConfig( AdvertPlaylistPacket config ) {
			this.config = config;
	}
	
}
