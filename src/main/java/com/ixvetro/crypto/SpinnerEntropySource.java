/*
 * Produces each entropy byte by starting a thread that counts and yields until a flag is set,
 * letting it run for sleepTime milliseconds, then keeping the low eight bits of the count. The
 * sleep time is rescaled whenever a count falls outside the minimum and maximum.
 */
package com.ixvetro.crypto;

/**
 * Gathers entropy by counting how often a spinning thread runs
 * during a short sleep.
 */
public class SpinnerEntropySource extends EntropySource implements Runnable 
{
    private int count;
    private volatile boolean stop;
    private int sleepTime = 5;

    protected static int TARGET_COUNT = 7500;
    protected static int MIN_COUNT = 5000;
    protected static int MAX_COUNT = 10000;

    public static void setTargetCount(int tc) {
	TARGET_COUNT = tc;
    }

    public static int getTargetCount() {
	return TARGET_COUNT;
    }

    public static void setMinCount(int min) {
	MIN_COUNT = min;
    }

    public static int getMinCount() {
       return MIN_COUNT;
    }

    public static void setMaxCount(int max) {
	MAX_COUNT = max;
    }

    public static int getMaxCount() {
	return MAX_COUNT;
  }

    /**
     * Generates a byte from the low bits of the spin count.
     */
    public synchronized byte generateByte() {
	do {
	    Thread t = new Thread(this);
	    stop = false;
	    count = 0;
	    t.start();
	    try {
		Thread.sleep(sleepTime);
	    } catch (InterruptedException ie) {}
	    // Joining until the thread is dead makes count final before it is read, and an interrupted
	    // join is simply retried.
	    stop = true;
	    do {
		try {
		    t.join();
		} catch (InterruptedException ie) {}
	    } while (t.isAlive());
	    // The rescale aims at TARGET_COUNT: a count of 2500 with sleepTime 5 gives 5*7500/2500 =
	    // 15 ms, a count below 50 doubles the sleep, and results of 5 or less are not applied.
	    if (count < MIN_COUNT ||
		count > MAX_COUNT) {
		int temp;
		if (count < 50)
		    temp = 2 * sleepTime;
		else
		    temp = (int) (sleepTime * ((double)TARGET_COUNT)/count);
		if (temp > 5)
		    sleepTime = temp;
	    }
	} while (count < MIN_COUNT);
	// The cast keeps only the low eight bits, and a count above MAX_COUNT is still returned once
	// it reaches MIN_COUNT.
	return (byte)count;
    }

    public void run() {
	while (!stop) {
	    count++;
	    Thread.yield();
	}
    }

    /**
     * Does nothing in this version.
     */
    public void clear() { }

    public String toString() {
	return "SpinnerEntropySource: " +
	    "TARGET_COUNT=" + TARGET_COUNT +
	    ", MIN_COUNT=" + MIN_COUNT +
	    ", MAX_COUNT=" + MAX_COUNT + 
	    ", sleepTime=" + sleepTime;
    }
}
