package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete implementation of {@link IContext}.
 *
 */
public class Context implements IContext {

	/** serialVersionUID */
	private static final long serialVersionUID = -8065647293272203780L;

	/** Plugin key underlying this context implementation */
	public static final String PLUGIN_KEY = "SIMPLE";

	/** The {@link IAgent} in which this context is used. */
	protected final WeakReference<IAgent> originatingAgentRef;

	/** Concurrent context shared by all threads (when possible). */
	protected final Map<Class<? extends IContextValue>, IContextValue> sharedContexts = new ConcurrentHashMap<Class<? extends IContextValue>, IContextValue>();

	/**
	 * Context values local to the current thread.
	 * They mask the shared context values and are looked up first.
	 */
	protected final ThreadLocal<Map<Class<? extends IContextValue>, IContextValue>> localContexts
		= new ThreadLocal<Map<Class<? extends IContextValue>, IContextValue>>() {
			// Each thread lazily gets its own empty map, so values stored here are invisible to
			// other threads.
			@Override
			protected Map<Class<? extends IContextValue>, IContextValue> initialValue() {
				return new HashMap<Class<? extends IContextValue>, IContextValue>();
			}
		};

	/**
	 * Whether this context is restricted to ThreadLocal access only.
	 * When false, the context values can be accessed both with local and global access rights.
	 * When true, a {@link UserContextRestrictionException} will be thrown when accessing
	 * global context values.
	 */
	protected ThreadLocal<Boolean> restrictedToLocal = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			// Every thread starts unrestricted.
			return Boolean.FALSE;
		}
	};

	/**
	 * Constructor.
	 * @param originatingAgent the agent whose transactions will be executed using this context
	 */
	public Context(IAgent originatingAgent) {
		this.originatingAgentRef = new WeakReference<IAgent>(originatingAgent);
	}

	public <T extends IContextValue> void setShared(Class<T> contextType, T contextInstance) throws AgentException {
		checkGlobalAccessRight(contextType);
		sharedContexts.put(contextType, contextInstance);
	}

	@Override
	public <T extends IContextValue> T getShared(Class<T> contextType) {
		checkGlobalAccessRight(contextType);
		return (T) sharedContexts.get(contextType);
	}

	@Override
	public <T extends IContextValue> T get(Class<T> contextType) {
		final Map<Class<? extends IContextValue>, IContextValue> threadContexts = localContexts.get();
		// containsKey rather than a null check: a local key mapped to null masks the shared value,
		// and null is returned without the global access check.
		if (threadContexts != null && threadContexts.containsKey(contextType)) {
			return (T) threadContexts.get(contextType);
		}
		// Only shared lookups need global rights, so a restricted thread can still read its own
		// local values.
		checkGlobalAccessRight(contextType);
		return (T) sharedContexts.get(contextType);
	}

	@Override
	public IContextSnapshot getAll() {
		checkGlobalAccessRight();
		// Only getAll requires global rights; getAllUser performs no check.
		return new ContextSnapshot(this, true);
	}

	@Override
	public IContextSnapshot getAllUser() {
		return new ContextSnapshot(this, false);
	}

	@Override
	public <T extends IContextValue> void set(Class<T> contextType, T contextInstance) {
		final Map<Class<? extends IContextValue>, IContextValue> threadContexts = localContexts.get();
		// ContextUtils decides whether the value goes to the thread map or the shared map.
		ContextUtils.addToContext(contextType, contextInstance, threadContexts, sharedContexts);
	}

	@Override
	public void setAll(final IContextSnapshot snapshot) {
		final Map<Class<? extends IContextValue>, IContextValue> sharedContexts = this.sharedContexts;
		final Map<Class<? extends IContextValue>, IContextValue> threadContexts = localContexts.get();
		for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : snapshot.getContextValues().entrySet()) {
			ContextUtils.addToContext(entry.getKey(), entry.getValue(), threadContexts, sharedContexts);
		}
		// The calling thread also takes on the snapshot's restriction flag.
		restrictedToLocal.set(snapshot.isRestrictedToLocalAccess());
	}

	@Override
	public void clear() {
		// Resets only the calling thread's local values and restriction flag; shared values
		// remain.
		localContexts.remove();
		restrictedToLocal.remove();
	}

	@Override
	public void restrictToLocalAccess() {
		restrictedToLocal.set(Boolean.TRUE);
	}

	public boolean isRestrictedToLocalAccess() {
		// Never null, because initialValue supplies FALSE and every set stores a boolean.
		return restrictedToLocal.get();
	}

	/**
	 * Check that we have global access rights to this context. Throw a {@link UserContextRestrictionException} if not.
	 */
	protected void checkGlobalAccessRight() {
		if (restrictedToLocal.get()) {
			throw new UserContextRestrictionException();
		}
	}

	/**
	 * Check that we have global access rights to the specified context. Throw a {@link UserContextRestrictionException} if not.
	 *
	 * @param contextType The type of the context value we want to retrieve
	 */
	protected void checkGlobalAccessRight(Class<? extends IContextValue> contextType) {
		if (restrictedToLocal.get()) {
			throw new UserContextRestrictionException((Class) contextType);
		}
	}

	public String getType() {
		return PLUGIN_KEY;
	}
}
