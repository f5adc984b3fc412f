// Stand-in for the server's timer task: work that a component runs once after a delay.
package telnolor.util;

public abstract class TimerTask implements Runnable {
}
