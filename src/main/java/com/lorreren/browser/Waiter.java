/*
 * A one-shot gate: one finish call releases every wait, and a wait with the default limit returns
 * after 30 seconds even if finish never comes.
 */
package com.lorreren.browser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Waiter {
	private CountDownLatch countDownLatch = new CountDownLatch(1);

	public void finish() {
		countDownLatch.countDown();
	}

	public void waitForIt() throws InterruptedException {
		waitForIt(30, TimeUnit.SECONDS);
	}

	public void waitForIt(long timeout, TimeUnit unit) throws InterruptedException {
		countDownLatch.await(timeout, unit);
	}
}
