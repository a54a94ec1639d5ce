/*
 * Exposes a logging switch, two operations and a statistics object to a monitoring framework
 * through IMonitoredComponent, and defines timing records for single XMLA calls. The static
 * attribute and operation lists describe the logging state that enableLogging, disableLogging and
 * getLoggingEnabled write and read on the instance field. An XmlaMonitor takes its start time when
 * it is created and counts as executed once setEndTime is called. Its two subclasses format that
 * record for a discovery request or for an MDX execute command. The class is abstract, so a
 * subclass supplies the instance that owns the per-thread monitor slot and the statistics.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IMonitoredComponent for the Xmla servlet
 */
public abstract class XmlaServletMonitor implements IMonitoredComponent {
    /* ATTRIBUTES  - OPERATION */
    protected static final List<IProperty> availableAttributes = Arrays.asList(new IProperty[] { new Property("Logging", "loggingEnabled") });
    /**
     * Built once in the static block below and made unmodifiable, so callers of
     * getAvailableOperations cannot add or remove entries; the operation names match the public
     * methods enableLogging and disableLogging.
     */
    protected static final List<IOperationInfo> availableOperations;

    static {
        List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
        _availableOperations.add(new SimpleCallOperationInfo("enableLogging", "Enable xmla logging"));
        _availableOperations.add(new SimpleCallOperationInfo("disableLogging", "Disable xmla logging"));
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Each thread sees its own XmlaMonitor here, so calls running at the same time on different
     * threads keep separate start times and sizes.
     */
    ThreadLocal<XmlaMonitor> monitor = new ThreadLocal<XmlaMonitor>();

    /* STATISTICS */
    protected final XmlaMonitorStatistics statistics;

    public XmlaServletMonitor() {
        this.statistics = new XmlaMonitorStatistics();
    }

    /**
     * Exposed under the property name loggingEnabled, which matches getLoggingEnabled; it stays
     * false until enableLogging is called.
     */
    protected boolean logging = false;

    public void enableLogging() {
        logging = true;
    }

    public void disableLogging() {
        logging = false;
    }

    public boolean getLoggingEnabled() {
        return logging;
    }

    protected static class XmlaMonitor implements Comparable<XmlaMonitor> {
        static final int KB = 1024;
        static final int MB = 1024 * KB;

        /**
         * Set when the record is created, so the elapsed time covers everything from construction
         * until setEndTime.
         */
        long start = System.currentTimeMillis();
        long end;
        int size;
        boolean executed = false;

        protected String printElapsed() {
            return end - start + "ms";
        }

        protected void setEndTime(long end) {
            this.end = end;
            this.executed = true;
        }

        /**
         * Uses the largest unit the size reaches and truncates by integer division, so 1023 prints
         * as 1023 Bytes, 1536 as 1 KB and 3000000 as 2 MB.
         */
        protected String printResponseSize() {
            if (size < KB) {
                return size + " Bytes";
            } else if (size < MB) {
                return size / KB + " KB";
            } else {
                return size / MB + " MB";
            }
        }

        /**
         * Returns -1 until setEndTime has run, so an unfinished record can be told apart from one
         * that took 0 ms.
         */
        protected long getTime() {
            return executed ? end - start : -1;
        }

        protected long getStartTime() {
            return start;
        }

        /**
         * Puts unfinished records first, ordered among themselves by start time, then finished
         * ones by elapsed time; an unfinished record sorts before a finished 5 ms one, and a 5 ms
         * record sorts before a 40 ms one.
         */
        @Override
        public int compareTo(XmlaMonitor o) {
            if (!this.executed) {
                if (!o.executed) {
                    return Long.signum(this.getStartTime() - o.getStartTime());
                } else {
                    return -1;
                }
            } else if (!o.executed) {
                return 1;
            } else {
                return Long.signum(this.getTime() - o.getTime());
            }
        }

    }

    protected static class XmlaDiscoveryMonitor extends XmlaMonitor {
        protected final String discovery;

        protected XmlaDiscoveryMonitor(String discovery) {
            this.discovery = discovery;
        }

        @Override
        public String toString() {
            return "XMLA Discovery (" + discovery + ") served in " + printElapsed() + ". Response size (uncompressed): " + printResponseSize();
        }

    }

    protected static class XmlaExecuteMonitor extends XmlaMonitor {
        protected final String mdx;

        protected XmlaExecuteMonitor(String mdx) {
            this.mdx = mdx;
        }

        @Override
        public String toString() {
            return "XMLA Execute Command served in " + printElapsed() + ". Response size (uncompressed): " + printResponseSize() + ". mdx: " + mdx;
        }

    }

    /*
     * (non-Javadoc)
     * @see com.syvirel.fwk.monitoring.IMonitoredComponent#getAvailableAttributes()
     */
    @Override
    public List<IProperty> getAvailableAttributes() {
        return availableAttributes;
    }

    /*
     * (non-Javadoc)
     * @see com.syvirel.fwk.monitoring.IMonitoredComponent#getAvailableOperations()
     */
    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    /*
     * (non-Javadoc)
     * @see com.syvirel.fwk.monitoring.IMonitoredComponent#getMonitoredChildren()
     */
    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        // Returns null rather than an empty map, because this component reports no monitored
        // children.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.syvirel.fwk.monitoring.IMonitoredComponent#getStatistics()
     */
    @Override
    public IStatistics getStatistics() {
        return statistics;
    }

}
