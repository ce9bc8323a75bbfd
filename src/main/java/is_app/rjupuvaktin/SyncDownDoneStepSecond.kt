/*
 * Same shape as the first step: execute forwards straight to onDone.
 */
package is_app.rjupuvaktin

/** Sync-down step that invokes the onDone callback only. */
class SyncDownDoneStepSecond(private val onDone: () -> Unit) {
    fun execute() {
        onDone()
    }
}
