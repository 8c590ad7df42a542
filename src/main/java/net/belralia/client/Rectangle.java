/*
 * Mutable shape record. reset puts every field back to zero or false, the state a new instance
 * starts in, so an instance released to an ObjectPool comes back blank.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * A filled rectangle: position, size, colour, corner radius and which corners are rounded.
 */
public final class Rectangle implements Resettable {
    public int x;
    public int y;
    public int width;
    public int height;
    public int colour;
    public int radius;
    public boolean roundTopLeft;
    public boolean roundTopRight;
    public boolean roundBottomLeft;
    public boolean roundBottomRight;

    @Override
    public final void reset() {
        x = 0;
        y = 0;
        width = 0;
        height = 0;
        colour = 0;
        radius = 0;
        roundTopLeft = false;
        roundTopRight = false;
        roundBottomLeft = false;
        roundBottomRight = false;
    }
}
