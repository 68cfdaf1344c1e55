/*
 * Runs a TimerCallback on its own java.util.Timer, once after a delay or repeatedly at a fixed
 * rate. schedule builds the Timer and task and returns the Timer so the caller can cancel it,
 * while run drops ticks that arrive bunched together.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

public final class CallbackTimer extends TimerTask {
	int lastRunMillis;
	int lastEndMillis;
	TimerCallback callback;
	Object lock = new Object();
	int periodMillis;
	Timer timer;

	private CallbackTimer(TimerCallback callback, Timer timer, int periodMillis) {
		this.callback = callback;
		this.timer = timer;
		this.periodMillis = periodMillis;
	}

	public final void run() {
		synchronized(this.lock) {
			// skip runs that come too soon after the previous one
			if (this.lastRunMillis != 0 && TextUtil.currentTimeInt() - this.lastRunMillis < this.periodMillis / 2) {
				return;
			}

			// For periods of 400 ms or more, also skips a tick that starts within 50 ms of the
			// previous callback finishing.
			if (this.periodMillis >= 400 && this.lastEndMillis != 0 && TextUtil.currentTimeInt() - this.lastEndMillis < 50) {
				return;
			}

			this.lastRunMillis = TextUtil.currentTimeInt();

			try {
				if (this.callback != null) {
					this.callback.onTick(this.timer);
				}
			} catch (Throwable t) {
				System.out.println((new StringBuffer()).append("timer exc ").append(t).toString());
				t.printStackTrace();
			}

			this.lastEndMillis = TextUtil.currentTimeInt();
		}

		// A period of 0 marks a one-shot task, so its Timer thread is cancelled after the run.
		// Here periodMillis / 2 is 0, so the first check never skips.
		if (this.periodMillis == 0) {
			this.timer.cancel();
		}

	}

	public static Timer schedule(TimerCallback callback, int delayMillis, int periodMillis) {
		Timer timer = new Timer();
		CallbackTimer timerTask = new CallbackTimer(callback, timer, periodMillis);
		if (periodMillis > 0) {
			timer.scheduleAtFixedRate(timerTask, delayMillis, periodMillis);
		} else {
			timer.schedule(timerTask, delayMillis);
		}

		return timer;
	}

	public static Timer scheduleOnce(TimerCallback callback, int delayMillis) {
		return schedule(callback, delayMillis, 0);
	}
}
