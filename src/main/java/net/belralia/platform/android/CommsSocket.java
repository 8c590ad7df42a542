/*
 * Socket transport behind the CommsController interface. onRequest stores the host, ports,
 * listener and thread priority, and start launches a thread that connects and then reads in a
 * loop, passing every chunk of bytes to the listener. An int state drives that thread: 0 and 1
 * idle, 2 connect, 3 read; connecting tries the primary port, then the alternative port once. Any
 * failure closes the streams and reports an error code to the listener, unless the listener has
 * stopped or the code is -206. closeStreams also interrupts the thread, and closing the socket
 * ends a blocked read.
 */
package net.belralia.platform.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.belralia.client.comms.CommsController;
import net.belralia.client.comms.CommsSys;
import net.belralia.shared.ProtocolException;

public class CommsSocket implements Runnable, CommsController {
    
    private volatile int state;
    
    private Socket socket;
    
    private OutputStream output;
    
    private InputStream input;
    
    private Thread thread;
    
    private boolean useAltPort;
    
    private byte[] buffer;
    
    private CommsSys listener;
    
    private int priority;
    
    private String host;
    
    private int port, altPort;
    
    /**
     * Set by closeStreams and onRequest and cleared only by start. The read thread checks it on
     * every pass.
     */
    private volatile boolean closing;
    
    private void reportError(final int code) {
        
        final ProtocolException error = new ProtocolException(code);
        
        // An error with code -206, or one arriving after the listener stopped, is dropped.
        // Otherwise the connection is torn down before the listener hears of it.
        if (!listener.isStopped() && error.getCode() != -206) {
            
            closeStreams();
            listener.reportError(error);
        }
    }
    
    private void closeStreams() {
        
        closing = true;
        // Dropping state to 1 stops write from using the streams even before they are nulled
        // below.
        state = 1;
        
        try {
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException e1) {
                } finally {
                    output = null;
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e1) {
                } finally {
                    input = null;
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (final IOException e1) {
                } finally {
                    socket = null;
                }
            }
        } catch (final Exception e1) {
        }
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (final Exception e1) {
            }
        }
        // With the thread nulled, the next start creates a fresh one.
        thread = null;
    }
    
    @Override
    public final void start() {
        // Does nothing while connected or while a thread still runs an attempt. Otherwise begins a
        // fresh attempt on the primary port.
        final boolean busy = state == 3 || thread != null && thread.isAlive();
        if (!busy) {
            closing = false;
            useAltPort = false;
            state = 2;
            thread = new Thread(this, "CommsThread");
            thread.setPriority(priority);
            thread.start();
        }
    }
    
    @Override
    public final void onRequest(final CommsSys commsSys, final String host,
            final int port,
            final int altPort, final int priority) {
        this.listener = commsSys;
        this.host = host;
        this.port = port;
        this.altPort = altPort;
        closing = true;
        state = 0;
        this.priority = priority;
        useAltPort = false;
        // Read buffer of 2144 bytes, which caps each read.
        buffer = new byte[2144];
    }
    
    @Override
    public final synchronized void write(final byte[] data, final int length) {
        // Writes only while connected. A failed write tears the connection down through
        // reportError(-202).
        if (socket != null && state == 3) {
            try {
                output.write(data, 0, length);
                output.flush();
            } catch (final Exception e1) {
                reportError(-202);
            }
        }
    }
    
    @Override
    public final synchronized void stop() {
        closeStreams();
    }
    
    @Override
    public final synchronized void close() {
        // Unlike stop, close acts only on an open connection.
        if (state == 3)
            closeStreams();
    }
    
    @Override
    public void run() {
        for (;;) {
            // The thread ends once closing is set, the listener stops, or closeStreams interrupted
            // it (a start right after a stop clears closing before the old thread sees it).
            if (closing || listener.isStopped() || Thread.currentThread().isInterrupted())
                break;
            switch (state) {
            case 0:
            case 1: {
                Thread.yield();
                break;
            }
            case 2: {
                try {
                    listener.resetHeader();
                    socket = new Socket(host, useAltPort ? altPort : port);
                    output = socket.getOutputStream();
                    input = socket.getInputStream();
                    // Set only once both streams exist, so write and the read case only see a
                    // usable socket.
                    state = 3;
                    final String localAddress = socket.getLocalAddress()
                            .getHostAddress();
                    final int localPort = socket.getLocalPort();
                    listener.forwardText(useAltPort ? altPort : port,
                            useAltPort, localAddress, localPort);
                } catch (final SecurityException e1) {
                    reportError(-208);
                } catch (final IOException e1) {
                    // retry once on the alternative port before failing
                    if (useAltPort)
                        reportError(-201);
                    else
                        useAltPort = true;
                }
                Thread.yield();
                break;
            }
            case 3: {
                try {
                    // Reads whatever is already buffered, up to 2144 bytes, and with nothing
                    // available blocks on a single byte. For example, 5000 available bytes arrive
                    // as reads of 2144, 2144 and 712.
                    final int numBytes = input.available();
                    int bytesRead;
                    if (numBytes > 0)
                        bytesRead = input.read(buffer, 0,
                                Math.min(numBytes, buffer.length));
                    else
                        bytesRead = input.read(buffer, 0, 1);
                    // End of stream becomes ProtocolException(-205), which its own catch clause
                    // below reports with that code.
                    if (bytesRead == -1)
                        throw new ProtocolException(-205);
                    listener.receiveBytes(buffer, bytesRead);
                } catch (final IOException e) {
                    // An IOException after closeStreams (closing set or thread interrupted) maps
                    // to -206, which reportError ignores. Other read failures report -203.
                    if (closing || Thread.currentThread().isInterrupted())
                        reportError(-206);
                    else
                        reportError(-203);
                } catch (final OutOfMemoryError ex) {
                    // Out of memory goes to the listener without closing the connection, and
                    // reading continues.
                    listener.reportOutOfMemory(ex);
                } catch (final ProtocolException ex) {
                    reportError(ex.getCode());
                } catch (final Exception e) {
                    reportError(-206);
                }
                break;
            }
            default:
                break;
            }
        }
    }
}
