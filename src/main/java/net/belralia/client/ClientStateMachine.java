/*
 * Wires a heartbeat, an event dispatcher and a recovery handler onto one session's listener bus,
 * and keeps the connection phase that errors are judged by. connect and reconnect set the phase
 * and the active flag before asking the session to connect. Anything they throw is posted back as
 * event -1, which handleEvent passes to the recovery along with the phase at that moment. Login
 * (event 8) moves the phase to 8 and clears the flag, event 128 sets it again, and event 127 runs
 * the shutdown sequence. The most recently built machine is reachable through getInstance.
 */
package net.belralia.client;

import net.belralia.client.dispatch.ActionQueue;
import net.belralia.client.dispatch.EventDispatcher;
import net.belralia.client.dispatch.Lifecycle;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;

/**
 * Builds the heartbeat, the dispatcher and the recovery handler around a session, registers them
 * and itself on the session's bus, and drives the session through connect, reconnect and shut
 * down. The instance outlives the activity that built it, so the error screen can still use it.
 */
public class ClientStateMachine implements EventListener {

	  /**
	   * Overwritten by every constructor call, so getInstance returns the last machine built, or
	   * null before any is built.
	   */
	  private static ClientStateMachine instance;

	  private Platform platform;

	  private DisplayHandler client;

	  private HeartbeatMonitor heartbeat;

	  private EventDispatcher dispatcher;

	  private RecoveryHandler recovery;

	  /**
	   * 0 before connect, 1 connecting, 2 reconnecting, 8 logged in. Passed to the recovery with
	   * each error.
	   */
	  private volatile int phase;

	  /**
	   * True from a connect, reconnect or recovery start until the next login; input is then only
	   * posted as event 52.
	   */
	  private volatile boolean sessionActive;

	  /**
	   * The recovery is built last because it takes the heartbeat and dispatcher. All four
	   * listeners are then added in a fixed order, with this machine after the three parts it
	   * drives.
	   */
	  public ClientStateMachine(Platform platform, DisplayHandler client, ActionQueue viewport,
	      Lifecycle content, Placeholder settings) {
	    this.platform = platform;
	    this.client = client;
	    heartbeat = new HeartbeatMonitor(client, Thread.NORM_PRIORITY);
	    dispatcher = new EventDispatcher(client, platform, Thread.NORM_PRIORITY, viewport, content);
	    recovery = new RecoveryHandler(this, client, heartbeat, dispatcher);
	    client.addListener(heartbeat);
	    client.addListener(dispatcher);
	    client.addListener(recovery);
	    client.addListener(this);
	    instance = this;
	  }

	  public static ClientStateMachine getInstance() {
	    return instance;
	  }

	  /**
	   * Errors while connecting, reconnecting or logging in (after events 1, 2, 4, 6 and 7, before
	   * 8) are only reported, not retried.
	   */
	  public static boolean isConnecting(int phase) {
	    // Example: phase 1 or 2 gives true, while 0 and 8 give false.
	    return phase >= 1 && phase <= 7;
	  }

	  /**
	   * The heartbeat starts before connect posts event 1, which arms its connect timeout.
	   */
	  public final void connect() {
	    try {
	      phase = 1;
	      sessionActive = true;
	      heartbeat.start();
	      dispatcher.activate();
	      recovery.resetState();
	      client.setCacheLoaded(true);
	      client.connect();
	    }
	    catch (Throwable ex) {
	      // phase is already 1 here, because it is set before anything can throw, so the recovery
	      // receives this error as a connecting one.
	      client.onChanged(-1, ex);
	    }
	  }

	  /**
	   * Called by the recovery once it has given up retrying. The recovery's counters and the
	   * heartbeat are reset first, so event 2 arms the connect timeout and errors are reported.
	   */
	  public final void reconnect() {
	    try {
	      phase = 2;
	      sessionActive = true;
	      recovery.resetCounters();
	      client.reconnect();
	    }
	    catch (Throwable ex) {
	      // Likewise, the error reaches the recovery with phase 2.
	      client.onChanged(-1, ex);
	    }
	  }

	  /**
	   * The server rejected the session during recovery. Event 127 is one of the few the recovering
	   * session still posts, and shuts it down on the bus thread.
	   */
	  public final void disconnect() {
	    client.onCode(127);
	  }

	  public final boolean isSessionActive() {
	    return sessionActive;
	  }

	  public final Platform getRuntime() {
	    return platform;
	  }

	  public final EventDispatcher getDispatcher() {
	    return dispatcher;
	  }

	  /**
	   * Logs out, stops sending, closes the connection, commits the cache and stops the bus.
	   */
	  private void shutdown() {
	    heartbeat.stop();
	    dispatcher.pauseTasks();
	    // Any failure in these steps is swallowed and skips the steps after it, but sweepCache
	    // below still runs.
	    try {
	      client.logOut();
	      client.stopSending();
	      client.closeConnection();
	      client.setCacheLoaded(false);
	    }
	    catch (Throwable ex) {
	    }
	    client.sweepCache(false);
	  }

	  @Override
	  public final void handleEvent(Event evt) {
	    switch (evt.getType()) {
	    case -1:
	      // The event data must be a Throwable, as connect and reconnect post it.
	      recovery.onError(phase, (Throwable) evt.getData());
	      break;
	    case 8: {
	      // The login reply names the start page, which is requested as a link to it would be.
	      Object[] login = (Object[]) evt.getData();
	      // From here isConnecting(phase) is false for every error passed to the recovery, and
	      // input is no longer limited to event 52.
	      phase = 8;
	      sessionActive = false;
	      client.onChanged(70, new Integer[] {(Integer) login[0], Integer.valueOf(-1)});
	    }
	      break;
	    case 50:
	      recovery.reportTimeout();
	      break;
	    case 127:
	      shutdown();
	      break;
	    case 128:
	      sessionActive = true;
	      break;
	    }
	  }

	  @Override
	  public final boolean accepts(int evtType) {
	    // Lists exactly the event types that handleEvent switches on.
	    switch (evtType) {
	    case -1:
	    case 8:
	    case 50:
	    case 127:
	    case 128:
	      return true;
	    default:
	      return false;
	    }
	  }

}
