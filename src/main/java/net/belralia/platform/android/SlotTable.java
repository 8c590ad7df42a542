/*
 * Tracks short ids in reusable slots: acquire activates an entry for an id, release deactivates
 * it, and collectReady hands out active entries not yet reported and marks them sent. Released and
 * reset slots stay in the list and are reused, so the list only grows. A separate set, managed by
 * track and isTracked, records Integer ids and has no link to the slots.
 */
package net.belralia.platform.android;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SlotTable {

    /**
     * This is in milliseconds and is compared with now minus an entry's first acquire time; it is
     * used only when expiring is true.
     */
    private long timeout;
    private boolean expiring;
    private Set trackedIds;
    private List slots;

    public SlotTable(final boolean expiring, final long timeout) {
        this.expiring = expiring;
        this.timeout = timeout;
        this.trackedIds = new HashSet();
        this.slots = new ArrayList();
    }

    public final int slotCount() {
        return this.slots.size();
    }

    /**
     * Reports active, unsent entries and marks each one sent, so an entry is reported once, or in
     * an expiring table once more after each repeat acquire.
     */
    public final void collectReady(final short[] ids, final int[] count, final long now) {
        int iters = 0;
        for (final Object aSlot : this.slots) {
            final SlotEntry entry = (SlotEntry) aSlot;
            if (entry.active && !entry.sent) {
                boolean allow = true;
                // when expiring, repeated entries are only reported once the timeout has passed
                if (this.expiring && entry.count != 1) {
                    // now must be on the System.currentTimeMillis clock, which is the clock
                    // acquire stamps into time.
                    allow = (now - entry.time >= this.timeout);
                }
                if (allow) {
                    ids[iters] = entry.id;
                    entry.sent = true;
                    ++iters;
                    // Entries beyond ids.length stay unsent and are left for the next call.
                    if (iters == ids.length) {
                        break;
                    }
                }
            }
        }
        count[0] = iters;
    }

    public final boolean acquire(final int id) {
        int match = -1;
        int use = -1;
        // Ids are cut to 16 bits, so ids 65536 apart share a slot; for example, 1 and 65537 both
        // become 1.
        final short wid = (short) id;
        int i = 0;
        SlotEntry entry = null;
        for (int max = this.slots.size(); i < max; ++i) {
            entry = (SlotEntry) this.slots.get(i);
            // The scan remembers the first inactive slot for reuse but keeps going to look for an
            // active entry with the same id.
            if (use == -1 && !entry.active) {
                use = i;
            } else {
                if (entry.id != wid || !entry.active) {
                    continue;
                }
                match = i;
                break;
            }
        }
        if (match == -1) {
            if (use != -1) {
                entry = (SlotEntry) this.slots.get(use);
            } else {
                entry = new SlotEntry();
                this.slots.add(entry);
            }
            entry.id = wid;
            entry.time = System.currentTimeMillis();
            entry.active = true;
            entry.sent = false;
            entry.count = 1;
        } else {
            entry = (SlotEntry) this.slots.get(match);
            // Only an acquire after a send counts as a repeat; time stays at the first acquire, so
            // expiring tables wait timeout from then and report the repeat again.
            if (entry.sent) {
                ++entry.count;
                entry.sent = !this.expiring;
            }
        }
        // This always returns true, as release and track also do.
        return true;
    }

    public final boolean isTracked(final Integer id) {
        return this.trackedIds.contains(id);
    }

    /**
     * Entries are zeroed rather than removed, so slotCount stays the same.
     */
    public final void reset() {
        this.trackedIds.clear();
        for (final Object aslot : this.slots) {
            final SlotEntry entry = (SlotEntry) aslot;
            entry.id = 0;
            entry.time = 0L;
            entry.active = false;
            entry.sent = false;
            entry.count = 0;
        }
    }

    public final boolean release(final int id) {
        final int max = this.slots.size();
        int match = -1;
        final short wid = (short) id;
        for (int i = 0; i < max; ++i) {
            final SlotEntry entry = (SlotEntry) this.slots.get(i);
            if (entry.id == wid && entry.active) {
                match = i;
                break;
            }
        }
        // Releasing an id that has no active entry changes nothing.
        if (match != -1) {
            final SlotEntry entry = (SlotEntry) this.slots.get(match);
            entry.active = false;
            entry.count = 0;
        }
        return true;
    }

    /**
     * Adding an id that is already in the set does nothing.
     */
    public final boolean track(final Integer id) {
        if (!this.trackedIds.contains(id)) {
            this.trackedIds.add(id);
        }
        return true;
    }
}
