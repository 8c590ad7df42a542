/*
 * Bridges the comms connection, the segment cache and an event bus for one client session. Network
 * callbacks from CommsSys store what arrives in the cache and post numbered events through
 * onChanged. The bus hands events back to handleEvent, which turns them into outgoing requests on
 * the connection. A segment id asked of the server is kept in requestedId until the segment is
 * activated, and then it becomes activeId. The state field gates the flow: most inbound data
 * callbacks act only in state 1, outgoing sends are skipped in state 3, and connect or reconnect
 * must run before inbound data is accepted.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheControl;
import net.belralia.client.caching.CacheListener;
import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.CommsListener;
import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistItem;
import net.belralia.client.comms.protocol.pup.AdvertPlaylistPacket;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.dispatch.ActionQueue;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventDispatcher;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;

/**
 * Session state: 0 after construction; 1 active (connect, reconnect, endRecovery); 2 recovering,
 * when only events -10, 124, 127 and 128 are posted (beginRecovery); 3 stopped, when outgoing
 * sends are dropped (stopSending).
 */
public class ClientSession implements CacheListener, CommsListener, EventListener, DisplayHandler {

	  /**
	   * Set only at the end of a successful constructor; getInstance returns null until then and
	   * the latest built session afterwards.
	   */
	  private static ClientSession instance;

	  private CommsSys connection;

	  /**
	   * Segment id asked of the server because the cache did not hold it; -1 means none is
	   * pending. requestSegment sets it, and activate, connect and resetForRetry clear it.
	   */
	  private int requestedId;

	  /**
	   * Payload type saved with the pending request and reused when event 85 comes back for that
	   * segment.
	   */
	  private int requestedType;

	  /**
	   * False after connect and true after reconnect. It picks the cache height and restore id
	   * sent at login, and it is passed to the cache and to event 8.
	   */
	  private boolean resuming;

	  private ClientConfig config;

	  private ActionQueue stateListener;

	  private CacheControl cache;

	  private EventDispatcher eventBus;

	  private RateLimiter advertLimiter;

	  /**
	   * Volatile so a change made by a lifecycle call on one thread is seen by callbacks running
	   * on other threads.
	   */
	  private volatile int state;

	  /**
	   * Id of the segment last activated, or -1 after connect or resetForRetry. onQueued, events
	   * 15, 71 and 74 and the login's restore id all read it.
	   */
	  private int activeId;

	  /**
	   * Any exception stops the bus, if it was started, and is thrown on, so instance stays unset
	   * unless every step here succeeded and no half-built session is handed back.
	   */
	  public ClientSession(ClientConfig config, ActionQueue stateListener, CacheControl cache, Placeholder dummy) {
	    try {
	      this.config = config;
	      this.stateListener = stateListener;
	      stateListener.bind(this);
	      this.cache = cache;
	      cache.setListener(this);
	      this.eventBus = new EventDispatcher("GLED", dummy);
	      this.eventBus.start();
	      this.eventBus.addListener(this);
	      this.eventBus.addListener(stateListener);
	      this.advertLimiter = new RateLimiter();
	      state = 0;
	      int storedPort = cache.getHeight();
	      int configuredPort = config.portNumber;
	      // A nonzero cache height that differs from the configured port replaces the port, and
	      // the old port moves into altPort.
	      if (storedPort != 0 && storedPort != configuredPort) {
	        // For example a cache height of 8443 with a configured port of 443 gives portNumber
	        // 8443 and altPort 443. A height of 0 or 443 leaves both fields as they were.
	        config.portNumber = storedPort;
	        config.altPort = configuredPort;
	      }
	      // The session passes itself as listener, so the connection reports back through this
	      // class's CommsListener methods.
	      connection = new CommsSys(config.host, config.portNumber, config.altPort, config.commsPriority,
	          config.commsClassName, this);
	      instance = this;
	    }
	    catch (Exception ex) {
	      if (eventBus != null) {
	        eventBus.stop();
	      }
	      throw ex;
	    }
	  }

	  public static ClientSession getInstance() {
	    return instance;
	  }

