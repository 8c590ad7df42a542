/*
 * Decides how the client reacts to failures passed to onError and to timeout and acknowledgement
 * events. Errors during connecting are only reported to the DisplayHandler as negative events.
 * Later ones start either a retry, which puts the session into recovery, resets it and sends a
 * retry code, or a full reconnect through the state machine. recoveryState tracks this as 0 idle,
 * 1 retry pending and 2 reconnect started, and while it is not 0 new errors and timeouts are
 * ignored. A repeated retry code or a second reconnect within 10 seconds is refused with event
 * -10.
 */
package net.belralia.client;

import net.belralia.client.dispatch.EventDispatcher;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.SectionInfo;

/**
 * Implements the error recovery strategy and retry limiting mechanism.
 */
public class RecoveryHandler implements EventListener, RecoveryListener {

	  /**
	   * Last error code, kept for restoreAfterError; -7 marks running out of memory and -1 any
	   * other error that is not a ProtocolException.
	   */
	  private int errorCode = -1;

	  /**
	   * Throwable that goes with errorCode; restoreAfterError reports it only when it is not null.
	   */
	  private Throwable lastError;

	  /**
	   * Code, argument and time of the last retry that ran. The time is -1 until one runs or after
	   * resetState, which lifts the 10-second limit.
	   */
	  private int lastRequestCode = -1;

	  private int lastRequestArg = -1;

	  private long lastRequestTime = -1;

	  /**
	   * Time of the last reconnect, or -1 when none has happened since resetState.
	   */
	  private long lastLevelTime = -1;

	  /**
	   * Consecutive event-73 timeouts; event 74 resets the count and the third one escalates.
	   */
	  private volatile int resyncTimeouts;

	  /**
	   * Consecutive event-82 timeouts, reset by event 85.
	   */
	  private volatile int warningTimeouts;

	  /**
	   * Holds the retry code and argument chosen in onError.
	   */
	  private int[] retryParams;

	  private volatile int recoveryState;

	  private ClientStateMachine machine;

	  private DisplayHandler listener;

	  private HeartbeatMonitor timer;

	  private EventDispatcher dispatcher;

	  public RecoveryHandler(ClientStateMachine machine, DisplayHandler listener, HeartbeatMonitor timer,
	      EventDispatcher dispatcher) {
	    this.machine = machine;
	    this.listener = listener;
	    this.timer = timer;
	    this.dispatcher = dispatcher;
	    resyncTimeouts = 0;
	    warningTimeouts = 0;
	    retryParams = new int[2];
	    recoveryState = 0;
	  }

	  /**
	   * Example: code 2 runs at 0 ms; code 2 again at 8000 ms is refused with -10 and a short
	   * check; code 3 at 8000 ms runs because the code differs; code 2 at 12000 ms runs. A refusal
	   * leaves the recorded time alone, so the window counts from the last retry that ran.
	   */
	  private void retryRecovery(int retryCode, int retryArg) {
	    boolean requestMode = true;
	    long nowTimestamp = System.currentTimeMillis();
	    if (retryCode == lastRequestCode && lastRequestTime != -1 && (nowTimestamp - lastRequestTime) <= 10000) {
	      listener.onChanged(-10, new Object[] {Integer.valueOf(603), null});
	      timer.armShortCheck();
	      requestMode = false;
	    }
	    if (requestMode) {
	      lastRequestArg = retryArg;
	      lastRequestCode = retryCode;
	      lastRequestTime = nowTimestamp;
	      RuntimeStats.writeCount++;
	      if (retryCode == 2) {
	        RuntimeStats.frameCount++;
	      }
	      runRecoveryStep();
	    }
	  }

	  /**
	   * Posts event -9 with 602 and the message, which may be null.
	   */
	  private void reportError(String errorMsg) {
	    listener.onChanged(-9, new Object[] {Integer.valueOf(602), errorMsg});
	    timer.armShortCheck();
	  }

	  private synchronized void resetWarningTimeouts() {
	    warningTimeouts = 0;
	  }

	  /**
	   * Counts only while idle. Three 82 events with no 85 between them trigger a reconnect
	   * attempt and restart the count.
	   */
	  private synchronized void onWarningTimeout() {
	    if (recoveryState == 0) {
	      warningTimeouts++;
	      if (warningTimeouts == 3) {
	        warningTimeouts = 0;
	        enterRecovery();
	      }
	    }
	  }

	  private synchronized void resetResyncTimeouts() {
	    resyncTimeouts = 0;
	  }

	  /**
	   * Same as onWarningTimeout, using events 73 and 74.
	   */
	  private synchronized void onResyncTimeout() {
	    if (recoveryState == 0) {
	      resyncTimeouts++;
	      if (resyncTimeouts == 3) {
	        resyncTimeouts = 0;
	        enterRecovery();
	      }
	    }
	  }

	  /**
	   * Posts event -6 with 601, followed by a short check.
	   */
	  private void reportDisconnect() {
	    listener.onChanged(-6, new Object[] {Integer.valueOf(601), null});
	    timer.armShortCheck();
	  }

