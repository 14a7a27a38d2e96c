package ir.alrelix.mobile.media

/**
 * Runs every release step in order, even when an earlier one throws, and reports each failure.
 */
internal object MediaCleanup {
    fun run(vararg steps: () -> Unit, failure: (Exception) -> Unit = {}) {
        steps.forEach { step ->
            try {
                step()
            } catch (error: Exception) {
                failure(error)
            }
        }
    }
}
