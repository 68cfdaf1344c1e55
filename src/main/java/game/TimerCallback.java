/*
 * Called by CallbackTimer on each tick with the Timer that runs it.
 */
package game;

import java.util.Timer;

public interface TimerCallback {
	void onTick(Timer timer);
}
