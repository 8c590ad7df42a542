/*
 * Sorts incoming events by type in handleEvent. Slow work is handed to a TaskWorker thread: image
 * decoding through one ImageRefresher, queue draining through one QueueFlusher, and one
 * PacketCodec per event 174. Key and source events fill a shared ViewState cursor and ask the
 * ActionQueue to check it. dispatchOp then turns the result into a handler call, and some of those
 * calls use the same numbers that handleEvent accepts as event types. A volatile state field of 0,
 * 1 or 2 gates the lifecycle methods: shutdown(), resume() and pause() act only after suspend()
 * has set state 2.
 */
package net.belralia.client.dispatch;

import net.belralia.client.Platform;
import net.belralia.client.DisplayHandler;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.PacketCodec;
import net.belralia.client.RuntimeStats;
import net.belralia.client.Segment;
import net.belralia.client.SpriteImage;
import net.belralia.client.StatusSegment;
import net.belralia.client.ViewState;
import net.belralia.client.events.Event;
import net.belralia.client.events.EventListener;
import net.belralia.shared.ProtocolException;

/**
 * Routes incoming {@link Event}s to the platform, the action queue and the
 * worker thread. Any failure is reported to the {@link DisplayHandler} with
 * code {@code -1}.
 */
public final class EventDispatcher implements EventListener {

    private DisplayHandler session;
    private Platform platform;
    /**
     * One ViewState is reused by key events (13) and source events (60); each use resets it before
     * filling in top and alpha.
     */
    private ViewState cursor;
    private ActionQueue actions;
    private Lifecycle lifecycle;
    private TaskWorker workers;
    /**
     * 0 after construction, 1 after activate(), reset() or pause(), 2 after suspend().
     */
    private volatile int state;
    private ImageRefresher refresher;
    private QueueFlusher flusher;

    public EventDispatcher(
            DisplayHandler session, Platform platform, int priority,
            ActionQueue actions, Lifecycle lifecycle) {
        this.session = session;
        this.platform = platform;
        this.actions = actions;
        this.lifecycle = lifecycle;
        // One worker, one refresher and one flusher last for the dispatcher's lifetime; the
        // refresher and flusher are enqueued again for each event that needs them.
        workers = new TaskWorker(priority);
        refresher = new ImageRefresher(session);
        flusher = new QueueFlusher(session);
        state = 0;
        cursor = new ViewState();
    }

    /**
     * Turns a checked cursor into a handler call chosen by slot; slot values other than 0 to 3 do
     * nothing.
     */
    private void dispatchOp(int mode, int slot, int index) {
        switch (slot) {
            case 0:
                session.onChanged(70, new Integer[] { new Integer(mode), new Integer(index) });
                return;

            case 1:
                // In slot 1, mode is an entity id. Only entities of segmentType 6 are cast and
                // acted on, and appId values above 5 are ignored.
                Segment entity = actions.getEntity(mode);
                if (entity != null && entity.segmentType == 6) {
                    ExternalAppSegment app = (ExternalAppSegment) entity;

                    switch (app.appId) {
                        case 0x00:
                            // Codes 170, 172, 174 and 176 are the same numbers that handleEvent
                            // accepts as event types.
                            session.onChanged(170, app);
                            return;

                        case 0x01:
                            session.onCode(127);
                            return;

                        case 0x02:
                            session.onCode(56);
                            return;

                        case 0x03:
                            session.onChanged(172, app);
                            return;

                        case 0x04:
                            session.onChanged(174, app);
                            return;

                        case 0x05:
                            session.onChanged(176, app);
                            return;
                    }

                }
                return;

            case 2:
                // In slot 2, mode picks the code: 0 gives 56, 1 gives 127, 2 gives 71, and any
                // other mode does nothing.
                switch (mode) {
                    case 0x01:
                        session.onCode(127);
                        return;

                    case 0x02:
                        session.onCode(71);
                        return;

                    case 0x00:
                        session.onCode(56);
                        return;
                }
                return;

            case 3:
                session.onCode(69);
                return;
        }
    }

