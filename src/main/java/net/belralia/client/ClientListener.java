/*
 * Callback interface that a client session calls to report lifecycle changes, status codes,
 * errors, transfer progress and incoming messages.
 */
package net.belralia.client;

/**
 * Receives client session events.
 */
public interface ClientListener
{
    public void onOpen();

    public void onStatus( int  status );

    public void onError( int  severeness, Exception   e );

    public void onProgress( long  number, long  size );

    public void onMemoryError( OutOfMemoryError   t );

    public void onMessage( String  message, String  type );

    public void onClose();
}
