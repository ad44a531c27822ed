package app.backup.sync;

/**
 * State of the service setup that TaskRunner runs once: idle until it starts, then running, and
 * succeeded or failed until reset.
 */
class TaskStateHolder {

    /**
     * SUCCEEDED and FAILED are left only through reset.
     */
    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int SUCCEEDED = 2;
    private static final int FAILED = 3;

    private int state = IDLE;

    /**
     * True only from IDLE, so a finished setup blocks a new start until reset.
     */
    boolean canStart() {
        return state == IDLE;
    }

    boolean isRunning() {
        return state == RUNNING;
    }

    boolean isSucceeded() {
        return state == SUCCEEDED;
    }

    void setRunning() {
        state = RUNNING;
    }

    void setSucceeded() {
        state = SUCCEEDED;
    }

    void setFailed() {
        state = FAILED;
    }

    void reset() {
        state = IDLE;
    }
}
