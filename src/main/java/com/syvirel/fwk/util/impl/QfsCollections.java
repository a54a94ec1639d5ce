package com.syvirel.fwk.util.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

/**
 * Utilities on collections.
 */
public class QfsCollections {

	/**
	 * Only static methods; no instances.
	 */
	private QfsCollections() {
	}

	/**
	 * @param collection the elements
	 * @param function the function applied to each element
	 * @return the results of the function, in the order of the elements
	 * @param <T> the type of the elements
	 * @param <R> the type of the results
	 */
	public static <T, R> List<R> map(Collection<? extends T> collection, Function<? super T, ? extends R> function) {
		// Sized to the input because exactly one result is added per element, in iteration order.
		final List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(function.apply(element));
		}
		return result;
	}

	/**
	 * @param collection the elements
	 * @param predicate the test
	 * @return the elements passing the test, in order
	 * @param <T> the type of the elements
	 */
	public static <T> List<T> filter(Collection<? extends T> collection, Predicate<? super T> predicate) {
		// No size hint is given because the number of elements passing the test is not known
		// beforehand.
		final List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Folds elements into an accumulator: the reducer receives each element (left) with the
	 * accumulator (right) and updates the accumulator.
	 *
	 * @param elements the elements
	 * @param reducer the reducer
	 * @param accumulator the accumulator
	 * @return the accumulator
	 * @param <T> the type of the elements
	 * @param <R> the type of the accumulator
	 */
	public static <T, R> R reduce(Iterable<? extends T> elements, Function<? super IPair<T, R>, ?> reducer, R accumulator) {
		// The reducer's return value is ignored and a new Pair is made for each element. The
		// accumulator must therefore be changed in place (a list, a holder), because the same
		// object is returned. An immutable accumulator such as an Integer comes back unchanged.
		for (T element : elements) {
			reducer.apply(new Pair<T, R>(element, accumulator));
		}
		return accumulator;
	}

}