	  /**
	   * Records the id so a later onQueued for it counts as pending; activate clears it again. The
	   * payload type goes with the segment's request once it arrives (event 85).
	   */
	  private void requestSegment(int requestedId, boolean realign, int payloadType) throws ProtocolException {
	    this.requestedId = requestedId;
	    this.requestedType = payloadType;
	    // Event 81 is posted before the flag goes out, so it is seen even when sendFlag throws;
	    // the seek counter only counts sends that did not throw.
	    onChanged(81, new Integer (requestedId));
	    connection.sendFlag(requestedId, realign);
	    RuntimeStats.seekCount++;
	  }

	  /**
	   * Sends the segment request with its payload type. It is skipped in state 3, although the
	   * callers have already activated the segment by then.
	   */
	  private void sendRequest(int segmentId, boolean realign, int payloadType) {
	    if (state != 3) {
	      connection.sendWithCode(segmentId, realign, payloadType);
	    }
	  }

	  private void activate(StatusSegment segment, boolean realign) {
	    if (segment.visible) {
	      segment.locked = true;
	    }
	    // A normal activation clears the backstack's ready flag, so nextQueuedId stops popping. A
	    // realigning one, which is how ids popped in events 71 and 74 arrive through
	    // requestSegmentNow, leaves the flag set so later pops can go on.
	    if (!realign) {
	      synchronized (ObjectPools.backstack) {
	        ObjectPools.backstack.ready = false;
	      }
	    }
	    requestedId = -1;
	    activeId = segment.segmentId;
	  }

	  /**
	   * A cached segment is activated at once, announced as event 80 and requested from the
	   * server. An uncached one goes through requestSegment; when onQueued later sees it as
	   * pending, event 85 routes it back here or to requestSegmentNow for a second lookup.
	   */
	  private void handleSegmentRequest(int segmentId, int payloadType) throws ProtocolException {
	    StatusSegment status = cache.getStatus(segmentId);
	    if (status != null) {
	      // Event 9 marks the first activation since connect or resetForRetry cleared activeId.
	      if (activeId == -1) {
	        onChanged(9, null);
	      }
	      activate(status, false);
	      onChanged(80, status);
	      sendRequest(activeId, false, payloadType);
	    }
	    else {
	      requestSegment(segmentId, false, payloadType);
	    }
	  }

	  /**
	   * Same as handleSegmentRequest but realigning: the backstack stays ready and event 9 is
	   * never posted.
	   */
	  private void requestSegmentNow(int segmentId, int payloadType) throws ProtocolException {
	    StatusSegment status = cache.getStatus(segmentId);
	    if (status != null) {
	      activate(status, true);
	      onChanged(80, status);
	      sendRequest(activeId, true, payloadType);
	    }
	    else {
	      requestSegment(segmentId, true, payloadType);
	    }
	  }

	  /**
	   * Reports the cache offsets under the given code only when config.fullscreen is set. Any
	   * failure, errors included, is dropped so the caller goes on. The codes used are 1 from
	   * resetForRetry, 2 from sendRetry, 3 from reportCacheState and 4 from event 129.
	   */
	  private void sendCacheState(int code) {
	    if (config.fullscreen) {
	      try {
	        long[] cacheState = cache.getOffsets();
	        connection.sendLongs(code, cacheState);
	      }
	      catch (Throwable ex) {
	      }
	    }
	  }

	  /**
	   * Returns -1 unless the state is 1 and the backstack is ready. Popping the last id leaves
	   * ready set; the next call finds the stack empty and clears it.
	   */
	  private int nextQueuedId() {
	    int segmentId = -1;
	    if (state == 1) {
	      synchronized (ObjectPools.backstack) {
	        if (ObjectPools.backstack.ready) {
	          if (ObjectPools.backstack.stack.size() > 0) {
	            segmentId = ObjectPools.backstack.stack.popKey();
	          }
	          else {
	            ObjectPools.backstack.ready = false;
	          }
	        }
	      }
	    }
	    return segmentId;
	  }

