/*
 * row and column start at -1 and value at null, and reset restores exactly those values, so a
 * reused slot looks like a new one.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * One entry of a RingCache or ObjectStack: a key (row), a tag (column) and a value.
 */
public final class Slot implements Resettable {
    public int row = -1;
    public int column = -1;
    public Object value;

    @Override
    public final void reset() {
        row = -1;
        column = -1;
        value = null;
    }
}
