/*
 * Runs suppliers and callables on one shared fixed-size pool of daemon threads and returns their
 * Futures; createFuture wraps a Supplier in a Callable and passes it to submit.
 */
package com.milaren.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 *
 * Convenient methods to execute asynchronous tasks with futures and threads pools.
 *
 *
 *
 */
public class FutureExt {

  /**
   * The pool has one thread fewer than there are processors, but at least one: 8 processors give 7
   * threads and 1 processor gives 1. Its threads are daemons, so they do not keep the JVM running
   * at exit.
   */
  private static final ExecutorService exec = Executors.newFixedThreadPool(Math.max(Runtime.getRuntime()
      .availableProcessors() - 1, 1), r -> {
        final Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setDaemon(true);
        return t;
      });

  public static <T> Future<T> createFuture(@SuppressWarnings("TypeMayBeWeakened") final Supplier<T> supplier) {
    final Callable<T> eval = new Callable<T>() {
      @Override
      public T call() {
        return supplier.get();
      }
    };

    return submit(eval);
  }

  public static <T> Future<T> submit(@SuppressWarnings("TypeMayBeWeakened") final Callable<T> task) {
    final Future<T> f = exec.submit(task);

    return f;
  }
}