	  /**
	   * The retry pair goes out first, then the cache state under code 2.
	   */
	  @Override
	  public final synchronized void sendRetry(int retryArg, int retryCode) {
	    connection.sendPair(retryArg, retryCode);
	    sendCacheState(2);
	  }

	  /**
	   * Handles the login reply. Code 3 fails with -47 and the server's token as message, or a
	   * default text when there is none; code 0 fails with -1. Any other code posts event 7,
	   * clears the action queue, stores the reply in the cache, flushes it and posts event 8 with
	   * the segment id and the resuming flag. Every failure, these two included, is posted as
	   * event -1.
	   */
	  @Override
	  public final void onMessage(int code, int productCode, long minExclReference, int segmentId, byte chunkCount,
	      int serverSideLevel, String token) {
	    try {
	      if (code == 3) {
	        if (token == null) {
	          token = "Sorry - the server could not log you in";
	        }
	        throw new ProtocolException(-47, token);
	      }
	      else if (code == 0) {
	        throw new ProtocolException(-1, "Sorry - the server could not log you in");
	      }
	      onChanged(7, new Integer(code));
	      stateListener.clear();
	      cache.store(productCode, minExclReference, chunkCount, serverSideLevel, resuming);
	      cache.flush();
	      onChanged(8, new Object[] {new Integer(segmentId), new Boolean(resuming)});
	    }
	    catch (Throwable ex) {
	      onChanged(-1, ex);
	    }
	  }

	  @Override
	  public final void sendUploadResult(int imprId, int code, String type, String message) throws ProtocolException {
	    if (state != 3) {
	      connection.sendNamed(imprId, code, type, message);
	    }
	  }

	  /**
	   * In state 2 only events -10 (the recovery's limit report), 124, 127 and 128 get through, so
	   * callers must set the state before posting anything else.
	   */
	  @Override
	  public final void onChanged(int code, Object msg) {
	    boolean notify = true;
	    // Outside state 2 every code is posted; in state 2 an event such as 80 is dropped, not
	    // held back.
	    if (state == 2) {
	      switch (code) {
	      case -10:
	      case 124:
	      case 127:
	      case 128:
	        break;
	      default:
	        notify = false;
	      }
	    }
	    if (notify) {
	      eventBus.post(code, msg);
	    }
	  }

	  /**
	   * Posts event 84 with the pair of segmentId and text; handleEvent 84 then requests that
	   * segment with payload type 0.
	   */
	  @Override
	  public final void onText(int segmentId, String text) {
	    if (state == 1) {
	      RuntimeStats.markActivity();
	      onChanged(84, new Object[] {new Integer(segmentId), text});
	    }
	  }

