/*
 * Calls that feed errors into recovery, reset its counters and report timeouts.
 */
package net.belralia.client;

public interface RecoveryListener {
   void resetState();

   void onError(int eventType, Throwable error);

   void clearState();

   void restoreAfterError();

   void resetCounters();

   void reportTimeout();
}
