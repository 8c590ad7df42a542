/*
 * Wraps a transition packet whose decoded ImpressionPacket supplies the id, the enabled and
 * visible flags and the colour. The constructor copies these once, and refresh copies them again
 * from a cached decode. getOffsets reads that cache, so refresh must run before it.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.ImpressionPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;

public final class StatusSegment extends PacketSegment {
    private ImpressionPacket payload;
    public boolean active;
    public boolean visible;
    public boolean locked;
    public int priority;
    public int statusCode;
    private Integer boxedSegmentId;

    public StatusSegment(PUPRawPacket transitionPacket) {
        super(0);
        this.statusCode = 0;
        this.primaryPacket = transitionPacket;
        ImpressionPacket decoded = (ImpressionPacket)this.primaryPacket.decode();
        this.segmentId = decoded.channel;
        this.active = decoded.enabled;
        this.visible = decoded.visible;
        this.locked = false;
        this.priority = decoded.colour;
    }

    /**
     * The boxed id is made on the first call and kept, so a later change to segmentId does not
     * show here.
     */
    public final Integer getBoxedSegmentId() {
        if (boxedSegmentId == null) {
            boxedSegmentId = new Integer(segmentId);
        }
        return boxedSegmentId;
    }

    /**
     * Adds 8 for the primary packet, 5 for each optional packet and 1 at the end: a 20-byte
     * primary with a 10-byte extra gives 8 + 20 + 5 + 10 + 1 = 44.
     */
    public final long encodedSize() {
        long size = 8L + this.primaryPacket.getPayload().length;
        if (this.extraPacket != null) {
            size += 5L + this.extraPacket.getPayload().length;
        }

        if (this.trailerPacket != null) {
            size += 5L + this.trailerPacket.getPayload().length;
        }

        return size + 1L;
    }

    public final void refresh() {
        if (payload == null) {
            payload = (ImpressionPacket)primaryPacket.decode();
        }
        segmentId = payload.channel;
        active = payload.enabled;
        visible = payload.visible;
        priority = payload.colour;
    }

    @Override
    public final int getCacheType() {
        return 3;
    }

    public final int[] getOffsets() {
        return payload.offsets;
    }
}