	  /**
	   * Drops the cache entry keyed by port, gathers the cache figures and sends the login. Events
	   * 4 and 6 bracket the preparation, and any failure is posted as event -1.
	   */
	  @Override
	  public final void onCodedText(int port, String localAddress, int localPort) {
	    try {
	      cache.remove(port);
	      onChanged(4, null);
	      boolean loginIsFresh = !resuming;
	      long cacheValue = cache.getHits();
	      // Hits are preferred, misses fill in when hits are 0, and any negative result is sent as
	      // -1; for example hits 0 and misses -5 send -1.
	      if (cacheValue == 0) {
	        cacheValue = cache.getMisses();
	      }
	      if (cacheValue < 0) {
	        cacheValue = -1;
	      }
	      boolean fullscreen = cache.isFull();
	      long totalCacheBytes = cache.getByteTotal();
	      byte cacheFlags = cache.getFlags();
	      int cacheWidth = cache.getWidth();
	      // A resumed login reports the glyph count, a fresh one the cache's count.
	      int cacheHeight = resuming ? CacheManager.getGlyphCount() : cache.count();
	      boolean smallscreen = !fullscreen;
	      // The clamp is written back into config, so a width of 5120, for example, is sent as
	      // 4096 and stays 4096 for later logins.
	      if (config.screenWidth > 4096) {
	        config.screenWidth = 4096;
	      }
	      if (config.screenHeight > 4096) {
	        config.screenHeight = 4096;
	      }
	      // On a resume the active id, cut to a short, is sent so the last segment can be
	      // restored; a fresh login, or one with no active segment, sends 0.
	      short restoreId = resuming && activeId != -1 ? (short) activeId : (short) 0;
	      String referrer = ClientStateMachine.getInstance().getRuntime().getReferrer();
	      // A referrer from the runtime overrides the configured language code, with surrounding
	      // spaces trimmed.
	      if (referrer != null) {
	        config.languageCode = referrer.trim();
	      }
	      short[] ipParts = Util.parseIpv4(localAddress);
	      onChanged(6, null);
	      connection.sendLogin(config.host, cacheValue, totalCacheBytes, config.revision, loginIsFresh,
	          config.screenWidth, config.screenHeight, cacheHeight, config.debugMode, smallscreen,
	          config.getMajorVersion(), config.getMinorVersion(), config.getPatchVersion(), cacheFlags, cacheWidth,
	          config.timeZoneId, config.timeZoneOffset, System.currentTimeMillis(), config.countryCode,
	          config.osName, config.osVersion, false, resuming, config.proxyHost, false, null, config.languageCode,
	          restoreId, config.soundEnabled, config.proxyUser, config.musicEnabled, config.chatEnabled,
	          config.useSecureTransport, config.cacheEnabled, config.compressed, config.colorDepth, config.regionCode,
	          false, config.bufferSize, config.maxRetries, ipParts, localPort);
	    }
	    catch (Throwable ex) {
	      onChanged(-1, ex);
	    }
	  }

	  /**
	   * Sends an error report with the code made positive, so -47 becomes 47, and the exception's
	   * class name without its package, so java.io.IOException becomes IOException. The text is
	   * errorMsg, else the exception's message, else null.
	   */
	  @Override
	  public final void reportError(int errorCode, String errorMsg, Throwable ex) {
	    errorCode = Math.abs(errorCode);
	    String shortExceptionName = null;
	    if (ex != null) {
	      String exceptionName = ex.getClass().getName();
	      shortExceptionName = exceptionName.substring(exceptionName.lastIndexOf('.') + 1);
	    }
	    String info = errorMsg != null ? errorMsg : ex != null ? ex.getMessage() : null;
	    connection.sendText(errorCode, shortExceptionName, info);
	  }

	  @Override
	  public final void sendRecord(int imprintId, boolean accepted, byte[] fieldTypes, String[] fieldValues)
	      throws ProtocolException {
	    if (state != 3) {
	      connection.sendByteArrays(imprintId, accepted, fieldTypes, fieldValues);
	    }
	  }

	  @Override
	  public final void writeShorts(int count, short[] shorts) throws ProtocolException {
	    if (state != 3) {
	      connection.sendShorts(count, shorts);
	    }
	  }

	  /**
	   * Counts the chunk and posts event 42 before the cache takes it.
	   */
	  @Override
	  public final void onChunk(Segment segment) {
	    if (state == 1) {
	      RuntimeStats.missCount++;
	      onChanged(42, segment);
	      cache.addEntry(segment);
	    }
	  }

	  /**
	   * Every packet in state 1 is counted, but event 43 is posted only when
	   * CacheManager.checkPacket accepts it for its channel.
	   */
	  @Override
	  public final void onRawPacket(PUPRawPacket rawPacket) {
	    if (state == 1) {
	      RuntimeStats.retryCount++;
	      if (CacheManager.checkPacket(rawPacket.channel, rawPacket)) {
	        onChanged(43, rawPacket);
	      }
	    }
	  }

	  @Override
	  public final void onPacket(PayloadPacket payloadPacket) {
	    if (state == 1) {
	      cache.addPayload(payloadPacket);
	      onChanged(40, payloadPacket);
	    }
	  }

	  /**
	   * The playlist configures the advert limiter that event 70 draws from.
	   */
	  @Override
	  public final void onFrame(AdvertPlaylistPacket playlist) {
	    if (state == 1) {
	      advertLimiter.setConfig(playlist);
	    }
	  }

