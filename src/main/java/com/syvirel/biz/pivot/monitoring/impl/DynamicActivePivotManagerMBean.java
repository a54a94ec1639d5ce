/*
 * Exposes a pivot manager over JMX. It offers read-only attributes for the manager's state, the
 * names of its schemas, pivots and catalogs, and the license info and status. It also offers
 * operations to dump threads, reload the license and run an MDX query. An MDX run gathers every
 * printer log line into one text that starts with the execution time, and a RuntimeException is
 * returned as a stack trace string instead of an error. Below the manager, the MBean tree holds
 * one schema MBean per schema, each with this manager as parent.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.activeviam.lic.impl.Licensing;
import com.selsaren.logging.MessagesServer;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.utils.impl.MdxPrinter;
import com.syvirel.pivot.mdx.utils.impl.MdxPrinterBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

/**
 * DynamicActivePivotManager MBean
 * 
 */
public class DynamicActivePivotManagerMBean extends ADynamicMonitoring<IActivePivotManager> {
	
	/**
	 * Records MDX queries run through JMX at fine level and their failures at warning level.
	 */
	private static Logger logger = MessagesServer.getLogger(DynamicActivePivotManagerMBean.class);

	/**
	 * Joins the lines of the MDX output and the timing header.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Each name serves both as the JMX attribute or operation name and as the key the dispatch
	 * methods compare against.
	 */
	protected static final String STATE = "State";
	protected static final String PIVOTS = "Pivots";
	protected static final String SCHEMAS = "Schemas";
	protected static final String CATALOGS = "Catalogs";
	protected static final String DUMP_ALL_THREADS = "Dump all threads";
	protected static final String MDX_QUERY = "Run Mdx query";
	protected static final String DETAILED_MDX_QUERY = "Run detailed Mdx query";
	protected static final String RELOAD_LICENSE = "Reload license";
	protected static final String LICENSE_INFO = "License Info";
	protected static final String LICENSE_STATUS = "License Status";
	
	// 	Pivot Formatters
	protected static final Map<Class<?>, IFormatter> PIVOT_FORMATTERS = new HashMap<Class<?>, IFormatter>();
	static {
		// Field values are shown through String.valueOf; because the defaults are added afterwards
		// with putAll, a default entry for Field.class would replace this one.
		PIVOT_FORMATTERS.put(Field.class, new IFormatter() {
			/**
			 * Serial version UID
			 */
			private static final long serialVersionUID = -1986205200339928910L;
			
			public String getType() {
				return "TO_STRING";
			}
			@Override
			public String format(Object object) {
				return String.valueOf(object);
			}
		});
		PIVOT_FORMATTERS.putAll(DEFAULT_TYPE_FORMATTERS);
	}
	
	public DynamicActivePivotManagerMBean(IActivePivotManager activePivotManager) {
		// The MBean is named after the manager's description name and uses the formatters above.
		super(activePivotManager.getDescription().getName(), activePivotManager, PIVOT_FORMATTERS);
		// Attributes
		attributes.put(STATE, new MBeanAttributeInfo(STATE, "java.lang.String", "State of the ActivePivotManager", true, false, false));
		attributes.put(SCHEMAS, new MBeanAttributeInfo(SCHEMAS, "[Ljava.lang.String;", "Schemas related to the ActivePivotManager", true, false, false));
		attributes.put(CATALOGS, new MBeanAttributeInfo(CATALOGS, "[Ljava.lang.String;", "Catalogs related to the ActivePivotManager", true, false, false));
		attributes.put(PIVOTS, new MBeanAttributeInfo(PIVOTS, "[Ljava.lang.String;", "Pivots related to the ActivePivotManager", true, false, false));
		attributes.put(LICENSE_INFO, new MBeanAttributeInfo(LICENSE_INFO, "java.lang.String;", "ActivePivot's license info ", true, false, false));
		attributes.put(LICENSE_STATUS, new MBeanAttributeInfo(LICENSE_STATUS, "java.lang.String;", "ActivePivot's license status ", true, false, false));

		// Operations
		operations.put(DUMP_ALL_THREADS,new MBeanOperationInfo(DUMP_ALL_THREADS,DUMP_ALL_THREADS,null,"string",MBeanOperationInfo.INFO));
		// This one-parameter signature, the MDX text, is shared by both MDX operations.
		MBeanParameterInfo[] info = new MBeanParameterInfo[1];
		info[0] = new MBeanParameterInfo("mdx", "java.lang.String", "a Mdx query", null);
		operations.put(MDX_QUERY, new MBeanOperationInfo(MDX_QUERY, "Run a Mdx query", info, "string", MBeanOperationInfo.INFO));
		operations.put(DETAILED_MDX_QUERY, new MBeanOperationInfo(DETAILED_MDX_QUERY, "Run a detailed Mdx query", info, "string", MBeanOperationInfo.INFO));
		operations.put(RELOAD_LICENSE, new MBeanOperationInfo(RELOAD_LICENSE, "Reload the license file", 
				new MBeanParameterInfo[]{new MBeanParameterInfo("licensePath", "java.lang.String", "new license", null)},"string",MBeanOperationInfo.INFO));
	}

