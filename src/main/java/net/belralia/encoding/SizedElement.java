package net.belralia.encoding;

/**
 * An {@link Element} that knows how many bytes it occupies when encoded.
 */
public abstract class
    SizedElement
        extends Element
{

    /** Size in bytes this element occupies in the encoded form. */
    public abstract int encodedLength();
}
