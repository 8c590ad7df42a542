/*
 * Routes client events to four stores it owns (a packet cache, a tile index, a glyph request cache
 * and a sequence cache) and to the packet layout built on them, then reports changes to a bound
 * DisplayHandler. Store updates run under this object's monitor, and the listener calls in
 * handleEvent and the lookup getters are made after that lock is released. A new status descriptor
 * clears every store before the layout loads it. Rendering code reads layout geometry and segments
 * through the getters, and the drain methods pull outbound data from each source.
 */
package net.belralia.platform.android.ui;

import android.graphics.Point;

import java.util.List;
import java.util.Set;

import net.belralia.client.DisplayHandler;
import net.belralia.client.Glyph;
import net.belralia.client.MenuSegment;
import net.belralia.client.Placeholder;
import net.belralia.client.ScrollArea;
import net.belralia.client.Segment;
import net.belralia.client.SpriteImage;
import net.belralia.client.StatusSegment;
import net.belralia.client.ViewState;
import net.belralia.client.caching.CacheControl;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.dispatch.ActionQueue;
import net.belralia.client.events.Event;

//////////////////////////////////////////////
/// Stateful low level UI packet processor
/// Subscribes to pup packets retrieved by clients and builds viewport state for caller consumption
public class ViewportController implements ActionQueue
{

    /**
     * Set by bind. Getters that miss call it directly, so bind must come first or they throw;
     * inside handleEvent the same failure is caught and the event dropped.
     */
    private DisplayHandler listener;

    /////////////////////
    // Current status descriptor
    //
    private StatusSegment current;

    private GlyphRequestCache glyphRequests;

    /**
     * Created with the object so the constructor can hand it to the layout. It is also filled from
     * a descriptor's extra packet and read by accept and validate.
     */
    private SequenceCache cache = new SequenceCache();

    private TileIndex tiles;
    private PupPacketCache packets;
    private PacketLayout layout;


    public ViewportController(CacheControl ctl, int height, int margin, Placeholder logger)
    {
        tiles = new TileIndex(ctl, logger);
        packets = new PupPacketCache(ctl, logger);
        glyphRequests = new GlyphRequestCache(logger);
        // The layout is built last because it takes the sequence cache, packet cache and tile
        // index created above. refreshAll clears these same instances, so the layout and this
        // controller share one state.
        layout = new PacketLayout(ctl, height, margin, cache, packets, tiles, logger);
    }


    //////////////////////////////////////////
    /// Dispatches incoming events to the caches and the layout
    ///
    @Override
    public final void handleEvent(Event event)
    {
        try
        {
            // Each case casts the event data to one fixed type and updates a store under the lock.
            // The listener is then called with 25 for packet waiters, 26 for glyph waiters or 23
            // for tile waiters.
            switch (event.getType())
            {
                case 42: // Segment for the layout
                {
                    Segment segment = (Segment)event.getData();
                    applySegment(segment);
                }
                break;
                case 80: // New status descriptor
                {
                    StatusSegment state = (StatusSegment)event.getData();
                    applyDescriptor(state);
                }
                break;
                case 86: // Replacement status descriptor, refreshed before use
                {
                    StatusSegment state = (StatusSegment)event.getData();
                    replaceDescriptor(state);
                }
                break;
                case 44: // Incoming update
                {
                    DictionaryPacket packet = (DictionaryPacket)event.getData();
                    // Only a packet at offset 0 releases its waiters; any other offset leaves
                    // handleEvent without touching the cache or the listener.
                    if (packet.offset != 0)
                        return;
                    Set waiters = null;
                    synchronized (this)
                    {
                        waiters = packets.release(packet);
                    }
                    // Null means nothing was waiting, so nothing is reported.
                    if (waiters != null)
                        listener.onChanged(25, waiters);
                }
                break;
                case 43:
                {
                    PUPRawPacket packet = (PUPRawPacket)event.getData();
                    Set waiters = null;
                    synchronized (this)
                    {
                        waiters = glyphRequests.takeWaiters(packet);
                    }
                    if (waiters != null)
                        listener.onChanged(26, waiters);
                }
                break;
                case 14: // Decoded images: kept, and the segments that use them redrawn
                {
                    SpriteImage[] images = (SpriteImage[])event.getData();
                    // The batch can end in null slots where decoding failed.
                    for (int i = 0; i < images.length && images[i] != null; i++)
                    {
                        // The loop has already stopped at the first null slot. Each image before
                        // that slot is kept, and if segments were waiting on it they are reported
                        // in a separate onChanged call.
                        Set waiters = null;
                        synchronized (this)
                        {
                            waiters = tiles.keepImage(images[i]);
                        }
                        if (waiters != null)
                            listener.onChanged(23, waiters);
                    }
                }
                break;
                case 41:
                {
                    PayloadPacket packet = (PayloadPacket)event.getData();
                    Set waiters = null;
                    synchronized (this)
                    {
                        // This payload goes to the tile index, not the packet cache, and its
                        // waiters get the same code 23 as decoded images.
                        waiters = tiles.takeSetFor(packet);
                    }
                    if (waiters != null)
                        listener.onChanged(23, waiters);
                }
                break;
            }
        }
        catch (Exception x)
        {
            // Events that fail to apply are dropped
            return;
        }
    }


