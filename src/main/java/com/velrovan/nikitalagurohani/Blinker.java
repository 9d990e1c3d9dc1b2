/*
 * Runs a task repeatedly on the main thread. start() posts the first tick after INTERVAL_MS, and
 * each tick runs the task and then posts itself again. stop() removes any pending tick, which ends
 * the chain.
 */
package com.velrovan.nikitalagurohani;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(), for example to
 * make a text blink.
 */
public class Blinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// Without this check, a second start() would post a second chain of ticks and the task
		// would run twice per interval.
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
