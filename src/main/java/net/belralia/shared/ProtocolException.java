package net.belralia.shared;

/////////////////////////////////
// A typed exception to identify
// types of exceptions specific to this implementation
//
public final class ProtocolException extends RuntimeException
{
	///////////////////
	// Unspecified error
	public ProtocolException()
	{
		// Code -1 marks an unspecified error.
		this(-1, null);
	}

	////////////////
	// Ctor injecting a code and no message
	public ProtocolException(int c)
	{
		this(c, null);
	}
	
	
	////////////////
	// Ctor injecting an arbitrary code and message
	public ProtocolException(int c, String m)
	{
		// The base message stays null. getMessage() returns detail instead.
		super((String)null);
		code = c;
		detail = m;
	}
	
	/////////////////
	// Wraps another exception; its message, or else its simple class name, becomes the message
	public ProtocolException(Exception e)
	{
		// Only the message, or else the simple name, is kept, with code -1. For example, an
		// IOException with no message becomes "IOException". A name without a dot is kept whole.
		code = -1;
		String msg = e.getMessage();
		if (msg == null)
		{
			String name = e.getClass().getName();
			int i = name.lastIndexOf('.');
			msg = name.substring(i + 1);
		}
		detail = msg;
	}
	
	
	///////////////////
	// Getters
	public final int getCode()
	{
		return code;
	}
	
	@Override
	public final String getMessage()
	{
		return detail;
	}
	
	private String detail;
	private int code;

}
