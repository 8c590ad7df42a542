package net.belralia.encoding;

/** Element with a fixed encoded size and no content fields. */
public final class FixedElement
    extends SizedElement
{

    public FixedElement()
    {
        this.typeId = 13;
    }

    @Override
    public int encodedLength()
    {
        // Always 11 bytes, with no content fields.
        return 1 + 4 + 2 + 4;
    }
}
