package com.syvirel.fwk;

import java.util.Properties;

/**
 * An agent is a component with a life cycle: it is initialized, started, possibly paused and
 * resumed, and finally stopped.
 */
public interface IAgent {

	/** The states of an agent. */
	enum State {
		/** Created, not initialized yet */
		NONE,
		/** Initialized */
		INIT,
		/** Started */
		STARTED,
		/** Paused */
		PAUSED,
		/** Stopped */
		STOPPED,
		/** Going from one state to another */
		TRANSIENT
	}

	/**
	 * The work done while an agent goes from one state to another.
	 */
	interface ITransition {

		/**
		 * @param fromState the state the agent leaves
		 * @param toState the state the agent reaches once this transition succeeded
		 * @throws AgentException if the transition failed, the agent then stays in its state
		 */
		void run(State fromState, State toState) throws AgentException;
	}

	/** @return the type of this agent */
	String getType();

	/** @return the current state of this agent */
	State getStatus();

	/** @return the properties given at initialization */
	Properties getProperties();

	/**
	 * Initializes the agent.
	 *
	 * @param properties initialization properties
	 * @throws AgentException if the agent cannot be initialized
	 */
	void init(Properties properties) throws AgentException;

	/** @throws AgentException if the agent cannot be started */
	void start() throws AgentException;

	/** @throws AgentException if the agent cannot be paused */
	void pause() throws AgentException;

	/** @throws AgentException if the agent cannot be resumed */
	void resume() throws AgentException;

	/** @throws AgentException if the agent cannot be stopped */
	void stop() throws AgentException;

}
