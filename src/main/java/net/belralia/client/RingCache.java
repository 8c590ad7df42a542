/*
 * Fixed-size circular buffer. head indexes the oldest slot and count the slots in use, so the next
 * free slot is (head + count) modulo the capacity. Slots are created once and reused; poll resets
 * each one as it leaves. The lookups scan from newest to oldest and remove nothing.
 */
package net.belralia.client;

/**
 * Bounded first-in, first-out queue of (key, tag, value) slots. put returns false when full.
 */
public final class RingCache {
    private Slot[] slots;
    private int head;
    private int count;

    /**
     * With capacity 0, every put returns false and poll returns null.
     */
    public RingCache(int capacity) {
        slots = new Slot[capacity];
        for (int i = 0; i < capacity; i++) {
            slots[i] = new Slot();
        }
    }

    public final boolean put(int key, int tag, Object value) {
        if (isFull()) {
            return false;
        }
        // Example: capacity 4, head 3 and count 2 write into slot 1.
        Slot slot = slots[(head + count) % slots.length];
        slot.row = key;
        slot.column = tag;
        slot.value = value;
        count++;
        return true;
    }

    /**
     * Removes and returns the oldest value, or null when empty.
     */
    public final Object poll() {
        if (count == 0) {
            return null;
        }
        Slot slot = slots[head];
        Object value = slot.value;
        // Resetting drops the reference, so the ring does not keep a polled value alive.
        slot.reset();
        head = (head + 1) % slots.length;
        count--;
        return value;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final boolean isFull() {
        return count == slots.length;
    }

    public final int size() {
        return count;
    }

    public final void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset();
        }
        head = 0;
        count = 0;
    }

    /**
     * The newest slot with this key, or null. The slot stays queued.
     */
    public final Slot getByKey(int key) {
        // If a key was put twice, the later entry is the one found.
        for (int i = count - 1; i >= 0; i--) {
            Slot slot = slots[(head + i) % slots.length];
            if (slot.row == key) {
                return slot;
            }
        }
        return null;
    }

    /**
     * The newest slot with this key and tag, or null. The slot stays queued.
     */
    public final Slot getByKeyAndTag(int key, int tag) {
        for (int i = count - 1; i >= 0; i--) {
            Slot slot = slots[(head + i) % slots.length];
            if (slot.row == key && slot.column == tag) {
                return slot;
            }
        }
        return null;
    }
}
