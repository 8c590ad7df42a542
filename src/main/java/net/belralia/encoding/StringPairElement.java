package net.belralia.encoding;

/** Element holding a key/value string pair. */
public final class StringPairElement
    extends SizedElement
{
    public String   key = null, value = null;


    public StringPairElement()
    {
        this.typeId = 15;
    }


    /** Encoded size: 9 fixed bytes plus the UTF-8 bytes of key and value. */
    @Override
    public int encodedLength()
    {
        // If key or value is null, the exception leaves only these 9 fixed bytes. For example, key
        // "ab" and value U+00E9 give 2 + 2 + 9 = 13.
        int result = 1 + 2 * 4;

        try
        {
            int keyLength = this.key.getBytes( "UTF-8" ).length;

            result = this.value.getBytes( "UTF-8" ).length + keyLength + 1 + 2 * 4;
        }
        catch ( Exception  e )
        {
            //    Fall back with just the fixed-size component.
        }

        return result;
    }
}
