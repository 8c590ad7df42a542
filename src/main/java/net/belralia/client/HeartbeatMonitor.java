/*
 * Runs a background watchdog. Event callbacks and public methods set one pending timeout through
 * synchronized schedule calls, and the polling thread checks it, reports the matching code to the
 * DisplayHandler and picks the next timeout. Timestamps are milliseconds truncated to int, with -1
 * meaning not yet set; int subtraction still gives the right gap while it stays under about 24
 * days.
 */
package net.belralia.client;

import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;

/**
 * Polls every 500 ms on its own thread. One timeout (state, timeoutMillis, startTime) sends a code
 * to target when it lapses. While phase is 1 and state is ticking, the loop also runs periodic
 * probe, gc, cache state and timings report work.
 */
public class HeartbeatMonitor implements Runnable, EventListener {

   private int timeoutMillis;
   private int startTime;
   private Thread thread;
   /**
    * Read once from NetConfig at construction, so later NetConfig changes do not reach a running
    * monitor.
    */
   final private int firstPulseDelay;
   final private int pulseInterval;
   final private int firstReportDelay;
   final private int reportInterval;
   private int startedAt;
   private int lastGcAt;
   private int lastSyncAt;
   private int lastReportAt;
   private int lastProbeAt;
   private int reportCounter;
   private DisplayHandler target;
   private int priority;
   /**
    * Volatile so the polling thread sees stop, event 51 and the short-check expiry without taking
    * the lock; the loop returns once it reads true.
    */
   private volatile boolean stopped;
   private int state;
   final private static int STATE_IDLE = 0;
   final private static int STATE_TICKING = 1; // used with code 12 and 50
   final private static int STATE_WARNING = 2; // used with code 82
   final private static int STATE_RESYNC = 3; // used with code 73
   final private static int STATE_QUIET = 6; // used with code 124
   final private static int STATE_SHUTDOWN = 7;
   /**
    * 0 before start and after stop, 1 while running, 2 after pause, 3 after cancel. It is volatile
    * because run reads it without the lock.
    */
   private volatile int phase;

   public HeartbeatMonitor(DisplayHandler target, int priority) {
      firstPulseDelay = NetConfig.firstPulseDelay;
      pulseInterval = NetConfig.pulseInterval;
      firstReportDelay = NetConfig.firstReportDelay;
      reportInterval = NetConfig.reportInterval;
      startedAt = -1;
      lastGcAt = -1;
      lastSyncAt = -1;
      lastReportAt = -1;
      lastProbeAt = -1;
      reportCounter = 0;
      this.target = target;
      this.priority = priority;
      stopped = true;
      this.state = STATE_IDLE;
      phase = 0;
   }

   /**
    * Replaces any pending timeout and starts the countdown now, so arming again restarts it rather
    * than extending it.
    */
   final private synchronized void schedule(int state, int timeoutMs) {
      this.state = state;
      timeoutMillis = timeoutMs;
      startTime = (int) System.currentTimeMillis();
   }

   /**
    * In the ticking state the gap runs from the last recorded activity when there is one, so each
    * markActivity postpones the 300000 ms limit; activity at 1000 and now at 301001 give 300001,
    * which has expired. Other states count from scheduling, and a gap equal to the limit has not
    * yet expired.
    */
   final private synchronized boolean isExpired(int now) {
      boolean expired = false;
      int elapsed;
      if (state == STATE_TICKING) {
         int lastActivity = (int) RuntimeStats.lastActivityTime;
         if (lastActivity != -1) {
            elapsed = now - lastActivity;
         } else {
            elapsed = now - startTime;
         }
      } else {
         elapsed = now - startTime;
      }

      if (elapsed > timeoutMillis) {
         expired = true;
      }

      return expired;
   }

   /**
    * These arm and reset methods act only in phase 1, so events arriving while paused, cancelled
    * or stopped leave the schedule alone.
    */
   final private synchronized void armWarning() {
      if (phase == 1) {
         schedule(STATE_WARNING, 20000);
      }
   }

   final private synchronized void resetIdle() {
      if (phase == 1) {
         scheduleDefault();
      }
   }

   final private synchronized void armCheck() {
      if (phase == 1) {
         schedule(STATE_RESYNC, 20000);
      }
   }

