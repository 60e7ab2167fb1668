package com.milaren.util.collections;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Helpers for searching and comparing collections. Results follow the collection's iteration
 * order, so they are only predictable for ordered collections.
 */
public class CollectionsExt {

  /**
   * <b>Note:</b> {@code firstOrDefault} always looks for the first element in the {@link Collection}—unlike {@link Set
   * ordered} {@link Collection}s. So be wary of how elements are added to the {@link Collection}.
   * </p>
   *
   * @param <T>
   *          the type of elements in the {@link Collection}
   * @param c
   *          the {@link Collection} to be searched.
   */
  public static <T> T firstOrDefault(final Collection<T> c) {
    Objects.requireNonNull(c);
    // Stream.findFirst throws NullPointerException when the first element is null. An empty
    // collection gives null.
    final Optional<T> first = c.stream().findFirst();
    return first.isPresent() ? first.get() : null;
  }

  /**
   * <b>Note:</b> {@code firstOrDefault} always looks for the first element in the {@link Collection}—unlike {@link Set
   * ordered} {@link Collection}s. So be wary of how elements are added to the {@link Collection}.
   * </p>
   *
   * @param <T>
   *          the type of elements in the {@link Collection}
   * @param c
   *          the {@link Collection} to be searched.
   * @param predicate
   *          the {@link Predicate} to be used to search the {@link Collection}.
   * @return the first element found in the {@link Collection} that satisfies the given {@link Predicate}. If no
   *         element was found, {@code null} will be returned.
   */
  public static <T> T firstOrDefault(final Collection<T> c, final Predicate<? super T> predicate) {
    Objects.requireNonNull(c);
    Objects.requireNonNull(predicate);
    // Returns null both when nothing matches and when the matching element is itself null. Callers
    // cannot tell these cases apart.
    for (final T e : c) {
      if (predicate.test(e)) { return e; }
    }
    return null;
  }

  /**
   * <b>Note:</b> {@code firstMarkOrDefault} always looks for the first element in the {@link Collection}—unlike
   * {@link Set ordered} {@link Collection}s. So be wary of how elements are added to the {@link Collection}.
   * </p>
   *
   * @param <T>
   *          the type of elements in the {@link Collection}
   * @param c
   *          the {@link Collection} to be searched.
   * @param predicate
   *          the {@link Predicate} to be used to search the {@link Collection}.
   * @return a {@link Mark} holding the index and the first element found in the {@link Collection} that satisfies the
   *         given {@link Predicate}. If no element was found, {@code null} will be returned.
   */
  public static <T> Mark<T> firstMarkOrDefault(final Collection<T> c, final Predicate<? super T> predicate) {
    Objects.requireNonNull(c);
    Objects.requireNonNull(predicate);
    int i = 0;
    for (final T e : c) {
      if (predicate.test(e)) {
        // The index is the element's position in iteration order, counted from 0. It is fixed when
        // the match is found.
        final Pair<Integer, T> internal = Pair.of(i, e);
        return new Mark<T>() {
          @Override
          public int getIndex() {
            return internal.getKey();
          }
          @Override
          public T getElement() {
            return internal.getValue();
          }
        };
      }
      // Every visited element advances the counter, so the index matches List.get for lists.
      i++;
    }
    return null;
  }

  public static interface Mark<T> {
    int getIndex();

    T getElement();
  }

  public static <T1, T2> boolean compare(final Collection<? extends T1> c1, final Collection<? extends T2> c2,
      final BiPredicate<? super T1, ? super T2> predicate) {
    Objects.requireNonNull(c1);
    Objects.requireNonNull(c2);
    Objects.requireNonNull(predicate);
    // Sizes plus containment are checked, but matches are not paired one to one. Under equality,
    // [a, a, b] and [a, b, b] compare true.
    return c1.size() == c2.size() && containsAll(c1, c2, predicate);
  }

  public static <T1, T2> boolean containsAll(final Collection<? extends T1> c1, final Collection<? extends T2> c2,
      final BiPredicate<? super T1, ? super T2> predicate) {
    Objects.requireNonNull(c1);
    Objects.requireNonNull(c2);
    Objects.requireNonNull(predicate);
    // The predicate receives the c1 element first and the c2 element second. An empty c2 gives
    // true for any c1. Each c2 element scans c1, so cost is size(c1) times size(c2).
    return c2.isEmpty() || c2.stream().allMatch(nv -> c1.stream().anyMatch(pv -> predicate.test(pv, nv)));
  }
}
