/**
 * A thread that Redboot holds and interrupts on exit. Nothing starts it yet.
 */
public class CommandExecution extends Thread {
}