	  @Override
	  public final void onAck(DictionaryPacket ack) {
	    if (state == 1) {
	      cache.addPacket(ack);
	      onChanged(44, ack);
	    }
	  }

	  @Override
	  public final void onQueued(StatusSegment segment) {
	    if (state == 1) {
	      RuntimeStats.skipCount++;
	      // Pending means the id was asked for through requestSegment and is not yet activated;
	      // active means it is the current segment.
	      boolean targetPending = segment.segmentId == requestedId;
	      boolean targetActive = segment.segmentId == activeId;
	      if (targetActive) {
	        StatusSegment actual = cache.getStatus(activeId);
	        if (actual != null) {
	          // reuse the position from the active segment
	          segment.lastOffset = actual.lastOffset;
	        }
	      }
	      // setTarget gets true for either match.
	      boolean stop = targetPending || targetActive;
	      onChanged(83, segment);
	      cache.setTarget(stop, segment);
	      // When both match only event 86 is posted. Event 85 goes to handleEvent, which activates
	      // the segment that had been pending.
	      if (targetActive) {
	        RuntimeStats.markActivity();
	        onChanged(86, segment);
	      }
	      else if (targetPending) {
	        onChanged(85, segment);
	      }
	    }
	  }

	  /**
	   * Turns bus events into requests. Any failure, including a cast of event data to the wrong
	   * type, is posted as event -1.
	   */
	  @Override
	  public final void handleEvent(Event evt) {
	    try {
	      switch (evt.getType()) {
	      case 55: {
	        Integer idObj = (Integer) evt.getData();
	        int segmentId = idObj.intValue();
	        if (state != 3) {
	          connection.sendOpcode1(segmentId);
	        }
	      }
	        break;
	      // Uses the payload type saved by the last requestSegment, whatever segment the event
	      // carries.
	      case 85: {
	        StatusSegment segment = (StatusSegment) evt.getData();
	        if (segment.active) {
	          requestSegmentNow(segment.segmentId, requestedType);
	        }
	        else {
	          handleSegmentRequest(segment.segmentId, requestedType);
	        }
	      }
	        break;
	      // The data is the pair of segment id and text posted by onText.
	      case 84: {
	        Object[] movement = (Object[]) evt.getData();
	        handleSegmentRequest(((Integer) movement[0]).intValue(), 0);
	      }
	        break;
	      // The data is a pair of target id and advert id. For example {12, 5}, with the limiter
	      // returning an item that starts at 40, requests segment 40 with payload type 12. With
	      // advert id -1, no item, or a state other than 1, segment 12 is requested with type 0.
	      case 70: {
	        Integer[] ids = (Integer[]) evt.getData();
	        int targetId = ids[0].intValue();
	        int advertId = ids[1].intValue();
	        if (advertId != -1) {
	          AdvertPlaylistItem item;
	          if (state == 1) {
	            // Adverts are only picked in state 1, timed from the start of the comms.
	            item = advertLimiter.acquire(advertId, connection.getStartTime());
	          }
	          else {
	            item = null;
	          }
	          if (item != null) {
	            handleSegmentRequest(item.startId, targetId);
	            break;
	          }
	        }
	        handleSegmentRequest(targetId, 0);
	      }
	        break;
	      case 171:
	      case 173:
	      case 175:
	      case 177: {
	        Integer idObj = (Integer) evt.getData();
	        int segmentId = idObj.intValue();
	        if (state != 3) {
	          connection.sendOpcode3(segmentId);
	        }
	      }
	        break;
	      case 15: {
	        // Reports the active segment, which is -1 when none has been activated since connect
	        // or resetForRetry.
	        int segmentId = activeId;
	        if (state != 3) {
	          connection.sendOpcode2(segmentId);
	        }
	      }
	        break;
	      case 71: {
	        // Pops one queued id while the backstack is ready; when none is left, it posts event
	        // 72 and sends the active id instead.
	        int queuedId = nextQueuedId();
	        if (queuedId != -1) {
	          requestSegmentNow(queuedId, 0);
	        }
	        else {
	          onChanged(72, null);
	          connection.sendPacket(activeId);
	        }
	      }
	        break;
	      case 74: {
	        if (state == 1) {
	          int currentId;
	          int queuedId;
	          // The pop and the ready flag are updated together under the backstack lock that
	          // nextQueuedId also takes.
	          synchronized (ObjectPools.backstack) {
	            currentId = ObjectPools.backstack.currentId;
	            if (ObjectPools.backstack.stack.size() == 0) {
	              ObjectPools.backstack.ready = false;
	              queuedId = 0;
	            }
	            else {
	              ObjectPools.backstack.ready = true;
	              queuedId = ObjectPools.backstack.stack.popKey();
	            }
	          }
	          // Only jumps when the backstack's current id is still the active segment and an id was
	          // popped.
	          if (currentId == activeId && ObjectPools.backstack.ready) {
	            requestSegmentNow(queuedId, 0);
	          }
	        }
	      }
	        break;
	      case 129: {
	        if (state == 1) {
	          sendCacheState(4);
	        }
	      }
	        break;
	      // Closes the cache without touching the session state.
	      case 10: {
	        cache.close();
	      }
	        break;
	      case 69: {
	        if (state != 3) {
	          connection.resumeSending();
	        }
	      }
	        break;
	      }
	    }
	    catch (Throwable ex) {
	      onChanged(-1, ex);
	    }
	  }