    /**
     * Synchronized so layout changes do not overlap the synchronized getters and drain methods.
     */
    private synchronized void applySegment(Segment segment)
    {

        layout.handlePacket(segment);
    }


    private synchronized void applyDescriptor(StatusSegment state)
    {

        // Set application context
        current = state;
        // The order matters. The stores are cleared first, then the descriptor's extra packet is
        // stored so the clear cannot wipe it, then the layout loads the descriptor onto the reset
        // state.
        refreshAll();

        if (current.extraPacket != null)
            cache.putSharedPacket(current.segmentId, current.extraPacket);

        layout.load(state);

    }


    private synchronized void replaceDescriptor(StatusSegment state)
    {

        // Set application context
        current = state;
        // The rest matches applyDescriptor; the only difference is that the descriptor's refresh()
        // runs before the stores are cleared and the layout reads it.
        current.refresh();
        refreshAll();

        if (current.extraPacket != null)
            cache.putSharedPacket(current.segmentId, current.extraPacket);

        layout.load(state);

    }


    /**
     * Not synchronized itself, but each shown caller (both descriptor methods and clear) already
     * holds this object's lock. It resets the four stores, then the layout, and leaves current
     * unchanged.
     */
    private void refreshAll()
    {
        cache.clear();
        packets.clear();
        tiles.reset();
        glyphRequests.clear();
        layout.reset();
    }

    ////////////////////////////////////////
    /// Layout offsets
    ///
    public final int getFooterHeight()
    {
        return layout.getBaseOffset();
    }

    public final int getHeaderHeight()
    {
        return layout.getScrollY();
    }


    ///////////////////////////////////////////////////////
    /// Read functions for rendering engines
    ///

    public final Point getHeaderOrigin()
    {
        return layout.getOrigin();
    }


    public final List getHeaderSegments()
    {
        return layout.getLeftSpans();
    }


    ///////////////////////////////////////
    // UI hooks 
    //
    public final int[] getFooterSpan(int segmentId)
    {
        return layout.getRightSpan(segmentId);
    }


    public final int[] getHeaderSpan(int segmentId)
    {
        return layout.getLeftSpan(segmentId);
    }


    public final Point getFooterOrigin()
    {
        return layout.getEndPoint();
    }


    public final List getFooterSegments()
    {
        return layout.getRightSpans();
    }

    //////////////////////////////////////////
    /// Retrieves a segment from the layout
    /// Returns null and notifies the listener if it is missing
    @Override
    public final Segment getEntity(int key)
    {
        Segment segment;
        synchronized (this)
        {
            segment = layout.getSegment(key);
        }
        // The lookup runs under the lock. A miss sends code 12 to the listener after the lock is
        // released and still returns null.
        if (segment == null)
            listener.onCode(12);
        return segment;
    }

    ////////////////////////////////////////////
    /// Asks for the packet again: acquires its request slot and notifies the listener
    public final void refetchPacket(int key)
    {
        synchronized (this)
        {
            packets.requestPacket(key);
        }
        // Unlike the lookups, code 12 is sent on every call, not only on a miss.
        listener.onCode(12);
    }

