/*
 * Feeds XmlaMonitorStatistics from the XMLA request lifecycle. beforeExecute counts each request
 * and creates a per-request discovery or execute monitor, which it stores through the inherited
 * monitor holder. afterMarshall then completes that monitor with its end time and response size,
 * records executed MDX, logs it when logging is on and clears the holder. init, afterExecute and
 * onExecuteError do nothing; statistics, monitor and logging come from XmlaServletMonitor.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.selsaren.logging.MessagesServer;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IExecute;
import com.syvirel.biz.xmla.IRequest;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.IServletProperties;
import com.syvirel.biz.xmla.IXmlaError;
import com.syvirel.biz.xmla.IXmlaRequestListener;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The listener to monitor the Xmla (Servlet).
 * 
 * @exclude
 */
public class XmlaMonitorListener extends XmlaServletMonitor implements
		IXmlaRequestListener {

	private static Logger logger = MessagesServer
			.getLogger(XmlaMonitorListener.class);

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {

	}

	@Override
	public void beforeExecute(HttpServletRequest httpRequest, IRequest request,
			IServletProperties properties) {
		// Counted before the type check, so a null request is still counted as a request.
		statistics.newRequest();

		// Any non-null request that is not a discovery is treated as an execute and cast to
		// IExecute.
		if (request instanceof IDiscovery) {
			XmlaDiscoveryMonitor requestMonitor = new XmlaDiscoveryMonitor(
					((IDiscovery) request).getRequestType());
			monitor.set(requestMonitor);

			statistics.addDiscovery(requestMonitor);
		} else if (request != null) {

			XmlaExecuteMonitor requestMonitor = new XmlaExecuteMonitor(
					((IExecute) request).getCommand().getMdx());
			// addMdx can throw InterruptedException; because the monitor is already set,
			// afterMarshall still completes it, but it will then be missing from the last-queries
			// list.
			try {
				monitor.set(requestMonitor);
				statistics.addMdx(requestMonitor);
			} catch (InterruptedException e) {
				logger.log(Level.WARNING, "", e);
			}

		}

	}

	@Override
	public void afterExecute(HttpServletRequest httpRequest, IRequest request,
			IResultSet result, IServletProperties properties) {

	}

	@Override
	public void afterMarshall(HttpServletRequest httpRequest, IRequest request,
			HttpServletResponse response, IResultSet result,
			ByteArrayOutputStream outputStream, IServletProperties properties) {
		// No monitor is held for a null request, so the response is not measured in that case.
		XmlaMonitor mon = monitor.get();
		if (mon != null) {
			mon.setEndTime(System.currentTimeMillis());
			if (outputStream != null) {
				statistics.uncompressedDataSent(outputStream.size());
				mon.size = outputStream.size();
			}
			if (mon instanceof XmlaExecuteMonitor) {
				statistics.executedMdx((XmlaExecuteMonitor) mon);
			}
			if (logging) {
				logger.log(Level.INFO, mon.toString());
			}
			// Cleared so that a later afterMarshall without a matching beforeExecute finds no
			// stale monitor.
			monitor.set(null);
		}
	}

	@Override
	public void onExecuteError(HttpServletRequest httpRequest,
			IRequest request, IXmlaError xmlaError, IServletProperties properties) {

	}

}
