/*
 * Element type 11 holding one count, encoded in a fixed seven bytes.
 */
package net.belralia.encoding;

/** Element holding a single count value. */
public final class
    CountElement
        extends SizedElement
{
    public int  count = 0;

    
    public
        CountElement()
    {
        this.typeId = 11;
    }


    @Override
    public int
        encodedLength()
    {
        return 1 + 1 + 4 + 1;
    }
}