	  @Override
	  public final void setCacheLoaded(boolean loaded) {
	    cache.setLoaded(loaded);
	  }

	  @Override
	  public final void onFlags(boolean blink, boolean reverse, boolean resetOnStart, int bitmask) {
	    onChanged(121, new Object[] {
	        new Boolean(blink), new Boolean(reverse), new Boolean(resetOnStart), new Integer(bitmask)});
	  }

	  /**
	   * Negative event types, such as -1, are always accepted; other types only when listed here.
	   */
	  @Override
	  public final boolean accepts(int evtType) {
	    boolean confirmation = false;
	    if (evtType >= 0) {
	      switch (evtType) {
	      case 10:
	      case 15:
	      case 53:
	      case 55:
	      case 69:
	      case 70:
	      case 71:
	      case 74:
	      case 84:
	      case 85:
	      case 129:
	      case 171:
	      case 173:
	      case 175:
	      case 177:
	        break;
	      default:
	        return confirmation;
	      }
	    }
	    return true;
	  }

	  @Override
	  public final boolean addListener(EventListener listener) {
	    return eventBus.addListener(listener);
	  }

	  @Override
	  public final ActionQueue getRenderer() {
	    return stateListener;
	  }

	  /**
	   * Posts a bare code with no data, subject to the state 2 filter in onChanged.
	   */
	  @Override
	  public final void onCode(int code) {
	    onChanged(code, null);
	  }

	  @Override
	  public final void writeShortsAt(int count, short[] shorts) throws ProtocolException {
	    if (state != 3) {
	      connection.sendShortsCode4(count, shorts);
	    }
	  }

	  @Override
	  public final void onFragment(PayloadPacket update) {
	    if (state == 1) {
	      cache.addPayload(update);
	      onChanged(40, update);
	    }
	  }

	  /**
	   * The sweep always runs; only when keepOpen is false does the cache also end and the bus
	   * stop.
	   */
	  @Override
	  public final void sweepCache(boolean keepOpen) {
	    cache.sweep();

	    if (!keepOpen) {
	      // Commits the cache record, stops the storage worker and closes the database.
	      cache.setDirty(false);
	      eventBus.stop();
	    }
	  }

	  /**
	   * State becomes 1 before event 1 is posted, so the event passes the filter in onChanged and
	   * inbound callbacks are accepted once the connection opens. Both ids go back to -1, and the
	   * pools and CacheManager are initialized first.
	   */
	  @Override
	  public final void connect() throws ProtocolException {
	    activeId = -1;
	    requestedId = -1;
	    resuming = false;
	    ObjectPools.initPools();
	    CacheManager.initialize();
	    state = 1;
	    cache.setResuming(resuming);
	    onChanged(1, null);
	    connection.connect();
	  }

