/*
 * Decodes a list of 12-bit ids, together with a 12-bit current id, into the pooled Backstack's
 * stack. create first checks that the byte-rounded message is available. It then takes the pool
 * lock and clears and refills the stack while holding it.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ObjectStack;
import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Decodes into the one shared ObjectPools.backstack instance, so each call overwrites the
 * previous result.
 */
public final class Backstack extends PupPacket {
    public int currentId;
    public boolean ready;
    public ObjectStack stack;

    public Backstack() {
        this.stack = new ObjectStack(32);
    }

    public static Backstack create(ByteBuf byteBuf, int bitsLeft) {
        try {
            // The header is 20 bits (4 type, 4 count, 12 current id), plus 12 bits per id, rounded
            // up to bytes; the additions bind before the shift. Example: a count of 3 gives
            // (20+36+7)>>3 = 7 bytes.
            if (bitsLeft > 2 && bitsLeft >=     (20 + byteBuf.peekBits(4, 4) * 12 + 7 >> 3)) {
                synchronized (ObjectPools.backstack) {
                    Backstack packet = ObjectPools.backstack;

                    try {
                        packet.typeCode = byteBuf.readBits(4);
                        int count = byteBuf.readBits(4);
                        packet.currentId = byteBuf.readBits(12);
                        packet.stack.clear();
                        if (count > packet.stack.capacity() )  {
                            count = packet.stack.capacity();
                        }

                        for (int i = 0; i < count; ++i) {
                            int ptr = byteBuf.readBits(12);
                            packet.stack.push(ptr, null);
                        }

                        packet.length = 20 + count * 12 + 7 >> 3;
                    } catch (ProtocolException ex) {
                        // handleError always throws, so a failed read never reaches the return
                        // below.
                        PupPacket.handleError(ex, "Backstack.initialise");
                    }

                    return ObjectPools.backstack;
                }
            }
            return null;
        } catch (ProtocolException ex) {
            PupPacket.handleError(ex, "Backstack.make");
            return null;
        }
    }
}
