/*
 * Shared function object for sync-down callers that need no follow-up work.
 */
package is_app.rjupuvaktin

/**
 * Empty completion callback for a sync-down.
 */
object SyncDownNoopCallback : () -> Unit {
    override fun invoke() { }
}
