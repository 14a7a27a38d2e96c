package ir.alrelix.mobile.media

/**
 * A capture becomes active only when a frame is reported for the ticket of the current start;
 * frames and failures reported with a ticket from an earlier start are ignored.
 */
class CaptureGate {
    enum class State { OFF, STARTING, ACTIVE, FAILED }

    private var generation = 0

    var state: State = State.OFF
        private set

    fun start(): Int {
        generation += 1
        state = State.STARTING
        return generation
    }

    fun frame(ticket: Int): Boolean {
        if (ticket != generation || state != State.STARTING) return false
        state = State.ACTIVE
        return true
    }

    fun fail(ticket: Int): Boolean {
        // A failure after stop or a repeated failure is dropped. A STARTING or ACTIVE capture can
        // fail.
        if (ticket != generation || state == State.OFF || state == State.FAILED) return false
        state = State.FAILED
        return true
    }

    /**
     * Bumping the generation makes late frames or failures from the stopped start get ignored.
     */
    fun stop() {
        generation += 1
        state = State.OFF
    }
}
