package net.belralia.shared;

import java.io.ByteArrayOutputStream;

public final class BitWriter
{
	public BitWriter()
	{
		out = new ByteArrayOutputStream();
		scratch8 = new byte[8];
		scratch4 = new byte[4];
	}
	
	
	
	// Returns the shared instance, emptied
	public final static BitWriter obtain()
	{
		// One instance is shared by every caller, and the method is unsynchronized. Each obtain()
		// empties the buffer for any earlier holder.
		if (instance == null) 
			instance = new BitWriter();
		instance.bitsSet = 0;
		instance.bits = 0;
		instance.out.reset();
		return instance;
	}
	
	public final void writeInt(int nbr)
	{
			// A pending partial byte is written out first, so the int starts on a byte boundary.
			flushBits();
			// Big-endian. For example, 0x01020304 is written as 01 02 03 04.
			for (int i = 3; i >= 0; i--)
			{
				scratch4[i] =	 (byte) (nbr & 0xff) ;
				nbr >>= 8;
			}
			out.write(scratch4, 0, scratch4.length);
	}
	
	// Appends the low 'bits' bits of nbr; a partial byte is kept until flushed
	public final void writeBits(int nbr, int bits)
	{
	    // Pending bits are held left-aligned in this.bits. Only the low 'bits' bits of nbr are
	    // kept. For example, pending 101 plus 6 bits 110011 writes 0xB9 and keeps one pending bit.
	    long a = (this.bits >> (8 - bitsSet)) << bits | (nbr & ((1L << bits) - 1));
	    bits += bitsSet;
	    bitsSet = bits % 8;
	    if (bitsSet > 0)
	    {
	      this.bits = (byte)(((1 << bitsSet) - 1) & a);
	      this.bits <<= 8 - bitsSet;
	      a >>= bitsSet;
	      bits -= bitsSet;
	    }
	    int x = bits >> 3;
	    if (x > 0)
	    {
	      byte[] bytes = new byte[x];
	      for (int i = bytes.length - 1; i >= 0; i--)
	      {
	        bytes[i] = (byte)(0xFF & a);
	        a >>= 8;
	      }
	      this.out.write(bytes, 0, bytes.length);
	    }
	}
	 
	
	public final void writeLong(long nbr)
	{
	    flushBits();
	    for (int i = 7; i >= 0; i--)
	    {
	      this.scratch8[i] = (byte)(0xFF & nbr);
	      nbr >>= 8;
	    }
	    this.out.write(this.scratch8, 0, this.scratch8.length);
	}
	
	
	
	
	  public final void writeBytes(byte[] bytes, int howMany)
	  {
	    // Byte-aligned, so the bytes are copied directly.
	    if (bitsSet == 0) 
	    {
	      out.write(bytes, 0, howMany);
	    }
	    else
	    {
	      for (int i = 0; i < howMany; i++) {
	        writeBits(bytes[i], 8);
	      }
	    }
	  }
	
	
	public final byte[] toByteArray()
	{
	    // Flushing includes the partial byte, and any later write starts aligned.
	    flushBits();
	    return this.out.toByteArray();
	}
	
	public final void flushBits()
	{
		if (bitsSet != 0)
	    {
		    // The pending byte is left-aligned, so its unused low bits go out as zeros.
		    out.write(bits);
		    bits = 0;
		    bitsSet = 0;
	    }
	}
	
	
		private static BitWriter instance;
			
		private ByteArrayOutputStream out;
		private int bits;
		private int bitsSet;
		private byte[] scratch8;
		private byte[] scratch4;
	
}
