package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;

import java.io.Serializable;

/**
 * A version made by committing a transaction, linked to the version after it by a
 * {@link Transition}. Squashing replaces the transitions so that the versions kept stay linked.
 *
 * @param <V> the type of the versions
 * @param <B> the type of the base
 * @param <T> the type of the transactions
 */
public abstract class ATransactionalVersion<V extends ATransactionalVersion<V, B, T>, B, T extends ITransaction> extends ABasedVersion<V, B, T> {

	private static final long serialVersionUID = 1L;

	/** The link to the version after this one, null while this one is the last */
	protected volatile Transition<V> transition;

	/**
	 * @param epoch the epoch of the version
	 * @param base the base shared by all the versions
	 */
	protected ATransactionalVersion(IEpoch epoch, B base) {
		super(epoch, base);
	}

	/**
	 * @return the link to the version after this one, null while this one is the last
	 */
	public Transition<V> getTransition() {
		return transition;
	}

	/**
	 * @param transition the link to the version after this one
	 */
	public void setTransition(Transition<V> transition) {
		this.transition = transition;
	}

	@Override
	public V getNext() {
		// The volatile link is read once, so the null check and getVersion use the same
		// transition.
		final Transition<V> t = transition;
		return t == null ? null : t.getVersion();
	}

	@Override
	public void markObsolete(V newVersion, T transaction) {
		// The superclass runs first; the link to the new version is set only afterwards.
		super.markObsolete(newVersion, transaction);
		// A new Transition object is made each time; transitions are never changed in place.
		setTransition(new Transition<>(newVersion));
	}

	/**
	 * Links the version kept before this one, after a squash, to this one: the versions between
	 * them are no longer reachable. Without a version before, this one becomes the oldest.
	 *
	 * @param versionBefore the version kept before this one, may be null
	 * @param transition the link to this version
	 */
	protected void updateAfterSquash(V versionBefore, Transition<V> transition) {
		if (versionBefore != null) {
			// Both the transition and the link set through setNext are updated, so the two lead to
			// the same version.
			versionBefore.setTransition(transition);
			versionBefore.setNext(transition.getVersion());
		} else {
			// With nothing kept before, this version becomes the oldest reached.
			markAsOldestVersion();
		}
	}

	/**
	 * A link to a version.
	 *
	 * @param <V> the type of the versions
	 */
	public static class Transition<V> implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The version linked to */
		protected final V version;

		/**
		 * @param version the version linked to
		 */
		public Transition(V version) {
			// Final, so a squash relinks by replacing the Transition, not by changing it.
			this.version = version;
		}

		/**
		 * @return the version linked to
		 */
		public V getVersion() {
			return version;
		}
	}
}
