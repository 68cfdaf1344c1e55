/*
 * Runs an optional Runnable on its own thread and keeps a class-wide count of running tasks,
 * decremented in finally so that a throwing task still leaves the count right.
 */
package game;

public final class TaskThread extends Thread {

	Runnable task;
	public static int runningCount;

	public TaskThread(Runnable runnable) {
		this.task = runnable;
	}

	public static TaskThread newThread(Runnable runnable) {
		return new TaskThread(runnable);
	}

	public final void run() {
		synchronized (TaskThread.class) {
			++runningCount;
		}
		try {
			if (this.task != null) {
				this.task.run();
			}
		} finally {
			synchronized (TaskThread.class) {
				--runningCount;
			}
		}
	}
}
