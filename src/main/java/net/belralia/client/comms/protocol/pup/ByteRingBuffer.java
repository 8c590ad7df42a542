package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ProtocolException;

/**
 * Circular byte store. Equal read and write positions mean empty.
 */
final class ByteRingBuffer
{
	private byte[] data;
	private int readPos;
	private int writePos;

	public ByteRingBuffer(int size) {
		data = new byte[size];
		readPos = 0;
		writePos = 0;
	}

	private int available() {
		int len = writePos - readPos;
		if ( len < 0 )
			len += data.length;
		return len;
	}

	public final void clear()
	{
		readPos = 0;
		writePos = 0;
	}

	public final void advance(int count)
	{
		// Wraps modulo the size. count is not checked against the bytes available.
		readPos = ( readPos + count ) % data.length;
	}

	public final void write(byte[] source, int len)
	{
		if ( source == null ) 
            return;

		// Overflow raises -5, which handleError turns into -48. One slot stays free, since a full
		// ring would read as empty.
		if ( len >= data.length - available() )
            throw new ProtocolException(-5);

	    if ( writePos + len <= data.length )
        {
            System.arraycopy(source, 0, data, writePos, len);
	    }
        else
	    {
	       // Splits at the end of the array. Example: size 10, writePos 8, len 5 puts 2 bytes at
	       // the end and 3 at the start.
	       int first = data.length - writePos;
	       System.arraycopy(source, 0, data, writePos, first);
	       System.arraycopy(source, first, data, 0, len - first);
	    }

	    writePos = ( writePos + len ) % data.length;
	}

	/**
	 * Copies at most buffer.length bytes into buffer from index 0. readPos does not move.
	 * Throws -6 when the previous read (count bytes) already filled buffer.
	 */
	public final int read(byte[] buffer, int count)
	{
		int num = available();
		if ( num <= 0 )
			return 0;

		int ofs = buffer.length - count;
		if ( ofs <= 0 )
			throw new ProtocolException(-6);

		if ( num >= buffer.length )
			num = buffer.length;
		if ( readPos + num <= data.length )
            System.arraycopy(data, readPos, buffer, 0, num);
		else
		{
		   int first = data.length - readPos;
		   System.arraycopy(data, readPos, buffer, 0, first);
		   System.arraycopy(data, 0, buffer, first, num - first);
		}
		return num;
	}
}
