package com.syvirel.biz.pivot.monitoring.impl;

import com.selsaren.logging.MessagesServer;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Calendar;
import java.util.logging.Logger;

/**
 * Utilities class to help monitoring
 */
public class MonitoringUtils {

	/**
	 * Logger
	 */
	private static Logger logger = MessagesServer.getLogger(MonitoringUtils.class);

	/**
	 * {@link ThreadMXBean} used to has access to the threads of the JVM
	 */
	private static final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// The dump is logged at INFO inside dumpAllThreads; the returned text is discarded here.
		dumpAllThreads();
	}

	/**
	 * Builds a text dump of every live JVM thread, logs it at INFO and returns it.
	 */
	public static String dumpAllThreads() {

		// Dump threads with stack traces and synchronizers information,
		// including open monitors and block chains
		ThreadInfo[] dump = mbean.dumpAllThreads(true, true);

		StringBuilder sb = new StringBuilder();
		// build the header with some information
		sb.append("ActivePivot ").append("5.5.10").append(" Thread Dump [");
		sb.append(Calendar.getInstance().getTime().toString()).append("]");

		// build the message for each thread
		for (ThreadInfo info : dump) {

			sb.append('\n');
			sb.append('\n');
			// fill the details of the thread
			sb.append('\"').append(info.getThreadName()).append("\" - ").append(info.getThreadId());
			// Each thread header reads as quoted name, id, optional suspended marker, then state.
			if(info.isSuspended()){
				sb.append(" - suspended");
			}
			sb.append(" - ").append(info.getThreadState());

			// The lock name is present when the thread is blocked or waiting on a lock; the owner
			// only when one thread holds it.
			if (info.getLockName() != null) {
				// fill the name of the lock the thread is blocked one (if it is the case)
				sb.append("\nblocked on " + info.getLockName());
				// if a thread is the owner of the lock, it is stated here
				if (info.getLockOwnerName() != null) {
					sb.append(" owned by " + info.getLockOwnerName());
				}
			}

			// fill the different monitors
			for (MonitorInfo mi : info.getLockedMonitors()) {
				// Monitors appear as class name and hexadecimal identity hash, so equal entries
				// across threads show the same lock.
				sb.append("\nowns monitor ").append(mi.getClassName()).append('@')
					.append(Integer.toHexString(mi.getIdentityHashCode()));
			}

			// fill the different synchronizers
			for (LockInfo li : info.getLockedSynchronizers()) {
				sb.append("\nowns synchronizer " + li.getClassName()).append('@')
					.append(Integer.toHexString(li.getIdentityHashCode()));
			}

			// fill the stack trace
			for (StackTraceElement element : info.getStackTrace()) {
				sb.append("\n\t at ");
				sb.append(element.getClassName());
				sb.append('.');
				sb.append(element.getMethodName());
				sb.append('(');
				// Native frames have no file or line, so a fixed marker is printed in their place.
				if (element.isNativeMethod()) {
					sb.append("Native Method");
				} else {
					sb.append(element.getFileName());
					sb.append(':');
					sb.append(element.getLineNumber());
				}
				sb.append(')');
			}
		}

		// log the message and return it
		String message = sb.toString();
		logger.info(message);
		return message;
	}
}
