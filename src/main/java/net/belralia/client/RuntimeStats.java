/*
 * Holds process-wide counters and timestamps as static fields that any code can read and write;
 * the private constructor keeps the class from being instantiated. HeartbeatMonitor reads
 * lastActivityTime to time its ticking timeout.
 */
package net.belralia.client;

public final class RuntimeStats {

   public static int sampleCount;
   public static long totalElapsed;
   public static int errorCount;
   public static long idleStart;
   public static int frameCount;
   public static int tickCount;
   public static int eventCount;
   public static int cycleCount;
   public static int dropCount;
   public static int cpuTicks;
   public static long sampleTime;
   public static int pendingCount;
   public static long lastSampleTime;
   public static int retryCount;
   public static int skipCount;
   public static int openCount;
   public static int closeCount;
   public static int readCount;
   public static int writeCount;
   public static int flushCount;
   public static int seekCount;
   public static int hitCount;
   public static int missCount;
   public static int evictCount;
   public static int loadCount;
   public static int saveCount;
   public static long maxRecorded;
   public static int queueSize;
   public static long minRecorded;
   public static int lastIndex;
   public static long sessionTime;
   /**
    * -1 means no activity has been recorded yet; markActivity replaces it with the current time in
    * milliseconds.
    */
   public static long lastActivityTime = -1L;
   private static long minFreeMemory = -1L;
   private static long maxFreeMemory = -1L;

   private RuntimeStats() {
   }

   public static void resetIdleTime() {
      idleStart = 0L;
   }

   public static void markActivity() {
      lastActivityTime = System.currentTimeMillis();
   }

   /**
    * Records the lowest and highest free-memory readings seen, with -1 marking that no sample
    * exists yet; readings of 500, 300 and 800 bytes leave the minimum at 300 and the maximum at
    * 800. The current reading is returned.
    */
   public static long sampleFreeMemory() {
      long freeBytes = Runtime.getRuntime().freeMemory();
      if(minFreeMemory == -1L) {
         minFreeMemory = freeBytes;
      } else if(freeBytes < minFreeMemory) {
         minFreeMemory = freeBytes;
      }

      if(maxFreeMemory == -1L) {
         maxFreeMemory = freeBytes;
      } else if(freeBytes > maxFreeMemory) {
         maxFreeMemory = freeBytes;
      }

      return freeBytes;
   }
}
