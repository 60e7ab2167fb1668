package com.milaren.util.concurrent;

/**
 * Turns the cause of an ExecutionException into an unchecked exception
 * (the helper from "Java Concurrency in Practice").
 */
public final class LaunderThrowable {

	private LaunderThrowable() {
	}

	/**
	 * @return the throwable itself if it is a RuntimeException
	 * @throws Error if the throwable is an Error
	 * @throws IllegalStateException if the throwable is a checked exception
	 */
	public static RuntimeException launderThrowable(Throwable t) {
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		throw new IllegalStateException("Not unchecked", t);
	}
}
