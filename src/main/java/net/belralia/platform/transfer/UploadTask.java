/*
 * Uploads one local file using TransferTask's machinery. State 0 opens the file and sizes the
 * transfer, state 1 opens the socket, and every later state goes to TransferTask.processState.
 * Each step ends by queuing the task on the dispatcher again rather than looping, so one execute
 * call performs one step. path, totalSize, input, output and source are inherited fields set here.
 * Any failure ends the run after closing the streams and notifying the callback.
 */
package net.belralia.platform.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;

import net.belralia.client.ClientListener;
import net.belralia.client.TransferTask;
import net.belralia.client.dispatch.EventDispatcher;
import net.belralia.shared.ProtocolException;

/**
 * Runs as a state machine. Each execute call handles one state, advances it and re-dispatches
 * itself for the next step.
 */
public final class UploadTask extends TransferTask {
    
    /**
     * Opened in state 1; output and source are taken from it.
     */
    private Socket socket;
    
    private File file;
    
    public UploadTask(final File file, final String server,
            final String token, final EventDispatcher dispatcher,
            final ClientListener callback) {
        
        super(server, token, dispatcher, callback);
        
        this.file = file;
    }
    
    @Override
    public final void execute() {
        
        try {
            
            switch (state) {
            
            case 0:
                
                // compute file size and chunk count
                
                path = file.getName();
                
                // File.length returns 0 for a missing file. FileInputStream below then throws
                // FileNotFoundException, which is reported with code 1.
                totalSize = file.length();
                
                computeChunkCount();
                
                // Opened here and kept open across steps; on failure closeStreams releases it.
                input = new BufferedInputStream(new FileInputStream(file));
                
                // The state is advanced before dispatching, so the next run performs the next step
                // rather than repeating this one.
                setState(1);
                
                dispatcher.addTask(this);
                
                return;
            
            case 1:
                
                // Called before connecting, so onOpen is reported even when the connect then
                // fails.
                callback.onOpen();
                
                // Blocking connect to the inherited host and port. An unknown host or a refused
                // connection goes to the general Exception catch.
                socket = new Socket(host, port);
                // Nagle's algorithm stays on, so small writes may be coalesced.
                socket.setTcpNoDelay(false);
                
                output = socket.getOutputStream();
                source = socket.getInputStream();
                
                setState(2);
                
                dispatcher.addTask(this);
                
                return;
            
            default:
                
                // States 2 and above are handled by TransferTask.
                super.processState();
                
                return;
            }
        }
        
        catch (final ProtocolException ex) {
            
            // Every failure closes the streams before reporting: code 4 for protocol errors, 1 for
            // any other exception.
            closeStreams();
            
            callback.onError(4, ex);
        }
        
        catch (final OutOfMemoryError er) {
            
            closeStreams();
            
            // Reported through onMemoryError with no code.
            callback.onMemoryError(er);
        }
        
        catch (final Exception ex) {
            
            closeStreams();
            
            callback.onError(1, ex);
        }
    }
}
