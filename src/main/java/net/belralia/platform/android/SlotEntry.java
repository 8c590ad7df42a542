/*
 * Package-private holder with no methods; fields start at 0 and false.
 */
package net.belralia.platform.android;

/**
 * One SlotTable record: an id, when it was first acquired, and its reporting state.
 */
final class SlotEntry {
    short id;
    long time;
    boolean active;
    boolean sent;
    int count;
}