    public final SpriteImage getImage(int key)
    {
        SpriteImage image;
        synchronized (this)
        {
            image = tiles.getImage(key);
        }
        // Same miss handling as getEntity: code 12, then null.
        if (image == null)
            listener.onCode(12);
        return image;
    }

    public final DictionaryPacket getPacket(int key)
    {
        DictionaryPacket packet;
        synchronized (this)
        {
            packet = packets.findPacket(key);
        }
        if (packet == null)
            listener.onCode(12);
        return packet;
    }

    public final Glyph getGlyph(int glyphId, int segmentId)
    {
        Glyph glyph;
        synchronized (this)
        {
            glyph = glyphRequests.fetchGlyph(glyphId, segmentId);
        }
        if (glyph == null)
            listener.onCode(12);
        return glyph;
    }

    public final synchronized MenuSegment getMenu()
    {
        return layout.getPatternPacket();
    }

    ///////////////////////
    // True if the layout or any cache has outstanding work
    //
    @Override
    public final synchronized boolean isReady()
    {
        // Check pool level; every source is queried
        boolean layoutSlots = layout.hasPooledSlots();
        boolean tileSlots = tiles.hasPooledSlots();
        boolean packetsPending = packets.hasPending();
        boolean glyphsPending = glyphRequests.hasPending();
        // If any one source has pooled slots or pending requests the result is true; only all four
        // false gives false.
        return layoutSlots || tileSlots || packetsPending || glyphsPending;
    }

    public final synchronized boolean hasMenu()
    {
        return layout.isFlagged();
    }

    public final synchronized boolean hasFooter()
    {
        return layout.hasRight();
    }

    public final synchronized boolean hasHeader()
    {
        return layout.hasLeft();
    }

    public final synchronized boolean hasScrollArea()
    {
        return layout.isAnchored();
    }

    public final synchronized ScrollArea getScrollArea()
    {
        return layout.getGroupPacket();
    }

    public final synchronized List getContentSegments()
    {
        return layout.getEntries();
    }

    //////////////////
    // Sets the listener for change notifications
    //
    @Override
    public final void bind(DisplayHandler o)
    {
        // The controller and the layout report to the same handler, and calling bind again
        // replaces it for both.
        listener = o;
        layout.setHost(o);
    }

    ///////////////////////////////////////////////////
    /// Event types handled by this controller
    ///
    @Override
    public final boolean accepts(int event)
    {
        boolean found = false;
        switch(event)
        {
            case 14:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 80:
            case 86:
                found = true;
                break;
        }
        return found;
    }

    @Override
    public final boolean accept(ViewState view)
    {
        // Passes the sequence cache's result through as is, without taking this object's lock;
        // validate uses that cache's fallback lookup instead.
        return cache.fillLookup(view);
    }

    @Override
    public final boolean validate(ViewState view)
    {
        return cache.fillLookupFallback(view);
    }


    // Outbound fields from the tile index
    @Override
    public final synchronized short[] drainSpawns(int [] outCount, long stamp)
    {
        // Each drain method locks this object so its encoding does not interleave with store
        // updates from handleEvent. outCount and stamp are passed straight to the source.
        return tiles.fillBuffer(outCount, stamp);
    }


    // Outbound fields from the glyph request cache
    @Override
    public final synchronized short[] drainEffects(int [] outCount, long stamp)
    {
        return glyphRequests.encodeSlots(outCount, stamp);
    }


    // Outbound fields from the packet cache
    @Override
    public final synchronized short[] drainHits(int [] outCount, long stamp)
    {
        return packets.encodeSlots(outCount, stamp);
    }


    // Outbound fields from the layout
    @Override
    public final synchronized short[] drainMoves(int [] outCount, long stamp)
    {
        return layout.fillBuffer(outCount, stamp);
    }


    // Clears all outbound state
    @Override
    public final synchronized void clear()
    {
        // Resets the same stores as a descriptor change but loads nothing, so the layout holds no
        // descriptor until the next one arrives.
        refreshAll();
    }


}
