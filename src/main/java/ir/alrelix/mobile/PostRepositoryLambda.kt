/*
 * Returns whatever the application's postRepositoryLambda0 yields, typed only as a nullable Any.
 */
package ir.alrelix.mobile

private class PostRepositoryLambda(
    private val application: NativeApplication,
) : () -> Any? {
    override fun invoke(): Any? {
        return application.postRepositoryLambda0()
    }
}
