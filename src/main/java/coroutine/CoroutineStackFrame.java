/*
 * Links a coroutine frame to its caller frame, or null, for walking coroutine stacks.
 */
package coroutine;

public interface CoroutineStackFrame {
    CoroutineStackFrame getCallerFrame();
}
