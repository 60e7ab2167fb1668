/*
 * Repeatedly calls flashShow and then flashHide on one item, sleeping 350 ms after each, on a
 * single-thread executor. Subclasses supply the two abstract calls. flash stops any earlier
 * executor with shutdownNow and starts a new one. The shutdown methods stop the loop by
 * interrupting its thread.
 */
package com.milaren.visual.component;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NewFlasher<T> implements Runnable {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.component.(New)Flasher");

	public NewFlasher(Collection<T> things) {
	}
	
	public NewFlasher(T thing) {
		this.thing = thing;
	}

	
	/**
	 * Counter shared by all instances, used only to number log messages; each run takes the next
	 * number.
	 */
	private static int no = 0;
	
	private int thisno = 0;
	
	public void run() {
		thisno = ++no;
		
		logger.trace("Starting flasher " +thisno);
		interupted = false;
		while(!interupted && !Thread.currentThread().isInterrupted()) {
			flashShow(thing);
			// The interrupt status is checked after every step, so an interrupt ends the loop
			// before the next show or hide; the item may be left shown.
			if(Thread.currentThread().isInterrupted())
				break;
			sleep();
			if(Thread.currentThread().isInterrupted())
				break;
			flashHide(thing);
			if(Thread.currentThread().isInterrupted())
				break;
			sleep();
		}
		logger.trace("Ended flasher " + thisno);
	}

	public abstract void flashShow(T thing);
	public abstract void flashHide(T thing);
	private int sleeptime = 350;
	private ExecutorService thisExec;
	private void sleep() {
		try {
			Thread.sleep(sleeptime);
			if(Thread.currentThread().isInterrupted())
				throw new InterruptedException();
		} catch (InterruptedException e) {
			logger.trace("Flasher "+thisno+ " interrupted while sleeping");
			// Re-sets the interrupt flag cleared by the caught exception, so the checks in run see
			// it and leave the loop.
			Thread.currentThread().interrupt();
		}
	}
	
	private boolean interupted = false;
	
	public void shutdown() {
		shutdown(-1);
	}
	public void shutdown(long timeout) {

		if(thisExec != null) {
			thisExec.shutdownNow();

			// Any timeout other than -1 waits a fixed 1000 ms for the executor to finish.
			if(timeout != -1) {
				try {
					thisExec.awaitTermination(1000, TimeUnit.MILLISECONDS);
					System.out.println("Termination of flasher "+thisno+" success");
				} catch (InterruptedException e) {
					System.out.println("Termination of flasher "+ thisno+ "  failed");
					e.printStackTrace();
				}			
			}
		}
	}
	
	private T thing;
	
	public void flash() {
		// A running flasher on the old executor is interrupted before a new executor is created
		// and run.
		if(thisExec != null)
			thisExec.shutdownNow();
		thisExec = Executors.newSingleThreadExecutor();
		thisExec.execute(this);	
	}
	
	
}
