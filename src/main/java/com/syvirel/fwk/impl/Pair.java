package com.syvirel.fwk.impl;

import java.io.Serializable;
import java.util.Objects;

import com.syvirel.fwk.IPair;

/**
 * Mutable pair of values. Two pairs are equal when both of their values are equal.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
public class Pair<L, R> implements IPair<L, R>, Serializable {

	private static final long serialVersionUID = 5823517387196584893L;

	protected L left;

	protected R right;

	public Pair() {
	}

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public L getLeft() {
		return left;
	}

	@Override
	public void setLeft(L left) {
		this.left = left;
	}

	@Override
	public R getRight() {
		return right;
	}

	@Override
	public void setRight(R right) {
		this.right = right;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: null values hash to 0, e.g. (null, null) hashes to 0.
		return 31 * Objects.hashCode(left) + Objects.hashCode(right);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Subclass instances can equal a Pair. The pair is mutable and its hash follows its
		// values, so it must not change while it is a key in a hash map or set.
		if (!(obj instanceof Pair)) {
			return false;
		}
		final Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(left, other.left) && Objects.equals(right, other.right);
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}

}
