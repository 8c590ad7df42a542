/*
 * Declares what the rest of the client asks of a session. It posts coded events, with or without
 * data, to listeners added through addListener. It sends upload results, records, short arrays and
 * timings to the server, with failures raised as ProtocolException. It also carries the lifecycle
 * steps: ClientStateMachine calls connect or reconnect, and later logOut, stopSending,
 * closeConnection, setCacheLoaded(false) and sweepCache, in that order.
 */
package net.belralia.client;

import net.belralia.client.dispatch.ActionQueue;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;

/**
 * The session as the views, the dispatcher and the recovery see it: events posted to its bus,
 * requests sent to the server, and the steps that ClientStateMachine drives.
 */
public interface DisplayHandler {

   /**
    * ClientStateMachine posts -1 with a Throwable through this, and 70 with an Integer pair.
    */
   void onChanged(int code, Object data);

   void onCode(int code);

   boolean addListener(EventListener listener);

   ActionQueue getRenderer();

   void sendUploadResult(int imprId, int code, String type, String message) throws ProtocolException;

   void reportError(int errorCode, String errorMsg, Throwable ex);

   void sendRecord(int imprintId, boolean accepted, byte[] fieldTypes, String[] fieldValues)
         throws ProtocolException;

   void writeShortsAt(int count, short[] shorts) throws ProtocolException;

   void mergeShorts(int count, short[] shorts) throws ProtocolException;

   void writeShorts(int count, short[] shorts) throws ProtocolException;

   void updateShorts(int count, short[] shorts) throws ProtocolException;

   void reportCacheState();

   void sendTimings(int counter) throws ProtocolException;

   void endRecovery();

   void beginRecovery();

   void resetForRetry(int cacheLimit);

   void sendRetry(int retryArg, int retryCode);

   void connect() throws ProtocolException;

   void reconnect() throws ProtocolException;

   void logOut();

   void stopSending();

   void closeConnection();

   void setCacheLoaded(boolean loaded) throws ProtocolException;

   void sweepCache(boolean keepOpen);

   long getDeviceId();
}
