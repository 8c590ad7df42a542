/*
 * Wraps an int array whose logical length can be smaller than its capacity; get and set check
 * indexes against length, not capacity. Shrinking or resetting never frees the backing array, so a
 * pooled instance keeps its storage between uses.
 */
package net.belralia.client.caching;

import net.belralia.shared.Resettable;

/**
 * A resettable int array.
 */
public class UberIntArray implements Resettable {

    private int[] data;              // The data

    //************** INSTANCE DATA *******************************
    public int length;            // current length
    private int offset;

    private int capacity;

    //************** CONSTRUCTORS *******************************
    // Constructors.
    public UberIntArray() { this(200); }

    /**
     * The default constructor asks for 200; the byte-taking constructor ignores its second
     * argument.
     */
    private UberIntArray(int size) {
        try {
            capacity = size;
            data = new int[capacity];
            length = 0;
            offset = 0;
        } catch (OutOfMemoryError err) {
            throw err;
        }
    }

    public UberIntArray(int size, byte unused) { this(size); }

    //**************** INSTANCE ACCESS **************************
    private void resetLength(int l, boolean zero) {
        // Length can never exceed capacity, because only setCapacity grows the array.
        if (l > capacity) {
            throw new IllegalArgumentException("Cannot reset to length " + l + " absolute capacity is " + capacity);
        }
        length = l;
        if (zero) {                     // use sparingly
            for (int i = 0; i < length; i++) {
                data[i] = 0;
            }
        }
    }

    //************** INSTANCE METHODS *******************************
    public final void setCapacity(int newCapacity) {
        // Growing allocates a fresh zeroed array without copying old values and sets length to the
        // new capacity; anything else keeps the array and zeroes the first newCapacity entries.
        // For example, capacity 200 then setCapacity(50) gives length 50 with capacity still 200,
        // and setCapacity(300) then gives a new 300-int array with length 300.
        final boolean set = newCapacity > this.capacity;
        if (set) {
            if (newCapacity != capacity) {
                try {
                    int[] newData = new int[newCapacity];
                    this.capacity = newCapacity;
                    data = newData;
                    length = capacity;
                } catch (OutOfMemoryError err) {
                    throw err;
                }
            }
        } else {
            resetLength(newCapacity, true);
        }
    }

    public final void set(int i,int newValue) {
        if (i < 0 || i >= length) {
            throw new ArrayIndexOutOfBoundsException("Invalid index : " + i + " for max len : " + length);
        }
        data[i] = newValue;
    }

    /**
     * Returns the backing array itself, sized to capacity, so entries past length may still hold
     * earlier values.
     */
    public final int[] getData() {
        return data;
    }

    public final int get(int i) {
        if (i < 0 || i >= length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return data[i];

    }

    /**
     * Resets the length to zero without clearing the contents.
     * @see #setCapacity
     */
    @Override
    public final void reset() {
        resetLength(0,false);
    }

}
