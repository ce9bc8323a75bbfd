/*
 * Wraps a callback so it can be triggered through an execute call.
 */
package is_app.rjupuvaktin

/** Sync-down step that invokes the onDone callback only. */
class SyncDownDoneStepFirst(private val onDone: () -> Unit) {
    fun execute() {
        onDone()
    }
}
