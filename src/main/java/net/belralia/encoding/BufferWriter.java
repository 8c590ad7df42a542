/*
 * Writes big-endian integers, raw bytes and length-prefixed strings in sequence into a
 * caller-supplied array, advancing one position that reset rewinds. No writer checks bounds, so
 * the caller sizes the array. Static helpers format Date values as zero-padded text in the default
 * time zone, reorder a fixed-layout timestamp, and classify marker tags. Null dates raise an
 * undeclared ProtocolException through rethrowUnchecked.
 */
package net.belralia.encoding;

import java.util.Calendar;
import java.util.Date;

import net.belralia.shared.ProtocolException;

/**
 * Writes big-endian values and length-prefixed UTF-8 strings into a byte array.
 * Also holds date and time formatting helpers.
 */
public final class
    BufferWriter
{
    private BufferWriter()
    {
    }


    private byte[]  buffer = null;
    /**
     * Index of the next byte to write; each writer advances it by the bytes it stores.
     */
    private int     position = 0;

    
    public
        BufferWriter( byte[] buffer )
    {
        this.buffer = buffer;
        this.position = 0;
    }


    /**
     * Builds HH:MM:SS on the 24-hour clock, padding each value below 10 with a zero, so hour 7,
     * minute 5, second 30 gives 07:05:30.
     */
    static private String   formatTime( Calendar   calendar )
    {
		StringBuffer	result = new StringBuffer();
		int				val = calendar.get( Calendar.HOUR_OF_DAY );

        if ( val < 10 )
        {
            result.append( '0' ).append( val );
        }
        else
        {
            result.append( val );
        }

        result.append( ':' );

		val = calendar.get( Calendar.MINUTE );

        if ( val < 10 )
        {
            result.append( '0' ).append( val );
        }
        else
        {
            result.append( val );
        }

        result.append( ':' );

		val = calendar.get( Calendar.SECOND );

        if ( val < 10 )
        {
            result.append( '0' ).append( val );
        }
        else
        {
            result.append( val );
        }

		return result.toString();
    }

    /**
     * Joins formatDate and formatTime with one space. A null date throws ProtocolException(-32),
     * and the catch-all passes that, and any other throwable, through rethrowUnchecked unchanged.
     */
    static public String
        formatDateTime( Date   date )
    {
        try
        {
            if ( date != null )
            {
                Calendar    calendar = Calendar.getInstance();

                calendar.setTime( date );

                StringBuffer    result = new StringBuffer();

                result.append( formatDate( calendar ) )
                      .append( ' ' )
                      .append( formatTime( calendar ) );

                return result.toString();
            }
            else
            {
                throw new ProtocolException( -32 );
            }
        }
        catch ( Throwable  t )
        {
            throw rethrowUnchecked( t );
        }
    }


    /**
     * Takes characters 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18 as year, month, day, hour, minute and
     * second, without checking the separators between them. It writes them as DD/MM/YYYY HH:MM:SS.
     * Null or text shorter than 19 characters throws inside the try, and the initial blank result
     * is returned.
     */
    static public String
		reformatTimestamp( String   timestamp )
	{
		String	result = "";

		try
		{
			String  year = timestamp.substring( 0, 4 );
			String  month = timestamp.substring( 5, 7 );
			String  day = timestamp.substring( 8, 10 );
			String  hour = timestamp.substring( 11, 13 );
			String  minute = timestamp.substring( 14, 16 );
			String  second = timestamp.substring( 17, 19 );

			StringBuffer    buffer = new StringBuffer();

			buffer.append( day ).append( '/' );
			buffer.append( month ).append( '/' );
			buffer.append( year );
			buffer.append( ' ' );
			buffer.append( hour ).append( ':' );
			buffer.append( minute).append( ':' );
			buffer.append( second );

			result = buffer.toString();
		}
		catch ( Exception   e )
		{
			//	Leave blank.
		}

		return result;
	}


    /**
     * Calendar months count from 0, hence the +1. Month and day are padded to two digits while the
     * year is written as is, so month index 0 becomes 01.
     */
    static private String
        formatDate( Calendar   calendar )
    {
		StringBuffer    result = new StringBuffer();

		result.append( calendar.get( Calendar.YEAR ) ).append( '-' );

		int	month = calendar.get( Calendar.MONTH ) + 1;

        if ( month < 10 )
        {
            result.append( '0' ).append( month );
        }
        else
        {
            result.append( month );
        }

        result.append( '-' );

		int	day = calendar.get( Calendar.DATE );

        if ( day < 10 )
        {
            result.append( '0' ).append( day );
        }
        else
        {
            result.append( day );
        }

		return result.toString();
    }


    /**
     * Converts through a default-zone Calendar; null throws ProtocolException(-33) without a
     * declaration.
     */
    static public String
        formatDate( Date   date )
    {
        try
        {
            if ( date != null )
            {
                Calendar    calendar = Calendar.getInstance();

                calendar.setTime( date );

                return formatDate( calendar );
            }
            else
            {
                throw new ProtocolException( -33 );
            }
        }
        catch ( Throwable  t )
        {
            throw rethrowUnchecked( t );
        }
    }


    /**
     * Same as formatDate(Date) but for the time part; null throws ProtocolException(-34).
     */
    static public String
        formatTime( Date   date )
    {
        try
        {
            if ( date != null )
            {
                Calendar    calendar = Calendar.getInstance();

                calendar.setTime( date );

                return formatTime( calendar );
            }
            else
            {
                throw new ProtocolException( -34 );
            }
        }
        catch ( Throwable  t )
        {
            throw rethrowUnchecked( t );
        }
    }


	/**
	 * True only for tags 6, 7 and 8.
	 */
	static public boolean
		isMarkerType( int tag )
	{
		boolean result = false;

		switch ( tag )
		{
		case 6:
		case 7:
		case 8:
			result = true;
			break;
		}

		return result;
	}


    /**
     * Rewinds only; old bytes stay until overwritten.
     */
    public void
        reset()
    {
        this.position = 0;
    }


    public void
        writeByte( byte   b )
    {
        this.buffer[ this.position++ ] = b;
    }


    /**
     * Most significant byte first, so 0x01020304 is stored as 01 02 03 04. A short array throws
     * ArrayIndexOutOfBoundsException after the earlier bytes are already stored.
     */
    public void
        writeInt( int   value )
    {
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 24 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 16 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>>  8 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>>  0 ) & 0xFF );
    }


    public void
        writeLong( long   value )
    {
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 56 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 48 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 40 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 32 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 24 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 16 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>>  8 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>>  0 ) & 0xFF );
    }


    /**
     * Writes a two-byte big-endian byte count, then each char as 1 byte for 0x01-0x7F, 2 bytes for
     * 0x80-0x7FF and for char 0, or 3 bytes above 0x7FF. Each surrogate char is encoded on its
     * own.
     */
    public void
        writeString( String   value )
    {
        int length = value.length(), utflength = 0, i = 0, ch = 0;

        // first calculate the utf length
        for ( i = 0; i < length; ++i )
        {
            ch = value.charAt( i );

            // Char 0 fails this test and falls to the 2-byte branch, so it is counted here and
            // later written as C0 80.
            if ( ( ch > 0 ) && ( ch <= 0x7F ) )
            {
                utflength += 1;
            }
            else if ( ch > 0x7FF )
            {
                //	Highest code point is U+FFFF so maximum 3 UTF bytes needed.
                utflength += 3;
            }
            else
            {
                utflength += 2;
            }
        }

        // write 2 bytes containing the length first
        this.buffer[ this.position++ ] = ( byte )( ( utflength >>>  8 ) & 0xff );
        this.buffer[ this.position++ ] = ( byte )( ( utflength >>>  0 ) & 0xff );

        // now write the string, starting with any leading run of ASCII characters
        for ( i = 0; i < length; ++i )
        {
            ch = value.charAt( i );

            // Copies the leading ASCII run directly, leaving i at the first char that needs more
            // than one byte.
            if ( ! ( ( ch > 0 ) && ( ch <= 0x7F ) ) )
            {
                break;
            }

            this.buffer[ this.position++ ] = ( byte )ch;
        }

        // These branches must match the counting loop above so the prefix equals the bytes
        // written; for example char 0xE9 gives C3 A9.
        for ( ; i < length; ++i )
        {
            ch = value.charAt( i );

            if ( ( ch > 0 ) && ( ch <= 0x7F ) )
            {
                // 1 byte
                this.buffer[ this.position++ ] = ( byte )ch;
            }
            else if ( ch > 0x7FF )
            {
                // 3 bytes
                this.buffer[ this.position++ ] = ( byte )( 0xE0 | ( ch >> 12 ) & 0x0F );
                this.buffer[ this.position++ ] = ( byte )( 0x80 | ( ch >> 6 ) & 0x3F );
                this.buffer[ this.position++ ] = ( byte )( 0x80 | ( ch >> 0 ) & 0x3F );
            }
            else
            {
                // 2 bytes
                this.buffer[ this.position++ ] = ( byte )( 0xC0 | ( ch >> 6 ) & 0x1F );
                this.buffer[ this.position++ ] = ( byte )( 0x80 | ( ch >> 0 ) & 0x3F );
            }
        }
    }


    /**
     * System.arraycopy throws before the position moves if either range is out of bounds.
     */
    public void
        writeBytes( byte[]  bytes, int  length )
    {
        System.arraycopy( bytes, 0, this.buffer, this.position, length );

        this.position += length;
    }


    public int
        getPosition()
    {
        return this.position;
    }


    /**
     * Keeps only the low 16 bits, high byte first, so 0x12345 writes 23 45.
     */
    public void
        writeShort( int   value )
    {
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 8 ) & 0xFF );
        this.buffer[ this.position++ ] = ( byte )( ( value >>> 0 ) & 0xFF );
    }


    /** Rethrows any throwable without having to declare it. */
    @SuppressWarnings( "unchecked" )
    static private <T extends Throwable> RuntimeException
        rethrowUnchecked( Throwable  thrown ) throws T
    {
        // T is inferred as RuntimeException at each call, and the cast is erased, so a checked
        // exception is thrown as is. The return type lets callers write throw rethrowUnchecked(t).
        throw ( T )thrown;
    }

}
