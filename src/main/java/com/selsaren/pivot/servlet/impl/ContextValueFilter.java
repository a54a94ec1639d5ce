package com.selsaren.pivot.servlet.impl;

import com.syvirel.biz.pivot.security.IContextValuePropagator;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The context value filter is a Servlet filter used to propagate context values to ActivePivot for
 * the current user.
 *
 *
 */
public class ContextValueFilter implements Filter {

	/** Injected context value propagator */
	protected final IContextValuePropagator contextValuePropagator;

	/**
	 * Constructor
	 * @param contextValuePropagator context value propagator
	 */
	public ContextValueFilter(IContextValuePropagator contextValuePropagator) {
		this.contextValuePropagator = contextValuePropagator;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		/* Nothing to do */
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
		// load the user context at the service level
		try {

			// OPTIONS requests get no access to any cube
			if(req instanceof HttpServletRequest && "OPTIONS".equals(((HttpServletRequest) req).getMethod())) {
				// An OPTIONS request never gets the user's context, so any processing further down
				// the chain sees no cube access.
				contextValuePropagator.forbidAccessToAllCubes();
			}
			else {
				// Every other request, including one that is not an HttpServletRequest, loads the
				// current user's context before the rest of the chain runs.
				contextValuePropagator.setUserContext();
			}

			// continue with other filters
			filterChain.doFilter(req, res);
		} finally {
			// The context is cleared even when the chain throws, so a context set for one request
			// does not remain for a later request handled on the same thread.
			contextValuePropagator.clearUserContext();
		}
	}

	@Override
	public void destroy() {
		/* Nothing to do */
	}
}
