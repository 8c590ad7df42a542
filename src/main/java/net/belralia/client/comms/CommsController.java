package net.belralia.client.comms;

/**
 * Transmitter passes each outgoing buffer to write with its full length.
 */
public interface CommsController {

	public void start();
	
	public void onRequest(CommsSys sys, String mode, int timeout, int port, int interval);
	
    public void write(byte[] buffer, int length);
    
	public void stop();

	public void close();

}