    public final void activate() {
        state = 1;
        // Calling start on workers that are already running has no effect, because
        // TaskWorker.start acts only when stopped.
        workers.start();
    }

    public final void addTask(Task task) {
        // If TaskWorker finds no free slot among its five, the task is dropped without notice.
        workers.enqueue(task);
    }

    @Override
    public final void handleEvent(Event event) {
        try {
            switch (event.getType()) {
                case 11:
                    // A picture the renderer found undecoded: the worker decodes it (event 14).
                    refresher.add((SpriteImage) event.getData());
                    // If an earlier run has already emptied the pool, this run finds nothing and
                    // sends no event 14.
                    workers.enqueue(refresher);
                    break;

                case 12:
                    // Draining happens later on the worker thread, not inside handleEvent.
                    workers.enqueue(flusher);
                    break;

                case 13:
                    Integer keyCode = (Integer) event.getData();

                    switch (keyCode.intValue()) {
                        case 12:
                            // Key code 12 is ignored.
                            break;

                        default:
                            cursor.reset();
                            // A top of -1 marks a key press; event 60 puts the source id there
                            // instead.
                            cursor.top = -1;
                            cursor.alpha = keyCode.intValue();
                            if (actions.validate(cursor)) {
                                dispatchOp(cursor.mode, cursor.slot, cursor.index);
                            }
                            break;
                    }
                    break;

                case 60:
                    Integer[] parms = (Integer[]) event.getData();
                    int sourceId = parms[0].intValue();
                    // The op is narrowed to a byte, so values outside -128 to 127 wrap: 200
                    // becomes -56.
                    byte op = parms[1].byteValue();

                    cursor.reset();
                    cursor.top = sourceId;
                    cursor.alpha = op;
                    if (actions.accept(cursor)) {
                        dispatchOp(cursor.mode, cursor.slot, cursor.index);
                    }
                    break;

                case 80:
                    StatusSegment status = (StatusSegment) event.getData();

                    if (status.statusCode == 0) {
                        // flushCount is incremented on both branches, whatever the status code.
                        RuntimeStats.flushCount++;
                        // Status code 0 empties the image pool instead of touching any segment.
                        refresher.clearPool();
                    } else {
                        RuntimeStats.flushCount++;
                        int segments[] = status.getOffsets();

                        if (segments.length == 0) {
                            // An empty offset list is error -42.
                            throw new ProtocolException((-19 - 23));
                        }

                        // The second offset is used as the entity id; an unknown id is ignored
                        // with no error.
                        int id = segments[1];
                        Segment entity = actions.getEntity(id);

                        if (entity == null) {
                            break;
                        }

                        if (entity instanceof NativeScreenSegment) {
                            NativeScreenSegment instruction = (NativeScreenSegment) entity;

                            // each status code only applies to one segment kind
                            switch (status.statusCode) {
                                // Status codes 12 to 16 match kinds 4 down to 0, so the expected
                                // kind is 16 minus the code: 14 needs kind 2.
                                case 12:
                                    if (instruction.kind != 4) {
                                        // A kind mismatch is protocol error -43. statusCode
                                        // values outside 12 to 16 are ignored.
                                        throw new ProtocolException((-19 - 24));
                                    }
                                    platform.applyKind4Status(status.segmentId, instruction);
                                    break;

                                case 13:
                                    if (instruction.kind != 3) {
                                        throw new ProtocolException((-19 - 24));
                                    }
                                    platform.applyKind3Status(status.segmentId, instruction);
                                    break;

                                case 14:
                                    if (instruction.kind != 2) {
                                        throw new ProtocolException((-19 - 24));
                                    }
                                    platform.applyKind2Status(status.segmentId, instruction);
                                    break;

                                case 15:
                                    if (instruction.kind != 1) {
                                        throw new ProtocolException((-19 - 24));
                                    }
                                    platform.applyKind1Status(status.segmentId, instruction);
                                    break;

                                case 16:
                                    if (instruction.kind != 0) {
                                        throw new ProtocolException((-19 - 24));
                                    }
                                    platform.applyKind0Status(status.segmentId, instruction);
                                    break;
                            }

                        } else {
                            // A found entity that is not a NativeScreenSegment is error -49.
                            throw new ProtocolException((-19 - 30));
                        }
                    }
                    break;

                case 121:
                    Object[] params = (Object[]) event.getData();

                    // Expected order: three Booleans, then an Integer bit mask. Wrong types throw
                    // and are reported as -1.
                    boolean blink = ((Boolean) params[0]).booleanValue();
                    boolean reverse = ((Boolean) params[1]).booleanValue();
                    boolean resetOnStart = ((Boolean) params[2]).booleanValue();
                    int bitmask = ((Integer) params[3]).intValue();

                    platform.setFlags(blink, reverse, resetOnStart, bitmask);
                    break;

                case 170:
                    ExternalAppSegment app = (ExternalAppSegment) event.getData();
                    String url = app.name;

                    platform.openUrl(url);
                    // The platform is updated first, then the handler is told with the next number
                    // (170 to 171, 172 to 173, and so on).
                    session.onChanged(171, app.getIdentifier());
                    break;

                case 172:
                    app = (ExternalAppSegment) event.getData();
                    platform.setTitle(app.name);
                    session.onChanged(173, app.getIdentifier());
                    break;

                case 174:
                    app = (ExternalAppSegment) event.getData();
                    platform.isConnected();
                    // The codec runs later on the worker thread, so 175 is sent before it has run,
                    // or even when the full queue drops it.
                    workers.enqueue(new PacketCodec(app.name, app.value, platform));
                    session.onChanged(175, app.getIdentifier());
                    break;

                case 176:
                    app = (ExternalAppSegment) event.getData();
                    platform.setCredentials(app.name, app.flags3);
                    session.onChanged(177, app.getIdentifier());
                    break;

                default:
                    // Types not listed in accepts() fall here and are ignored.
                    return;
            }
        } catch (Throwable th) {
            // Every failure ends here, including wrong casts and ProtocolExceptions, so
            // handleEvent never throws to its caller.
            session.onChanged(-1, th);
        }
    }

