/*
 * Renders every repository state as it is emitted, suspending while collection runs.
 */
package ir.alrelix.mobile

internal suspend fun PostActivity.observeRepositoryState() {
    repository.state.collect { render(it) }
}