	  /**
	   * Event 124 during a pending retry escalates it to a reconnect; in any other state it does
	   * nothing.
	   */
	  private synchronized void retryIfPending() {
	    if (recoveryState == 1) {
	      enterRecovery();
	    }
	  }

	  /**
	   * Example: after a reconnect at 0 ms, a new one at 7000 ms is refused with event -10 and
	   * recoveryState keeps its value, while one at 11000 ms goes ahead. Setting state 2 first
	   * makes onError and the timeout counters ignore input until a reset method sets 0.
	   */
	  private void enterRecovery() {
	    boolean reconnect = true;
	    long nowTimestamp = System.currentTimeMillis();
	    if (lastLevelTime != -1 && (nowTimestamp - lastLevelTime) <= 10000) {
	      listener.onChanged(-10, new Object[] {Integer.valueOf(603), null});
	      timer.armShortCheck();
	      reconnect = false;
	    }
	    if (reconnect) {
	      recoveryState = 2;
	      dispatcher.pause();
	      // endRecovery puts the session back into state 1 before the reconnect.
	      listener.endRecovery();
	      timer.cancel();
	      lastLevelTime = nowTimestamp;
	      machine.reconnect();
	    }
	  }

	  /**
	   * Runs only in state 1. lastRequestArg serves both as the cache limit and as the first
	   * sendRetry argument; any failure, including running out of memory, escalates to a
	   * reconnect.
	   */
	  private synchronized void runRecoveryStep() {
	    try {
	      if (false) {
	        throw (ProtocolException) null;
	      }
	      if (recoveryState == 1) {
	        // The dispatcher is shut down for the reset and resumed only after the retry timer is
	        // armed; the retry code goes out last.
	        dispatcher.shutdown();
	        listener.resetForRetry(lastRequestArg);
	        RuntimeStats.resetIdleTime();
	        System.gc();
	        timer.armRetry();
	        dispatcher.resume();
	        listener.sendRetry(lastRequestArg, lastRequestCode);
	      }
	    }
	    catch (OutOfMemoryError mex) {
	      errorCode = -7;
	      lastError = mex;
	      enterRecovery();
	    }
	    catch (ProtocolException pex) {
	      errorCode = pex.getCode();
	      lastError = pex;
	      enterRecovery();
	    }
	    catch (Exception ex) {
	      if (ex instanceof ProtocolException) {
	        ProtocolException pex = (ProtocolException) ex;
	        lastError = pex;
	        errorCode = pex.getCode();
	      }
	      else {
	        errorCode = -1;
	        lastError = ex;
	      }
	      enterRecovery();
	    }
	  }

	  /**
	   * beginRecovery puts the session in state 2; event 128 is one of the few that still get
	   * through.
	   */
	  private void notifyRecoveryStart() {
	    // The dispatcher is suspended before the session enters recovery, and the timer pauses
	    // before event 128 is posted.
	    dispatcher.suspend();
	    listener.beginRecovery();
	    timer.pause();
	    listener.onCode(128);
	  }

	  @Override
	  public final void resetState() {
	    resyncTimeouts = 0;
	    warningTimeouts = 0;
	    recoveryState = 0;
	    lastRequestTime = -1;
	    lastLevelTime = -1;
	  }

