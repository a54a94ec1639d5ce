package com.selsaren.concurrent.impl;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stack with lock-free pushes whose elements are their own nodes ({@link ANode}), so that pushing allocates
 * nothing.
 *
 * @param <T> the element type
 */
public class ConcurrentStack<T extends ConcurrentStack.ANode<T>> {

	/** Top of the stack */
	protected final AtomicReference<T> head = new AtomicReference<>();

	/**
	 * Pushes an element, which must not be in a stack already.
	 *
	 * @param node the element
	 */
	public void push(T node) {
		T top;
		do {
			top = head.get();
			// next is set again on each retry, so the node points to the very top it replaces when
			// the CAS publishes it.
			node.next = top;
		} while (!head.compareAndSet(top, node));
	}

	/**
	 * @return the element on top, removed from the stack, null if the stack is empty
	 */
	public synchronized T pop() {
		// Pops are serialized by the monitor and only pushes race with them. top therefore stays
		// in the stack and top.next stays fixed until this CAS succeeds.
		T top;
		do {
			top = head.get();
			if (top == null) {
				return null;
			}
		} while (!head.compareAndSet(top, top.next));
		// Clearing next lets the node be pushed again and keeps the rest of the stack from being
		// reachable through it.
		top.next = null;
		return top;
	}

	/**
	 * @return true if the stack holds no element
	 */
	public boolean isEmpty() {
		return head.get() == null;
	}

	/**
	 * An element of a {@link ConcurrentStack}, linked to the element below it.
	 *
	 * @param <T> the element type
	 */
	public abstract static class ANode<T extends ANode<T>> {

		/** The element below this one */
		protected volatile T next;
	}

}