   final private synchronized void resetBusy() {
      if (phase == 1) {
         scheduleDefault();
      }
   }

   final private synchronized void clearSchedule() {
      state = STATE_IDLE;
      timeoutMillis = -1;
      startTime = -1;
   }

   final private synchronized void armIdle() {
      if (phase == 1) {
         schedule(8, 120000);
      }
   }

   final private synchronized void armPaused() {
      if (phase == 1) {
         schedule(9, 120000);
      }
   }

   final private synchronized void markActivityAndReset() {
      if (phase == 1) {
         RuntimeStats.markActivity();
         scheduleDefault();
      }
   }

   final private synchronized void scheduleDefault() {
      schedule(STATE_TICKING, 300000);
   }

   /**
    * Does nothing unless stopped, so repeated calls cannot start a second thread; each successful
    * call creates a fresh thread and sets phase to 1.
    */
   final public synchronized void start() {
      if (stopped) {
         stopped = false;
         startedAt = (int) System.currentTimeMillis();
         phase = 1;
         thread = new Thread(this, "Heartbeat");
         thread.setPriority(priority);
         thread.start();
      }

   }

   /**
    * Maps each accepted event type to a schedule change. Type 51 clears the schedule and sets
    * stopped without an interrupt, so the thread exits after its current sleep of up to 500 ms.
    * Type 53 arms ticking in any phase, and type 120 changes nothing.
    */
   @Override
   final public void handleEvent(Event event) {
      switch (event.getType()) {
         case 1:
            armIdle();
            break;
         case 2:
            armPaused();
            break;
         case 4:
            markActivityAndReset();
            break;
         case 51:
            clearSchedule();
            thread = null;
            stopped = true;
            break;
         case 53:
            scheduleDefault();
            break;
         case 69:
         case 81:
            armWarning();
            break;
         case 72:
            armCheck();
            break;
         case 74:
            resetBusy();
            break;
         case 84:
         case 85:
            resetIdle();
            break;
         case 120:
            break;
      }

   }

   /**
    * Accepts exactly the positive types that handleEvent has a case for.
    */
   @Override
   final public boolean accepts(int eventType) {
      // negative event types are always accepted
      if (eventType < 0) {
         return true;
      }
      switch (eventType) {
      case 1:
      case 2:
      case 4:
      case 51:
      case 53:
      case 69:
      case 72:
      case 74:
      case 81:
      case 84:
      case 85:
      case 120:
         return true;
      default:
         return false;
      }
   }

   /**
    * The interrupt wakes the thread from its sleep, so it sees stopped at once instead of after up
    * to 500 ms.
    */
   final public synchronized void stop() {
      stopped = true;
      phase = 0;
      if (thread != null) {
         try {
            thread.interrupt();
         } catch (Exception e) {
         } finally {
            thread = null;
         }
      }

   }

   /**
    * Works in any phase; when the 5000 ms lapse, the poll loop stops itself and sends code 127.
    */
   final public synchronized void armShortCheck() {
      schedule(10, 5000);
   }

   /**
    * Clearing the schedule means nothing fires while paused; in phase 2 only armRetry, resume,
    * armShortCheck, cancel and event 53 set a new timeout.
    */
   final public synchronized void pause() {
      if (phase == 1) {
         phase = 2;
         clearSchedule();
      }
   }

   /**
    * The zero timeout makes the shutdown state expire on a following poll, where it is just
    * cleared; the interrupt wakes the thread early.
    */
   final public synchronized void cancel() {
      phase = 3;
      schedule(STATE_SHUTDOWN, 0);

      try {
         thread.interrupt();
      } catch (Exception e) {
      }

   }

   final public synchronized void armRetry() {
      if (phase == 2) {
         schedule(STATE_QUIET, 20000);
      }
   }

   final public synchronized void resume() {
      if (phase == 2) {
         phase = 1;
         scheduleDefault();
      }
   }

   final public synchronized void undoCancel() {
      if (phase == 3) {
         phase = 1;
      }
   }

