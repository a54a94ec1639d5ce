package com.syvirel.fwk.impl;

import java.io.Serializable;
import java.util.Arrays;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IAgent.State;

/**
 * The state of an agent. A transition runs only from one of its allowed states; while it runs the
 * state is {@link State#TRANSIENT}, and afterwards it is the target state if the transition
 * succeeded, the previous state otherwise. Transitions of one agent never overlap.
 */
public class AgentState implements Serializable {

	private static final long serialVersionUID = 6393604658244096547L;

	/** Current state */
	protected volatile State state;

	public AgentState() {
		this(State.NONE);
	}

	public AgentState(State initialState) {
		this.state = initialState;
	}

	/** @return the current state */
	public State getState() {
		return state;
	}

	/**
	 * @param expected the expected state
	 * @throws AgentException if the current state is another one
	 */
	public void assertState(State expected) throws AgentException {
		final State current = this.state;
		if (current != expected) {
			throw new AgentException("The agent is " + current + " instead of " + expected);
		}
	}

	/**
	 * Runs a transition and moves to the target state if it succeeds.
	 *
	 * @param transition the work of the transition
	 * @param toState the state reached after the transition
	 * @param fromStates the states from which the transition is allowed
	 * @throws AgentException if the current state does not allow the transition, or if the
	 *         transition failed
	 */
	public synchronized void transitionState(IAgent.ITransition transition, State toState, State... fromStates)
			throws AgentException {
		// Read once, so the check, the TRANSIENT marking and the rollback all use the same state.
		// A nested transition on the same agent re-enters the lock and is checked against
		// TRANSIENT.
		final State current = this.state;
		boolean allowed = false;
		for (State from : fromStates) {
			if (from == current) {
				allowed = true;
				break;
			}
		}
		if (!allowed) {
			throw new AgentException("The agent is " + current + ": it can reach " + toState + " only from "
					+ java.util.Arrays.toString(fromStates));
		}
		// Until the finally block runs, readers outside the lock see TRANSIENT.
		this.state = State.TRANSIENT;
		boolean done = false;
		try {
			transition.run(current, toState);
			done = true;
		} finally {
			// On any exception, checked or unchecked, the previous state is restored and the
			// exception propagates.
			this.state = done ? toState : current;
		}
	}

	@Override
	public String toString() {
		return String.valueOf(state);
	}

}
