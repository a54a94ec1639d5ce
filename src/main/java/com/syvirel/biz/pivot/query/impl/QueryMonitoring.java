/*
 * Holds query-monitoring settings as string pairs in an insertion-ordered map and serves them both
 * as a plain Map and as two boolean flags. Every Map method reads or writes the repository field
 * directly, while the flag methods go through an adapter built over that same map, so both paths
 * see one set of entries. A missing flag reads as false. Equality and hashing look only at the two
 * flag values, not at the raw entries.
 */
package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.impl.StringMapRepositoryAdapter;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.fwk.QuartetType;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link IQueryMonitoring} default implementation.
 * 
 *
 */
@QuartetType(intf = IQueryMonitoring.class, description = "Default query monitoring implementation")
public class QueryMonitoring extends AContextValue implements IQueryMonitoring {


	private static final long serialVersionUID = -8603426426502028868L;

	/** Key for execution plan print property */
	public static final String EXECUTION_PLAN_PRINT = "executionPlanPrint";
	/** Key for execution timing print property */
	public static final String EXECUTION_TIMING_PRINT = "executionTimingPrint";

	/**
	 * Suffixes that the translator turns into advertised property names. A suffix added here
	 * without a matching case in QueryMonitoringTranslator.computeAvailableProperties makes that
	 * method throw an Error.
	 */
	protected static final Set<String> availablePropertySuffixes = new HashSet<>(2);

	static {
		availablePropertySuffixes.add(EXECUTION_PLAN_PRINT);
		availablePropertySuffixes.add(EXECUTION_TIMING_PRINT);
	}

	/** Map used to store properties */
	protected Map<String, String> repository = new LinkedHashMap<>();
	/**
	 * Wraps the same map as repository, with a null prefix. Whenever repository is replaced, the
	 * adapter must be rebuilt over the new map, as clone does.
	 */
	protected StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, this.repository);

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueryMonitoring.class;
	}

	@Override
	public QueryMonitoring clone() {
		// The clone gets its own map and adapter before the entries are copied in, so later writes
		// to either instance stay apart. The values are immutable strings, so copying the entries
		// is enough.
		final QueryMonitoring clone = (QueryMonitoring) super.clone();
		clone.repository = new LinkedHashMap<>();
		clone.adapter = new StringMapRepositoryAdapter(null, clone.repository);
		clone.putAll(this);
		return clone;
	}

	/**
	 * Retrieve boolean value stored in {@link #repository}.
	 * 
	 * @param key String identifying the parameter
	 * @param defaultValue return value for {@code null} value
	 * @return
	 * 		<ul>
	 * 			<li>
	 * 				the corresponding value in {@link #repository} if {@code key} is in {@link #repository}
	 * 			</li>
	 * 			<li>
	 * 				{@code defaultValue} otherwise
	 * 			</li>
	 * 		</ul>
	 */
	protected boolean getOrDefaultValue(final String key, final boolean defaultValue) {
		final String enabled = this.adapter.getString(key);
		if(null == enabled) {
			return defaultValue;
		} else {
			// Boolean.valueOf yields true only for "true" in any letter case, so a stored value
			// such as "yes" reads as false, not as the default.
			return Boolean.valueOf(enabled);
		}
	}

	/**
	 * Adds parameter to {@link #repository}.
	 * 
	 * @param key Identifying the parameter.
	 * @param value Parameter value.
	 */
	protected void setParameter(final String key, final String value) {
		// A null value removes the key, so the flag falls back to its default instead of holding
		// null.
		if(null != value) {
			this.adapter.putInRepository(key, value);
		} else {
			this.adapter.remove(key);
		}
	}

	@Override
	public int size() {
		return this.repository.size();
	}

	@Override
	public boolean isEmpty() {
		return this.repository.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.repository.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.repository.containsValue(value);
	}

	@Override
	public String get(Object key) {
		return this.repository.get(key);
	}

	@Override
	public String put(String key, String value) {
		return this.repository.put(key, value);
	}

	@Override
	public String remove(Object key) {
		return this.repository.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		this.repository.putAll(m);
	}

	@Override
	public void clear() {
		this.repository.clear();
	}

	@Override
	public Set<String> keySet() {
		return this.repository.keySet();
	}

	@Override
	public Collection<String> values() {
		return this.repository.values();
	}

	@Override
	public Set<java.util.Map.Entry<String, String>> entrySet() {
		return this.repository.entrySet();
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing only the two flags, with the same constants Boolean.hashCode
		// uses. With both flags false the result is 31 * (31 + 1237) + 1237 = 40545.
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.executionPlanPrint() ? 1231 : 1237);
		result = prime * result + (this.executionTimingPrint() ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// The exact class check means a subclass instance never equals a plain QueryMonitoring. An
		// empty instance equals one holding executionPlanPrint=false, since both read false.
		if(this.getClass() != obj.getClass()) {
			return false;
		}
		final QueryMonitoring other = (QueryMonitoring) obj;
		if(other.executionPlanPrint() != this.executionPlanPrint()) {
			return false;
		}
		if(other.executionTimingPrint() != this.executionTimingPrint()) {
			return false;
		}
		return true;
	}

	public void enableExecutionPlanningPrint() {
		// Stores an explicit "true" or "false" rather than removing the key, so after disabling,
		// the entry still shows in size and keySet.
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.TRUE.toString());
	}

	public void disableExecutionPlanningPrint() {
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.FALSE.toString());
	}

	public void enableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.TRUE.toString());
	}

	public void disableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.FALSE.toString());
	}

	@Override
	public boolean executionPlanPrint() {
		return this.getOrDefaultValue(EXECUTION_PLAN_PRINT, false);
	}

	@Override
	public boolean executionTimingPrint() {
		return this.getOrDefaultValue(EXECUTION_TIMING_PRINT, false);
	}

	@Override
	public String toString() {
		return "QueryMonitoring [printExecutionPlan=" + executionPlanPrint() + ", printExecutionTiming=" + executionTimingPrint()
		+ "]";
	}

}