   /**
    * Loops until it reads stopped as true, sleeping 500 ms per pass; an interrupt only cuts the
    * sleep short, and the next pass rechecks stopped.
    */
   public void run() {
      while(true) {
         if (!stopped) {
            try {
               if (state != STATE_IDLE) {
                  int now = (int) System.currentTimeMillis();
                  if (isExpired(now)) {
                     // Each expired state reports its code and either clears the schedule or
                     // rearms ticking. Warning and resync rearm before calling the target, so a
                     // timeout the target sets inside onCode stands; ticking rearms afterwards and
                     // replaces it.
                     switch (state) {
                         case STATE_TICKING:
                            target.onCode(50);
                            RuntimeStats.markActivity();
                            scheduleDefault();
                            break;
                         case STATE_WARNING:
                            scheduleDefault();
                            target.onCode(82);
                            break;
                         case STATE_RESYNC:
                            scheduleDefault();
                            target.onCode(73);
                            break;
                         case STATE_QUIET:
                            clearSchedule();
                            target.onCode(124);
                            break;
                         case STATE_SHUTDOWN:
                            clearSchedule();
                            break;
                         case 8:
                         case 9:
                            clearSchedule();
                            target.onCode(3);
                            break;
                         case 10:
                            clearSchedule();
                            thread = null;
                            stopped = true;
                            target.onCode(127);
                      }
                  }

                  // Checked after the expiry handling, so periodic work runs only when this pass
                  // leaves the monitor ticking in phase 1.
                  if (phase == 1 && state == STATE_TICKING) {
                     int probeElapsed;
                     if(lastProbeAt == -1L) {
                        probeElapsed = now - startedAt;
                     } else {
                        probeElapsed = now - lastProbeAt;
                     }

                     // The first probe fires on the first ticking pass. After that, the 1000 ms
                     // threshold with 500 ms sleeps gives one probe every 1000 to about 1500 ms.
                     if (lastProbeAt == -1 || probeElapsed >= 1000) {
                        lastProbeAt = now;
                        target.onCode(12);
                     }

                     int gcElapsed;
                     if(lastGcAt == -1) {
                        gcElapsed = now - startedAt;
                     } else {
                        gcElapsed = now - lastGcAt;
                     }

                     // A gc is requested 10000 ms after start and then every 10000 ms after the
                     // previous one; both branches apply the same threshold.
                     if (lastGcAt == -1) {
                        if (gcElapsed >= 10000) {
                           lastGcAt = now;
                           System.gc();
                        }
                     } else if (gcElapsed >= 10000) {
                        lastGcAt = now;
                        System.gc();
                     }

                     long syncElapsed;
                     if(lastSyncAt == -1) {
                        syncElapsed = now - startedAt;
                     } else {
                        syncElapsed = now - lastSyncAt;
                     }

                     // The first cache state report comes firstPulseDelay ms after start, then one
                     // every pulseInterval ms.
                     if (lastSyncAt == -1) {
                        if(syncElapsed >= firstPulseDelay) {
                           lastSyncAt = now;
                           this.target.reportCacheState();
                        }
                     } else if (syncElapsed >= pulseInterval) {
                        lastSyncAt = now;
                        this.target.reportCacheState();
                     }

                     long reportElapsed;
                     if(this.lastReportAt == -1) {
                        reportElapsed = now - this.startedAt;
                     } else {
                        reportElapsed = now - this.lastReportAt;
                     }

                     // The first report waits firstReportDelay ms from start and later ones
                     // reportInterval ms from the previous one. The timestamp is taken before
                     // sending, so a failed send still waits a full interval.
                     boolean shouldReport;
                     if (lastReportAt == -1) {
                        if(reportElapsed >= firstReportDelay) {
                           lastReportAt = now;
                           shouldReport = true;
                        } else {
                           shouldReport = false;
                        }
                     } else if (reportElapsed >= reportInterval) {
                        lastReportAt = now;
                        shouldReport = true;
                     } else {
                        shouldReport = false;
                     }

                     if (shouldReport) {
                        try {
                           target.sendTimings(reportCounter++);
                           // After a successful send the counter wraps: passing 499 leaves 500,
                           // which becomes 0. A ProtocolException is ignored so the loop keeps
                           // running.
                           reportCounter %= 500;
                        } catch(ProtocolException e) {
                        }
                     }
                  }
               }

               Thread.sleep(500L);
               continue;
            } catch (InterruptedException e) {
               continue;
            }
         }

         return;
      }
   }
}
