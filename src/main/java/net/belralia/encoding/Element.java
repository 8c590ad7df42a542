package net.belralia.encoding;

/**
 * Base type for encoded elements; holds only the element type id.
 */
public abstract class
    Element
{
    /**
     * Assigned by each subclass constructor, never by Element itself.
     */
    public int  typeId;
}