	protected synchronized Object doGetAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		// IActivePivotManager attributes
		if(STATE.equals(attribute)) {
			return ((IActivePivotManager) getUnderlying()).getStatus().toString();
		} else if(SCHEMAS.equals(attribute)) {
			return ((IActivePivotManager) getUnderlying()).getSchemas().keySet().toArray(new String[0]);
		} else if(PIVOTS.equals(attribute)) {
			return ((IActivePivotManager) getUnderlying()).getActivePivots().keySet().toArray(new String[0]);
		} else if(CATALOGS.equals(attribute)) {
			return ((IActivePivotManager) getUnderlying()).getCatalogs().keySet().toArray(new String[0]);
		} else if (LICENSE_INFO.equals(attribute)) {  
			return Licensing.getLicense().toString(); 
		} else if (LICENSE_STATUS.equals(attribute)) {
			return Licensing.getLicense().getLicenseStatus(); 
		} 
		
		
		// Else
		return null;
	}

	/**
	 * Dispatches on the operation name; unknown names raise an MBeanException wrapping
	 * UnsupportedOperationException.
	 */
	protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		if(DUMP_ALL_THREADS.equals(actionName)) {
			return MonitoringUtils.dumpAllThreads();
		} else if(RELOAD_LICENSE.equals(actionName)) {
			// params[0] is the license path, and the result of the reload is returned unchanged.
			return Licensing.reload((String) params[0]);
		} else if (MDX_QUERY.equals(actionName) || DETAILED_MDX_QUERY.equals(actionName)) {
			

			String mdx = (String) params[0];

			MdxPrinterBuilder builder = new MdxPrinterBuilder();
			final StringBuilder sb = new StringBuilder();
			// The logger puts a line separator before every message except the first, so the
			// output has no leading or trailing blank line.
			builder.setLogger(new MdxPrinter.IMdxPrinterLogger() {
				boolean notFirst = false;

				public void log(String msg) {
					if (notFirst) {
						sb.append(LINE_SEPARATOR);
					} else {
						notFirst = true;
					}
					sb.append(msg);
				}
			});

			try {
				
				MdxPrinter printer = builder.build();

				// The elapsed nanoseconds are truncated to whole milliseconds, so 2,700,000 ns
				// reports 2ms.
				long start = System.nanoTime();
				// MDX Query execution
				if (MDX_QUERY.equals(actionName)) {
					printer.prettyPrint(mdx, getUnderlying());
				} else {
					printer.print(mdx, getUnderlying());
				}
				long end = System.nanoTime();
				long duration = TimeUnit.NANOSECONDS.toMillis(end - start);

				// The header is inserted at position 0 after the run because the duration is only
				// known once printing ends.
				sb.insert(0, "Execution time: " + duration + "ms" + LINE_SEPARATOR);

				// MBean Output Message
				String message = sb.toString();

				// Logging the message
				logger.fine("The following query was executed by a JMX client in " + duration + "ms: " + mdx);

				return message;
			} catch (RuntimeException e) {
				// The failure is logged together with the query text, and the stack trace is
				// returned as the operation result, so the JMX client sees it instead of an
				// exception.
				String exceptionMessage = MessageUtil.formMessage("activepivot-server","FAIL_MDX_JMX",
						new Object[] { String.valueOf(mdx)});

				// Log the message at warning level
				logger.log(Level.WARNING, exceptionMessage, e);

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);

				return result.toString();
			}
		} else {
			throw new MBeanException(new UnsupportedOperationException(),
					"The following operation is not supported yet: " + actionName);
		}
	}

	/**
	 * Builds one schema MBean per schema known at call time, named by the schema id and with this
	 * MBean as parent.
	 */
	protected List<IDynamicMonitoring<?>> createChildren() {
		List<IDynamicMonitoring<?>> children = new ArrayList<IDynamicMonitoring<?>>();
		for(IActivePivotSchema schema : ((IActivePivotManager) getUnderlying()).getSchemas().values()) {
			children.add(new DynamicActivePivotSchemaMBean(schema.getId(), this, schema));
		}
		return children;
	}
}
