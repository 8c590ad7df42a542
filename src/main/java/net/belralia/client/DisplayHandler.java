package net.belralia.client;

import net.belralia.client.dispatch.ActionQueue;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;

/**
 * The session as the views, the dispatcher and the recovery see it: events posted to its bus,
 * requests sent to the server, and the steps that ClientStateMachine drives.
 */
public interface DisplayHandler {

   void onChanged(int code, Object data);

   void onCode(int code);

   boolean handleEvent(EventListener listener);

   ActionQueue getRenderer();

   void connect(int hostCode, int seqIdGuard, String seqName, String seqKey) throws ProtocolException;

   void reportError(int errorCode, String errorMsg, Throwable ex);

   void sendRecord(int characterCode, boolean direction, byte[] ipParts, String[] locationStr)
         throws ProtocolException;

   void writeShortsAt(int index, short[] shorts) throws ProtocolException;

   void mergeShorts(int seqId, short[] shorts) throws ProtocolException;

   void writeShorts(int code, short[] shorts) throws ProtocolException;

   void updateShorts(int assignNo, short[] shorts) throws ProtocolException;

   void clear();

   void select(int stable) throws ProtocolException;

   void refresh();

   void resume();

   void setMode(int cacheLimit);

   void setBounds(int segmentId, int screenSizeType);

   void close() throws ProtocolException;

   void flush() throws ProtocolException;

   void start();

   void stop();

   void pause();

   void setEnabled(boolean enabled) throws ProtocolException;

   void setVisible(boolean visible);

   long getTimestamp();
}