	  @Override
	  public final void sendTimings(int counter) throws ProtocolException {
	    if (state != 3) {
	      connection.flushTimings(counter);
	    }
	  }

	  @Override
	  public final void updateShorts(int count, short[] shorts) throws ProtocolException {
	    if (state != 3) {
	      connection.sendShortsCode1(count, shorts);
	    }
	  }

	  /**
	   * Same as onFragment, but counted and posted as event 41.
	   */
	  @Override
	  public final void onPacketRetry(PayloadPacket update) {
	    if (state == 1) {
	      RuntimeStats.openCount++;
	      cache.addPayload(update);
	      onChanged(41, update);
	    }
	  }

	  /**
	   * Unlike connect, it keeps the ids, pools and CacheManager, so the login can send the old
	   * activeId as restore id.
	   */
	  @Override
	  public final void reconnect() throws ProtocolException {
	    // Same order as connect, but resuming stays true so the login reports a resume.
	    state = 1;
	    resuming = true;
	    cache.setResuming(resuming);
	    onChanged(2, null);
	    connection.connect();
	  }

	  /**
	   * Only opcodes 1 to 5 are counted and posted as event 122, so 0 or 6 is ignored.
	   * RecoveryHandler reads the Integer of event 122 as the argument of a retry with code 0.
	   */
	  @Override
	  public final void onAcknowledged(int opCode) {
	    if (state == 1 && opCode > 0 && opCode <= 5) {
	      RuntimeStats.readCount++;
	      onChanged(122, new Integer(opCode));
	    }
	  }

	  @Override
	  public final void mergeShorts(int count, short[] shorts) throws ProtocolException {
	    if (state != 3) {
	      connection.sendShortsCode2(count, shorts);
	    }
	  }

	  /**
	   * The same value the login sends as its cache value when it is nonzero.
	   */
	  @Override
	  public final long getDeviceId() {
	    return cache.getHits();
	  }

	  /**
	   * Clearing both ids makes the next activation post event 9 again. The cache state goes out
	   * under code 1 before the comms session ends, and the new cache limit is set between two
	   * garbage collection requests.
	   */
	  @Override
	  public final synchronized void resetForRetry(int cacheLimit) {
	    activeId = -1;
	    requestedId = -1;
	    sendCacheState(1);
	    advertLimiter.reset();
	    connection.finishSession();
	    System.gc();
	    cache.setLimit(cacheLimit);
	    System.gc();
	  }

	  @Override
	  public final void logOut() {
	    connection.flushQueue();
	  }

	  /**
	   * Any later state change lifts this, and connect, reconnect, beginRecovery and endRecovery
	   * all set a new state.
	   */
	  @Override
	  public final void stopSending() {
	    state = 3;
	  }

	  @Override
	  public final void closeConnection() {
	    connection.shutdown();
	  }

	  /**
	   * A closed connection makes the state machine disconnect only while the session is in state
	   * 2.
	   */
	  @Override
	  public final void onClose() {
	    if (state == 2) {
	      ClientStateMachine.getInstance().disconnect();
	    }
	  }

	  @Override
	  public final synchronized void beginRecovery() {
	    // From here only events -10, 124, 127 and 128 are posted until endRecovery or connect sets state 1.
	    state = 2;
	    connection.markReady();
	    cache.reset();
	  }

	  @Override
	  public final synchronized void reportCacheState() {
	    sendCacheState(3);
	  }

	  /**
	   * Reverses beginRecovery: state 1 is set first, then the cache is released and the
	   * connection marked active.
	   */
	  @Override
	  public final synchronized void endRecovery() {
	    state = 1;
	    cache.release();
	    connection.markActive();
	  }

	  /**
	   * Suspends outgoing sending; a ProtocolException raised here is swallowed.
	   */
	  @Override
	  public final void onRefresh() {
	    try {
	      if (false) {
	        throw (ProtocolException) null;
	      }
	      connection.suspendSending();
	    }
	    catch (ProtocolException pex) {
	    }
	  }

	  @Override
	  public String toString() {
	    return ClientSession.class.getName();
	  }

	}