	  @Override
	  public final void onError(int evtType, Throwable ex) {
	    // Ignored unless idle.
	    if (recoveryState == 0) {
	      // While connecting, errors are only reported: -208 as -8 with 600, -201 as a disconnect,
	      // -47 as -9 with the server's message, and anything else as -9 without a message.
	      if (ClientStateMachine.isConnecting(evtType)) {
	        if (ex instanceof ProtocolException) {
	          ProtocolException pex = (ProtocolException) ex;
	          int code = pex.getCode();
	          switch (code) {
	          case -208:
	            listener.onChanged(-8, new Object[] {Integer.valueOf(600), null});
	            timer.armShortCheck();
	            break;
	          case -201:
	            reportDisconnect();
	            break;
	          case -47:
	            reportError(pex.getMessage());
	            break;
	          case -9:
	            reportError(null);
	            break;
	          default:
	            reportError(null);
	            break;
	          }
	        }
	        else {
	          reportError(null);
	        }
	      }
	      else if (ex instanceof ProtocolException) {
	        ProtocolException pex = (ProtocolException) ex;
	        if (recoveryState == 0) {
	          int errorCode = pex.getCode();
	          boolean handled = false;
	          switch (errorCode) {
	          // Codes -44 to -46 are ignored.
	          case -46:
	          case -45:
	          case -44:
	            handled = true;
	            break;
	          }
	          if (!handled) {
	            // Codes that SectionInfo counts as errors skip the retry and go straight to a
	            // reconnect.
	            if (SectionInfo.isErrorCode(errorCode)) {
	              this.errorCode = errorCode;
	              lastError = pex;
	              notifyRecoveryStart();
	              enterRecovery();
	            }
	            else {
	              synchronized (this) {
	                recoveryState = 1;
	                this.errorCode = errorCode;
	                lastError = pex;
	                notifyRecoveryStart();
	              }
	              // Defaults (10, 2) apply to codes not listed; the first value is the retry code,
	              // the second the argument for resetForRetry and sendRetry.
	              int retryCode = 10;
	              int retryArg = 2;
	              if (SectionInfo.isErrorCode(errorCode)) {
	                retryCode = 9;
	                retryArg = 2;
	              }
	              else {
	                // Example: -143 gives code 7 and argument 4, so the session resets with limit
	                // 4 and sends the retry pair 4 and 7.
	                switch (errorCode) {
	                case -144:
	                  retryCode = 8;
	                  retryArg = 4;
	                  break;
	                case -143:
	                  retryCode = 7;
	                  retryArg = 4;
	                  break;
	                case -124:
	                  retryCode = 6;
	                  retryArg = 3;
	                  break;
	                case -123:
	                  retryCode = 5;
	                  retryArg = 3;
	                  break;
	                case -112:
	                  retryCode = 1;
	                  retryArg = 2;
	                  break;
	                case -106:
	                  retryCode = 4;
	                  retryArg = 2;
	                  break;
	                case -105:
	                  retryCode = 3;
	                  retryArg = 2;
	                  break;
	                case -7:
	                  retryCode = 2;
	                  retryArg = 2;
	                  break;
	                }
	              }
	              retryParams[0] = retryCode;
	              retryParams[1] = retryArg;
	              retryRecovery(retryParams[0], retryParams[1]);
	            }
	          }
	        }
	      }
	      else if (ex instanceof OutOfMemoryError) {
	        // Takes the same retry as error -7: code 2, argument 2.
	        OutOfMemoryError mex = (OutOfMemoryError) ex;
	        if (recoveryState == 0) {
	          synchronized (this) {
	            recoveryState = 1;
	            errorCode = -7;
	            lastError = mex;
	            notifyRecoveryStart();
	          }
	          retryRecovery(2, 2);
	        }
	      }
	      else {
	        // Any other throwable retries with the default code 10 and argument 2.
	        if (recoveryState == 0) {
	          synchronized (this) {
	            recoveryState = 1;
	            errorCode = -1;
	            lastError = ex;
	            notifyRecoveryStart();
	          }
	          retryRecovery(10, 2);
	        }
	      }
	    }
	  }

	  @Override
	  public final void handleEvent(Event evt) {
	    try {
	      switch (evt.getType()) {
	      case 85:
	        resetWarningTimeouts();
	        break;
	      case 82:
	        onWarningTimeout();
	        break;
	      case 74:
	        resetResyncTimeouts();
	        break;
	      case 73:
	        onResyncTimeout();
	        break;
	      // The acknowledged opcode becomes the retry argument for code 0.
	      case 122: {
	        int mode = ((Integer) evt.getData()).intValue();
	        if (recoveryState == 0) {
	          synchronized (this) {
	            recoveryState = 1;
	            errorCode = -1;
	            lastError = null;
	            notifyRecoveryStart();
	          }
	          retryRecovery(0, mode);
	        }
	      }
	        break;
	      case 124:
	        retryIfPending();
	        break;
	      case 3:
	        reportDisconnect();
	        break;
	      }
	    }
	    catch (Throwable ex) {
	      listener.onChanged(-1, ex);
	    }
	  }

	  @Override
	  public final boolean accepts(int evtType) {
	    boolean confirmation = false;
	    switch (evtType) {
	    case 3:
	    case 124:
	    case 73:
	    case 74:
	    case 82:
	    case 85:
	    case 122:
	      confirmation = true;
	      break;
	    }
	    return confirmation;
	  }

	  /**
	   * Leaves the timestamps, so the rate limits still apply.
	   */
	  @Override
	  public final void clearState() {
	    resyncTimeouts = 0;
	    warningTimeouts = 0;
	    recoveryState = 0;
	  }

	  @Override
	  public final void restoreAfterError() {
	    // Only a pending retry is ended here; a reconnect in state 2 is left alone.
	    synchronized (this) {
	      if (recoveryState == 1) {
	        recoveryState = 0;
	        dispatcher.pause();
	        listener.endRecovery();
	      }
	    }
	    // The last error is reported whether or not a retry was pending, and it is not cleared
	    // here.
	    if (lastError != null) {
	      listener.reportError(errorCode, null, lastError);
	    }
	  }

	  /**
	   * Also undoes the timer cancel made by enterRecovery.
	   */
	  @Override
	  public final void resetCounters() {
	    timer.undoCancel();
	    resyncTimeouts = 0;
	    warningTimeouts = 0;
	    recoveryState = 0;
	  }

	  /**
	   * Posts the same -10 with 603 that a refused retry or reconnect posts.
	   */
	  @Override
	  public final void reportTimeout() {
	    listener.onChanged(-10, new Object[] {Integer.valueOf(603), null});
	    timer.armShortCheck();
	  }


	}
