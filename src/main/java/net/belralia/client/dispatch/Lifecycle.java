package net.belralia.client.dispatch;

/**
 * Start/stop and pause/resume hooks driven by {@link EventDispatcher}.
 */
public interface Lifecycle {

    /**
     * Called when the dispatcher is suspended.
     */
    void start();

    /**
     * Called when the suspended dispatcher shuts down.
     */
    void stop();

    /**
     * Called when the suspended dispatcher resumes its workers.
     */
    void pause();

    /**
     * Called when the suspended dispatcher returns to the running state.
     */
    void resume();
}
