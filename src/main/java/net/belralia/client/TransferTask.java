/*
 * Advances an upload one step per dispatch. In states 2 and 3, processState queues the same task
 * again, so the next step runs later. cancel sets state -1 from any thread, and setState never
 * overwrites that value. The checks after each blocking write or read let a cancelled task stop
 * without calling back.
 */
package net.belralia.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.URI;

import net.belralia.client.dispatch.EventDispatcher;
import net.belralia.client.dispatch.Task;
import net.belralia.shared.ProtocolException;

/**
 * Sends a file to an upload URL one step per execute, re-dispatching itself between steps.
 * Subclasses open the file (state 0) and the socket (state 1); from state 2 on processState
 * writes the request (path, token, file name, size), then one 4096-byte chunk per step, and
 * finally reads the server's reply. cancel() ends it with no further callback.
 */
public abstract class TransferTask implements Task {

    private static final int CHUNK_SIZE = 4096;

    private static final int CANCELLED = -1;

    protected String host;
    protected int port;
    protected String path;
    protected InputStream input;
    protected OutputStream output;
    protected InputStream source;
    protected ClientListener callback;
    protected EventDispatcher dispatcher;
    protected volatile int state;
    protected long totalSize;

    private String urlPath;
    private String token;
    private long chunkCount;
    private long sent;

    /**
     * server is the upload URL, e.g. http://host:port/upload (port 80 when absent); token is sent
     * with the request.
     */
    public TransferTask(String server, String token, EventDispatcher dispatcher, ClientListener callback) {
        URI uri = URI.create(server);
        host = uri.getHost();
        port = uri.getPort() != -1 ? uri.getPort() : 80;
        urlPath = uri.getRawPath();
        this.token = token;
        this.dispatcher = dispatcher;
        this.callback = callback;
        state = 0;
    }

    /**
     * A cancelled task keeps its state.
     */
    protected final void setState(int state) {
        if (this.state != CANCELLED) {
            this.state = state;
        }
    }

    /**
     * Must run after totalSize is set and before state 2, which goes straight to state 4 when
     * chunkCount is 0. Example: 10000 bytes give 3 chunks.
     */
    protected final void computeChunkCount() {
        chunkCount = (totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    protected final void closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
        try {
            if (source != null) {
                source.close();
            }
        } catch (IOException e) {
        }
    }

    public final void cancel() {
        // The state is set before the streams are closed, so an exception that the closing causes
        // in processState counts as coming after cancel and is dropped.
        state = CANCELLED;
        closeStreams();
    }

    /**
     * State 2 writes the request, state 3 one chunk (then state 4 once every chunk is sent), state
     * 4 reads the reply. A reply that cannot be read is a ProtocolException. Failures after
     * cancel() are dropped.
     */
    protected final void processState() throws IOException, ProtocolException {
        try {
            if (state == 2) {
                DataOutputStream out = new DataOutputStream(output);
                // Each writeUTF sends a 2-byte length followed by modified UTF-8, and writeLong
                // sends 8 bytes, big-endian.
                out.writeUTF(urlPath);
                out.writeUTF(token);
                out.writeUTF(path);
                out.writeLong(totalSize);
                sent = 0;
                setState(chunkCount > 0 ? 3 : 4);
                dispatcher.addTask(this);
            }
            else if (state == 3) {
                byte[] chunk = new byte[CHUNK_SIZE];
                // Asks for at most the bytes still owed, so the last read of a 10000-byte file
                // asks for 1808 bytes. A short read just leaves more for the next step.
                int length = input.read(chunk, 0, (int) Math.min(CHUNK_SIZE, totalSize - sent));
                if (length == -1) {
                    throw new EOFException();
                }
                output.write(chunk, 0, length);
                sent += length;
                // Checked after the write, so a cancel during the write gives no progress
                // callback.
                if (state == CANCELLED) {
                    return;
                }
                callback.onProgress(sent, totalSize);
                // After a cancel, setState(4) is ignored, so the queued task runs with state -1
                // and matches no branch.
                if (sent >= totalSize) {
                    setState(4);
                }
                dispatcher.addTask(this);
            }
            else if (state == 4) {
                output.flush();
                callback.onClose();
                DataInputStream in = new DataInputStream(source);
                int code;
                String type = null;
                String message = null;
                try {
                    code = in.readInt();
                    if (code == 0) {
                        type = in.readUTF();
                        message = in.readUTF();
                    }
                } catch (EOFException e) {
                    // A reply that ends early or holds a malformed string becomes a
                    // ProtocolException; other IOExceptions pass through unchanged.
                    throw new ProtocolException(e);
                } catch (UTFDataFormatException e) {
                    throw new ProtocolException(e);
                }
                closeStreams();
                if (state == CANCELLED) {
                    return;
                }
                setState(5);
                if (code == 0) {
                    callback.onMessage(message, type);
                }
                else {
                    // Codes 2 to 5 are passed on as they are; 1, negative codes and codes above 5,
                    // such as 7, become 5.
                    callback.onStatus(code >= 2 && code <= 5 ? code : 5);
                }
            }
        } catch (IOException e) {
            // A failure after cancel, for example from streams that cancel closed, ends the step
            // quietly.
            if (state != CANCELLED) {
                throw e;
            }
        } catch (ProtocolException e) {
            if (state != CANCELLED) {
                throw e;
            }
        }
    }
}
