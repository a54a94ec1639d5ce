package com.syvirel.fwk.impl;

import java.io.Serializable;
import java.util.Properties;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

/**
 * Base agent whose life cycle transitions are atomic: each one runs alone, and the agent changes
 * state only when the work of the transition succeeded.
 * <ul>
 * <li>init: NONE to INIT</li>
 * <li>start: INIT or STOPPED to STARTED</li>
 * <li>pause: STARTED to PAUSED</li>
 * <li>resume: PAUSED to STARTED</li>
 * <li>stop: STARTED or PAUSED to STOPPED</li>
 * </ul>
 */
public abstract class AAtomicAgent implements IAgent, Serializable {

	private static final long serialVersionUID = -3411047404396718563L;

	/** Properties given at initialization */
	protected Properties properties;

	/** State of this agent */
	protected final AgentState agentState = new AgentState();

	protected AAtomicAgent() {
	}

	@Override
	public State getStatus() {
		// Returns TRANSIENT while a transition is running.
		return agentState.getState();
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void init(final Properties props) throws AgentException {
		// The transition holds the lock of agentState, so no other life cycle call runs at the
		// same time.
		agentState.transitionState((fromState, toState) -> {
			// Set before doInit so that doInit can read them. They stay set even if doInit fails
			// and the agent remains in NONE.
			properties = props;
			doInit(fromState, props);
		}, State.INIT, State.NONE);
	}

	@Override
	public void start() throws AgentException {
		// Start is allowed again after a stop, so doStart must cope with a restart. previousState
		// tells INIT from STOPPED.
		agentState.transitionState((fromState, toState) -> doStart(fromState), State.STARTED, State.INIT, State.STOPPED);
	}

	@Override
	public void pause() throws AgentException {
		agentState.transitionState((fromState, toState) -> doPause(fromState), State.PAUSED, State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		agentState.transitionState((fromState, toState) -> doResume(fromState), State.STARTED, State.PAUSED);
	}

	@Override
	public void stop() throws AgentException {
		// Stop is also allowed from PAUSED, so doStop can be called without a resume first.
		agentState.transitionState((fromState, toState) -> doStop(fromState), State.STOPPED, State.STARTED, State.PAUSED);
	}

	/**
	 * Work of the initialization. Nothing by default.
	 *
	 * @param previousState the state before the transition
	 * @param props the initialization properties
	 * @throws AgentException if the initialization failed
	 */
	protected void doInit(State previousState, Properties props) throws AgentException {
	}

	/**
	 * Work of the start. Nothing by default.
	 *
	 * @param previousState the state before the transition
	 * @throws AgentException if the start failed
	 */
	protected void doStart(State previousState) throws AgentException {
	}

	/**
	 * Work of the pause. Nothing by default.
	 *
	 * @param previousState the state before the transition
	 * @throws AgentException if the pause failed
	 */
	protected void doPause(State previousState) throws AgentException {
	}

	/**
	 * Work of the resume. Nothing by default.
	 *
	 * @param previousState the state before the transition
	 * @throws AgentException if the resume failed
	 */
	protected void doResume(State previousState) throws AgentException {
	}

	/**
	 * Work of the stop. Nothing by default.
	 *
	 * @param previousState the state before the transition
	 * @throws AgentException if the stop failed
	 */
	protected void doStop(State previousState) throws AgentException {
	}

}
