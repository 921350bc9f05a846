/*
 * Runs each command at once on the calling thread, so delivery is synchronous.
 */
package executors

import java.util.concurrent.Executor

internal class InlineExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
