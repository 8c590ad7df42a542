package net.belralia.shared;

/*
 ******************************************************************************
 * Topic     :: Reusable byte buffer with convenience bit reads
 *
 *****************************************************************************/
public class ByteBuf implements Resettable
{
    private byte[] data;
    private int bitPos;
    private int bytePos;
    private int limit;

    /*************************
    * Empty buffer
    *
    */
    public ByteBuf()
    {

    }

    /**
     * Keeps the current array and takes a new limit. Both positions return to 0.
     */
    public final void reset(int length)
    {
        setData(data, length);
    }

    /*************************************
    * Resets positions and limit; the underlying array is kept
    *
    */
    @Override
    public final void reset()
    {
        // With limit 0, available() reports 0 until new data is set.
        bitPos = 0;
        bytePos = 0;
        limit = 0;
    }

    public ByteBuf(byte[] init)
    {
        setData(init);
    }

    /*******************************
    * Discards any data in use and uses
    * the specified buffer for bit ops.
    * Positions set to 0.
    *
    */
    public final void setData(byte[] data)
    {
        this.data = data;
        if (data == null)
        {
            bitPos = 0;
            bytePos = 0;
            limit = 0;
        }
        else
        {
            bitPos = 0;
            bytePos = 0;
            limit = data.length;
        }
    }

    /**
     * The limit is taken as given and is not checked against the array length.
     */
    public final void setData(byte[] data, int limit)
    {
        bitPos = 0;
        bytePos = 0;
        this.data = data;
        this.limit = limit;
    }

    /****************************
     * Advances read position to the start of the next full octet
     * if a partial byte has been read.
     */
    public final void alignToByte()
    {
        // For example, bitPos 3 at bytePos 4 moves to bitPos 0 at bytePos 5. When already aligned,
        // nothing moves.
        if (bitPos != 0)
        {
            bitPos = 0;
            bytePos++;
        }
    }


    /**
     * Always starts on a byte boundary. Code -4 means more bytes than the array holds; -3 means
     * past the limit. The target array must hold howMany bytes.
     */
    public final void readBytes(byte[] array, int howMany) throws ProtocolException
    {
        alignToByte();
        if (howMany > data.length)
        {
            throw new ProtocolException(-4);	
        }
        else if (howMany > limit - bytePos)
        {
            throw new ProtocolException(-3);
        }
        else
        {
            System.arraycopy(data, bytePos, array, 0, howMany);
            bytePos += howMany;
        }
    }


    ///////////////////
    /// Common i/o:

    /********************************
    * Returns a byte consisting
    * of howMany least significant bits
    *
    */
    public final byte readByte(int howMany) throws ProtocolException
    {
        return (byte)readBits(howMany);
    }


    /********************************
     * Returns an integer consisting
     * of howMany least significant bits
     * 
     * If howMany is negative the
     * returned value will have the (-howMany)'th
     * bit interpreted as a sign bit.
     * 
     */
    public final int readBits(int howMany) throws ProtocolException
    {
        // No bounds check is made here. Indices wrap modulo the array length.
        int result = readBitsChecked(howMany, 0, false);
        if (howMany < 0)
            howMany = -howMany;
        // For example, bitPos 5 plus 6 bits gives 11: bytePos advances 1 and bitPos becomes 3.
        bytePos += (bitPos + howMany) >>> 3;
        bitPos = (bitPos + howMany) & 7; 
        return result;
    }

    /****************************
     * Returns number of bytes that can be read
     * safely.
     */
    public final int available()
    {
        // Counts whole bytes from bytePos. A partly read byte still counts as available.
        return limit - bytePos;
    }

    // -----------------------------------------------------

    /****************************
     * Returns an integer consisting
     * of howMany bits read offset bits
     * after the current read position.
     *  
     * If howMany is negative the
     * returned value will have the (-howMany)'th
     * bit interpreted as a sign bit.
     * 
     */
    private int readBitsChecked(int howMany, int offset, boolean doCheck)
    	throws ProtocolException
    {
        // Zero bits read nothing. More than 32 fails with code -2.
        if (howMany == 0)
            return 0;
        if (howMany > 32)
            throw new ProtocolException(-2);

        boolean negative = howMany < 0;
        if (negative)
            howMany = -howMany;
        
        // Bits left = (limit - bytePos - 1) * 8 + (8 - bitPos). For example, limit 4, bytePos 2
        // and bitPos 3 leave 13 bits.
        if (doCheck && (howMany + offset > (limit - bytePos - 1 << 3) + (8 - bitPos)))
            throw new ProtocolException(-3);

        // n is the number of bytes the field spans. For example, bitPos 3, offset 0 and 10 bits
        // span (3 + 10 + 7) >>> 3 = 2 bytes.
        int n = (bitPos + offset & 7) + howMany + 7 >>> 3;
        int pos = bitPos + offset >>> 3;
        // A long is used because at most 5 bytes (40 bits) are gathered before shifting.
        long result = 0;
        while (n > 0)
        {
            result = (result << 8) | (data[(bytePos + (pos++)) % data.length] & 255);
            n--;
        }
        // Drops the bits past the field's end. For example, bitPos 3 and 10 bits end at bit 13, so
        // the result shifts right 3.
        int endBits = (bitPos + offset + howMany) & 7;
        if (endBits != 0)
            result >>= 8 - endBits;
        // Keeps the low howMany bits. For 32 bits the mask is 0xFFFFFFFF.
        int i = (int)(result & (1L << howMany) - 1);
        // Sign extension. For example, 4 bits 1110 (14) gives (14 ^ 8) - 8 = -2.
        i = negative ? (i ^ 1 << (howMany - 1)) - (1 << (howMany - 1)) : i;
        return i;
    }

    /****************************
     * Same as readBits with bounds check, reading offset bits
     * past the read position without moving it
     * 
     */
    public final int peekBits(int howMany, int offset)
    	throws ProtocolException
    {
        // Bounds-checked against the limit, and neither position moves.
        return readBitsChecked(howMany, offset, true);
    }
}
