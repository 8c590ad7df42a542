package net.belralia.encoding;

/** Element holding a single index value. */
public final class IndexedElement
    extends SizedElement
{
    public int  index = 0;


    public IndexedElement()
    {
        this.typeId = 16;
    }


    @Override
    public int encodedLength()
    {
        // Always 11 bytes, whatever the index value.
        return 11;
    }
}
