/*
 * Contract for a connection driver that starts, receives a host with two ports and a priority,
 * writes byte buffers, stops and closes.
 */
package net.belralia.client.comms;

public interface CommsController {

	public void start();
	
	public void onRequest(CommsSys sys, String host, int port, int altPort, int priority);
	
    public void write(byte[] buffer, int length);
    
	public void stop();

	public void close();

}