    @Override
    public final boolean accepts(int event) {
        switch (event) {
            case 11:
            case 12:
            case 13:
            case 60:
            case 80:
            case 121:
            case 170:
            case 172:
            case 174:
            case 176:
                return true;
        }

        return false;
    }

    /**
     * Sets state to 1 whatever it was, and empties the action queue before restarting the workers.
     */
    public final void reset() {
        state = 1;
        actions.clear();
        workers.start();
    }

    /**
     * Stopping the worker also throws away its queued tasks; state is left as it is.
     */
    public final synchronized void pauseTasks() {
        workers.stop();
    }

    /**
     * Only marks the suspended state and calls the lifecycle hook; the workers keep running.
     */
    public final synchronized void suspend() {
        state = 2;
        lifecycle.start();
    }

    /**
     * Does nothing unless suspended. Queued tasks and pooled images are discarded, and state stays
     * 2, so resume() can still restart the workers afterwards.
     */
    public final synchronized void shutdown() {
        if (state == 2) {
            actions.clear();
            lifecycle.stop();
            workers.stop();
            refresher.clearPool();
        }
    }

    /**
     * Restarts the workers only while suspended and leaves state at 2.
     */
    public final synchronized void resume() {
        if (state == 2) {
            workers.start();
            lifecycle.pause();
        }
    }

    /**
     * Leaves the suspended state. After this, shutdown() and resume() do nothing until suspend()
     * is called again.
     */
    public final synchronized void pause() {
        if (state == 2) {
            lifecycle.resume();
            state = 1;
        }
    }
}
