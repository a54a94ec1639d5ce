/*
 * Holds every MDX query setting of a context as string key/value pairs in one insertion-ordered
 * map, with a StringMapRepositoryAdapter built over that map to give typed setters and getters.
 * Booleans and integers are removed from the map when set to null. Calculated members, named sets
 * and KPIs are stored as nested entries under the "member", "set" and "kpi" prefixes and are added
 * through MdxContextUtil. intersect merges two contexts into a new one, and equals and hashCode
 * compare the typed views rather than the raw strings. Any key that starts with none of the known
 * prefixes is reported as an additional property.
 */
package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of the {@link IMdxContext}.
 *
 */
@javax.xml.bind.annotation.XmlRootElement(name = "mdxContext") @javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.NONE)
public class MdxContext extends AContextValue implements IMdxContext {

	private static final long serialVersionUID = -5797288549238447949L;

	/**
	 * Used only by createFormatter to report a missing plugin or a failed formatter creation.
	 */
	static final Logger logger = MessagesCore.getLogger(MdxContext.class);

	/** Set of default property prefixes */
	protected static Set<String> defaultPropertyPrefixes = new HashSet<>();

	static {
		// getAdditionalProperties matches these with startsWith, not equality, so a key such as
		// "settings.x" counts as a known property because it starts with "set", and
		// "memberNamePathStyle" is also covered by "member".
		defaultPropertyPrefixes.add("aggressiveFormulaEvaluation");
		defaultPropertyPrefixes.add("axispositionlimit");
		defaultPropertyPrefixes.add("casesensitive");
		defaultPropertyPrefixes.add("cubeFormatter");
		defaultPropertyPrefixes.add("defaultmembers");
		defaultPropertyPrefixes.add("disableepochdimension");
		defaultPropertyPrefixes.add("disablemdxcompilation");
		defaultPropertyPrefixes.add("formatters");
		defaultPropertyPrefixes.add("hiddengrandtotals");
		defaultPropertyPrefixes.add("hiddensubtotals");
		defaultPropertyPrefixes.add("ignoreinvalidmembers");
		defaultPropertyPrefixes.add("kpi");
		defaultPropertyPrefixes.add("lightcrossjoin");
		defaultPropertyPrefixes.add("measureAliases");
		defaultPropertyPrefixes.add("member");
		defaultPropertyPrefixes.add("memberNamePathStyle");
		defaultPropertyPrefixes.add("resultlimit");
		defaultPropertyPrefixes.add("set");
	}

	/**
	 * Create the specified formatter from a plugin.
	 * 
	 * @param plugin Repository formatter's name
	 * @param pattern Formatter's format
	 * @return Formatter
	 */
	protected IFormatter createFormatter(String plugin, String pattern) {
		// The plugin key is looked up in the registry's IFormatter extensions; an unknown key logs
		// a warning and yields null instead of throwing.
		IFactoryValue<IFormatter> factory = Registry.getExtendedPlugin(IFormatter.class).valueOf(plugin);
		if(factory == null) {
			logger.log(Level.WARNING, "There is no formatter associated with plugin key " + plugin);
			return null;
		}
		try {
			// A null pattern selects the no-argument factory method; otherwise the pattern is
			// passed to the factory.
			return pattern != null ? factory.create(pattern) : factory.create();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught; it is logged with the plugin and pattern and the
			// method falls through to return null, so callers must handle a null formatter.
			logger.log(Level.WARNING, MessageUtil.formMessage(
					"activepivot-core", "EXC_INSTANCIATING_FORMATTER",
					new Object[]{plugin, pattern}), e);
		}
		return null;
	}
	
	@Override
	public IMdxContext intersect(IMdxContext toIntersect) {
		MdxContext result = new MdxContext();
		
		// Note : entries in 'this' take precedence on entries in 'toIntersect'
		result.putAll(toIntersect);
		result.putAll(this);
		
		// Overide boolean entries only for true values
		if(MdxContextUtil.getDisableEpochDimension(this) || 
				MdxContextUtil.getDisableEpochDimension(toIntersect) ) {
			result.setDisableEpochDimension(true);
		}
		if(MdxContextUtil.getDisableMdxCompilation(this) || 
				MdxContextUtil.getDisableMdxCompilation(toIntersect) ) {
			result.setDisableMdxCompilation(true);
		}
		
		// Unlike the two flags above, this one is always written, so the result holds an explicit
		// false when neither side enables it.
		boolean memberNamePathStyleEnabled =
				MdxContextUtil.getMemberNamePathStyleEnabled(this)
				|| MdxContextUtil.getMemberNamePathStyleEnabled(toIntersect);
		result.setMemberNamePathStyleEnabled(memberNamePathStyleEnabled);
		
		// Overide defaultMembers properties by merging the lists of the hierarchies present in both contexts
		
		Map<String, List<String>> overridingDefaultMembers = getDefaultMembers();
		Map<String, List<String>> overriddenDefaultMembers = toIntersect.getDefaultMembers();
		// getDefaultMembers in this class returns an empty map rather than null when nothing is
		// stored, which these assertions rely on.
		assert overriddenDefaultMembers != null;   
		assert overridingDefaultMembers != null;

		Set<String> allHierarchies = new HashSet<>(overridingDefaultMembers.keySet());
		allHierarchies.retainAll(overriddenDefaultMembers.keySet()); // Only the hierarchies present in both Maps

		Map<String, List<String>> mergedDefaultMembers = new HashMap<>();
		
		for (String hierarchy : allHierarchies) {
			// We must remove redundant values while preserving order as it's important for applying default members.
			// -> We should not use a HashSet for storing the merged values!
			LinkedHashSet<String> mDefaultMembers = new LinkedHashSet<>(overridingDefaultMembers.get(hierarchy));
			mDefaultMembers.addAll(overriddenDefaultMembers.get(hierarchy));
			// Once merged, we put them back in a list
			mergedDefaultMembers.put(hierarchy, new ArrayList<>(mDefaultMembers));
		}
		result.setDefaultMembers(mergedDefaultMembers);

		return result;
	}
	
	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IMdxContext.class;
	}

	// ------------------------------------- //
	// The Map based implementation          //
	// ------------------------------------- //

	@javax.xml.bind.annotation.XmlElement
	protected Map<String, String> repository = new LinkedHashMap<>();

	/**
	 * Built over the repository map, so it has to be rebuilt whenever repository is replaced, as
	 * clone does.
	 */
	protected StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, repository);

	// ------------------------------------- //
	// clone()                               //
	// ------------------------------------- //

	@Override
	public MdxContext clone() {
		// super.clone copies fields shallowly, so without the next two lines the clone would share
		// the map and adapter and writes to one would show in the other.
		MdxContext clone = (MdxContext) super.clone();
		clone.repository = new LinkedHashMap<>();
		clone.adapter = new StringMapRepositoryAdapter( null, clone.repository);

		// Re-insert each element
		clone.putAll(this);

		return clone;
	}


	// ------------------------------------- //
	// Setters                               //
	// ------------------------------------- //

	/** Sets a boolean parameter */
	protected void setParameter(String key, Boolean enabled) {
		// A null argument removes the key directly from the map, so the matching getter sees the
		// setting as absent.
		if(null != enabled) {
			adapter.putInRepository(key, enabled);
		}
		else {
			repository.remove(key);
		}
	}
	
	/** Sets an int parameter */
	protected void setParameter(String key, Integer value) {
		if(null != value) {
			adapter.putInRepository(key, value);
		}
		else {
			repository.remove(key);
		}
	}

	public void setLightCrossJoinEnabled(Boolean enabled) {
		setParameter("lightcrossjoin", enabled);
	}

	public void setFormatters(Map<String, String> formatters) {
		adapter.putInRepository("formatters", formatters);
	}

	/**
	 * Each hierarchy's list is flattened into one string through the adapter; getDefaultMembers
	 * expands it back with expandList. A null map throws at entrySet.
	 */
	public void setDefaultMembers(Map<String, List<String>> defaultMembers) {
		// Convert the lists into a flat string
		Map<String, String> flatDefaultMembers = new LinkedHashMap<>();
		for(Map.Entry<String, List<String>> entry : defaultMembers.entrySet()) {
			flatDefaultMembers.put(entry.getKey(), adapter.flattenList(entry.getValue()));
		}
		adapter.putInRepository("defaultmembers", flatDefaultMembers);
	}

	public void setMeasureAliases(Map<String, String> measureAliases) {
		adapter.putInRepository("measureAliases", measureAliases);
	}

	public void setAxisPositionLimit(Integer nbOfPositions) {
		setParameter("axispositionlimit", nbOfPositions);
	}
	
	public void setResultLimit(Integer resultLimit) {
		setParameter("resultlimit", resultLimit);
	}

	public void setCaseSensitive(Boolean caseSensitive) {
		setParameter("casesensitive", caseSensitive);
	}

	public void setIgnoreInvalidMembers(Boolean ignoreInvalidMembers) {
		setParameter("ignoreinvalidmembers", ignoreInvalidMembers);
	}

	public void setAggressiveFormulaEvaluation(Boolean aggressiveFormulaEvaluation) {
		setParameter("aggressiveFormulaEvaluation", aggressiveFormulaEvaluation);
	}

	public void setDisableEpochDimension(Boolean epochDimension) {
		setParameter("disableepochdimension", epochDimension);
	}

	public void setDisableMdxCompilation(Boolean disableMdxCompilation) {
		setParameter("disablemdxcompilation", disableMdxCompilation);
	}

	public void setMemberNamePathStyleEnabled(Boolean memberNamePathStyleEnabled) {
		setParameter("memberNamePathStyle", memberNamePathStyleEnabled);
	}

	public void setHiddenGrandTotals(int[] axisOrdinals) {
		// An empty array removes the entry. Otherwise the ordinals are stored as decimal strings
		// in one flattened value; for example {2,0,2} is stored as three items and read back by
		// getHiddenGrandTotals as [0,2].
		if (axisOrdinals.length == 0) {
			adapter.remove("hiddengrandtotals");
		} else {
			List<String> list = new ArrayList<>(axisOrdinals.length);
			for (int axisOrdinal : axisOrdinals) {
				list.add(Integer.toString(axisOrdinal));
			}

			adapter.putInRepository("hiddengrandtotals", adapter.flattenList(list));
		}
	}

	public void setHiddenSubtotals(List<String> hiddenSubtotals) {
		// An empty list removes the entry, so getHiddenSubtotals then returns its write-back list.
		if (hiddenSubtotals.isEmpty()) {
			adapter.remove("hiddensubtotals");
		} else {
			adapter.putInRepository("hiddensubtotals", adapter.flattenList(hiddenSubtotals));
		}
	}
	
	public void setCalculatedMembers(List<? extends ICalculatedMemberDescription> members) {
		// Existing "member" entries are cleared before the loop, so this replaces the calculated
		// members rather than appending to them; setNamedSets and setKpis do the same for "set"
		// and "kpi".
		adapter.removeMap("member");
		for(ICalculatedMemberDescription m : members) {
			MdxContextUtil.addCalculatedMember(this, m);
		}
	}
	
	public void setNamedSets(List<? extends INamedSetDescription> sets) {
		adapter.removeMap("set");
		for(INamedSetDescription s : sets) {
			MdxContextUtil.addNamedSet(this, s);
		}
	}

	public void setKpis(List<? extends IKpiDescription> kpis) {
		adapter.removeMap("kpi");
		for(IKpiDescription kpi : kpis) {
			MdxContextUtil.addKpi(this, kpi);
		}
	}

	public void setAdditionalProperties(Properties properties) {
		// stringPropertyNames also includes keys from the Properties defaults; each key is written
		// verbatim through put with no prefix filtering.
		for (String key : properties.stringPropertyNames()) {
			this.put(key, properties.getProperty(key));
		}
	}
	
	@Override
	public Map<String, String> getAdditionalProperties() {
		// The result map is created only when the first additional key is found, and an empty
		// immutable map is returned when there is none. Example: keys "resultlimit" and "myflag"
		// yield only {myflag=...}.
		Map<String, String> result = null;
		
		for (String key : this.keySet()) {
			boolean isAdditional = true;
			for (String prefix : defaultPropertyPrefixes) {
				if (key.startsWith(prefix)) {
					isAdditional = false;
					break; 
				}
			}
			
			if (isAdditional) {
				if (null == result) {
					result = new LinkedHashMap<>();
				}
				result.put(key, this.get(key));
			}
		}
		return null != result ? result : Collections.<String, String>emptyMap();
	}
	
	public void setAdditionalProperties(Map<String, String> props) {
		// Entries go straight into the repository, so a key here overwrites any entry with the
		// same name.
		this.putAll(props);
	}

	// ------------------------------------- //
	// Getters                               //
	// ------------------------------------- //

	@Override
	public Boolean getLightCrossJoinEnabled() {
		return adapter.getBoolean("lightcrossjoin");
	}

	@Override
	public Boolean getMemberNamePathStyleEnabled() {
		return adapter.getBoolean("memberNamePathStyle");
	}

	@Override
	public Map<String, String> getFormatters() {
		// An absent entry yields an empty immutable map rather than null.
		Map<String,String> flatFormatters = adapter.getMap("formatters");
		return flatFormatters != null ? flatFormatters : Collections.<String,String>emptyMap();
	}

	@Override
	public Map<String, List<String>> getDefaultMembers() {
		// The returned map is unmodifiable; callers that need changes must build a new map and
		// pass it to setDefaultMembers.
		Map<String,String> flatDefaultMembers = adapter.getMap("defaultmembers");

		if(flatDefaultMembers != null) {
			// Convert the flat string into a list
			Map<String, List<String>> defaultMembers = new LinkedHashMap<>();
			for(Map.Entry<String, String> entry : flatDefaultMembers.entrySet()) {
				defaultMembers.put(entry.getKey(), adapter.expandList(entry.getValue()));
			}
			return Collections.unmodifiableMap(defaultMembers);
		}
		else {
			return Collections.emptyMap();
		}
	}

	@Override
	public Map<String, String> getMeasureAliases() {
		// The stored map is wrapped as unmodifiable, and an empty map stands in when nothing is
		// stored.
		Map<String, String> measureAliases = adapter.getMap("measureAliases");
		if (measureAliases != null) {
			return Collections.unmodifiableMap(measureAliases);
		} else {
			return Collections.emptyMap();
		}
	}

	@Override
	public Integer getAxisPositionLimit() {
		return adapter.getInteger("axispositionlimit");
	}
	
	@Override
	public Integer getResultLimit() {
		return adapter.getInteger("resultlimit");
	}

	@Override
	public Boolean getCaseSensitive() {
		return adapter.getBoolean("casesensitive");
	}

	@Override
	public Boolean getIgnoreInvalidMembers(){
		return adapter.getBoolean("ignoreinvalidmembers");
	}

	@Override
	public Boolean getAggressiveFormulaEvaluation() {
		return adapter.getBoolean("aggressiveFormulaEvaluation");
	}

	@Override
	public Boolean getDisableEpochDimension() {
		return adapter.getBoolean("disableepochdimension");
	}

	public void setCubeFormatter(String pluginKey) {
		adapter.putInRepository("cubeFormatter", pluginKey);
	} 
	
	@Override
	public String getCubeFormatter() {
		return adapter.getString("cubeFormatter");
	}	

	@Override
	public Boolean getDisableMdxCompilation() {
		return adapter.getBoolean("disablemdxcompilation");
	}

	@Override
	public int[] getHiddenGrandTotals() {
		String axes = adapter.getString("hiddengrandtotals");
		if (null != axes && !axes.isEmpty()) {
			List<String> list = adapter.expandList(axes);
			// The HashSet drops duplicates, and sorting restores ascending order, so equals can
			// compare the arrays directly. Integer.parseInt throws NumberFormatException if an
			// item was stored as a non-numeric string, for example through put.
			Set<String> distinct = new HashSet<>(list);

			int[] result = new int[distinct.size()];
			int i = 0;
			for (String ordinal : distinct) {
				result[i] = Integer.parseInt(ordinal);
				++i;
			}
			Arrays.sort(result);

			return result;
		} else {
			return new int[0];
		}
	}

	@Override
	public List<String> getHiddenSubtotals() {
		String s = adapter.getString("hiddensubtotals");
		if(null != s && !s.isEmpty()) {
			// A non-empty stored value comes back as an unmodifiable list.
			return Collections.unmodifiableList(adapter.expandList(s));
		}
		else {
			// With nothing stored, the caller gets a mutable list whose add writes the whole list
			// back through setHiddenSubtotals. Only add(String) is overridden, so other mutators
			// such as remove change the list alone. After the first add, the next call to this
			// getter returns an unmodifiable list.
			return new ArrayList<String>() {
				private static final long serialVersionUID = -5448185407643837121L;

				@Override
				public boolean add(String s) {
					boolean ret = super.add(s);
					setHiddenSubtotals(this);
					return ret;
				}
			};
		}
	}

	@Override
	public List<ICalculatedMemberDescription> getCalculatedMembers() {
		// Each nested map under "member" becomes one description. The empty case returns a list
		// whose add also stores the member in this context, as getHiddenSubtotals does.
		Map<String,Map<String,String>> map = adapter.getMapMap("member");
		if(null != map && !map.isEmpty()) {
			List<ICalculatedMemberDescription> r = new ArrayList<>(map.size());
			for(Map.Entry<String,Map<String,String>> m : map.entrySet()) {
				r.add(new CalculatedMemberDescription(m.getValue()));
			}
			return Collections.unmodifiableList(r);
		}
		else {
			return new ArrayList<ICalculatedMemberDescription>() {
				private static final long serialVersionUID = -464421266146438869L;

				@Override
				public boolean add(ICalculatedMemberDescription desc) {
					boolean ret = super.add(desc);
					// MdxContext.this is the enclosing context; a plain this would refer to the
					// anonymous list.
					MdxContextUtil.addCalculatedMember(MdxContext.this, desc);
					return ret;
				}
			};
		}
	}

	@Override
	public List<INamedSetDescription> getNamedSets() {
		Map<String,Map<String,String>> map = adapter.getMapMap("set");
		if(null != map && !map.isEmpty()) {
			List<INamedSetDescription> r = new ArrayList<>(map.size());
			for(Map.Entry<String,Map<String,String>> m : map.entrySet()) {
				r.add(new NamedSetDescription(m.getValue()));
			}
			return Collections.unmodifiableList(r);
		}
		else {
			return new ArrayList<INamedSetDescription>() {
				private static final long serialVersionUID = -464421266146438869L;

				@Override
				public boolean add(INamedSetDescription desc) {
					boolean ret = super.add(desc);
					MdxContextUtil.addNamedSet(MdxContext.this, desc);
					return ret;
				}
			};
		}
	}

	public IKpiDescription getKpi(String name) {
		// Dots are removed from the name before the lookup; for example "Sales.Growth" reads the
		// entries under "kpi.SalesGrowth".
		String kpiSuffix = "kpi." + name.replace(".", "");
		Map<String, String> members = adapter.getMap(kpiSuffix);
		if (members != null && !members.isEmpty()) {
			KpiDescription description = new KpiDescription();
			for (Map.Entry<String, String> member : members.entrySet()) {
				// Each stored key is mapped to a KPI property by name through
				// KpiProperty.fromName.
				description.set(KpiDescription.KpiProperty.fromName(member.getKey()), member.getValue());
			}
			return description;
		} else {
			// No stored entries for the name gives null rather than an empty description.
			return null;
		}
	}

	@Override
	public List<IKpiDescription> getKpis() {
		Map<String,Map<String,String>> map = adapter.getMapMap("kpi");
		if(null != map && !map.isEmpty()) {
			List<IKpiDescription> kpis = new ArrayList<>(map.size());
			for(Map.Entry<String,Map<String,String>> m : map.entrySet()) {
				// KPIs are rebuilt with KpiDescription.fromContext, whereas members and named sets
				// use their constructors.
				kpis.add(KpiDescription.fromContext(m.getValue()));
			}
			return Collections.unmodifiableList(kpis);
		}
		else {
			return new ArrayList<IKpiDescription>() {
				private static final long serialVersionUID = -464421266146438869L;

				@Override
				public boolean add(IKpiDescription kpi) {
					boolean ret = super.add(kpi);
					MdxContextUtil.addKpi(MdxContext.this, kpi);
					return ret;
				}
			};
		}
	}

	
	// ------------------------------------- //
	// hashCode() and equals()               //
	// ------------------------------------- //

	@Override
	public int hashCode() {
		// Delegates to the static method so any IMdxContext gets the same hash from its typed
		// values.
		return hashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Comparing getClass means an instance of a subclass is never equal to a plain MdxContext.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		MdxContext other = (MdxContext) obj;

		// Easy tests
		if(MdxContextUtil.getAggressiveFormulaEvaluation(this) != 
		   MdxContextUtil.getAggressiveFormulaEvaluation(other)) {
			return false;
		}
		if(MdxContextUtil.getDisableEpochDimension(this) != 
		   MdxContextUtil.getDisableEpochDimension(other)) {
			return false;
		}
		if(MdxContextUtil.getAxisPositionLimit(this) != 
		   MdxContextUtil.getAxisPositionLimit(other)) {
			return false;
		}
		if(MdxContextUtil.getCaseSensitive(this) != 
		   MdxContextUtil.getCaseSensitive(other)) {
			return false;
		}
		if(MdxContextUtil.getIgnoreInvalidMembers(this) != 
		   MdxContextUtil.getIgnoreInvalidMembers(other)) {
			return false;
		}
		if(MdxContextUtil.getLightCrossJoinEnabled(this) != 
		   MdxContextUtil.getLightCrossJoinEnabled(other)) {
			return false;
		}
		if(MdxContextUtil.getMemberNamePathStyleEnabled(this) !=
		   MdxContextUtil.getMemberNamePathStyleEnabled(other)) {
			return false;
		}
		if(MdxContextUtil.getResultLimit(this) != 
		   MdxContextUtil.getResultLimit(other)) {
			return false;
		}
		// getDefaultMembers gives an empty map for both "absent" and "no hierarchies", so those
		// two cases compare equal.
		if (!getDefaultMembers().equals(other.getDefaultMembers())) {
			return false;
		}
		if (!Arrays.equals(getHiddenGrandTotals(), other.getHiddenGrandTotals())) {
			return false;
		}
		// Wrapping in HashSet ignores order and duplicates, so [a,b] and [b,a,a] count as equal;
		// calculated members, named sets and KPIs are compared the same way.
		if (!new HashSet<>(getHiddenSubtotals()).equals(new HashSet<>(other.getHiddenSubtotals()))) {
			return false;
		}
		if (!new HashSet<>(getCalculatedMembers()).equals(new HashSet<>(other.getCalculatedMembers()))) {
			return false;
		}
		if (!new HashSet<>(getNamedSets()).equals(new HashSet<>(other.getNamedSets()))) {
			return false;
		}
		if (!new HashSet<>(getKpis()).equals(new HashSet<>(other.getKpis()))) {
			return false;
		}
		if (!getAdditionalProperties().equals(other.getAdditionalProperties())) {
			return false;
		}
		return true;
	}


	// ------------------------------------ //
	// methods derived from the Map         //
	// ------------------------------------ //

	@Override
	public int size() {
		// These Map methods act directly on the repository, so keys written through put are read
		// by the typed getters and keys written by the setters appear in keySet.
		return repository.size();
	}

	@Override
	public boolean isEmpty() {
		return repository.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return repository.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return repository.containsValue(value);
	}

	@Override
	public String get(Object key) {
		return repository.get(key);
	}

	@Override
	public String put(String key, String value) {
		// The value is stored as given, with none of the conversion the typed setters apply.
		return repository.put(key, value);
	}

	@Override
	public String remove(Object key) {
		return repository.remove(key);				
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		repository.putAll(m);
	}

	@Override
	public void clear() {
		repository.clear();			
	}

	@Override
	public Set<String> keySet() {
		return repository.keySet();
	}

	@Override
	public Collection<String> values() {
		return repository.values();
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		return repository.entrySet();
	}


	// ------------------------------------- //
	// Other methods                         //
	// ------------------------------------- //

	@Override
	public String toString() {
		// Prints only the raw repository, in insertion order.
		return "MdxContext [repository=" + repository + ']';
	}

	// ------------------------------------- //
	// Class specific methods                //
	// ------------------------------------- //

	/**
	 * Compute the Hash Code of the given IMdxContext.
	 * 
	 * @param context a non-null IMdxContext to be hashed
	 * @return its hash code
	 */
	public static int hashCode(IMdxContext context) {
		// Mixes the same settings that equals compares, in the same order. Booleans add 1231 or
		// 1237 as Boolean.hashCode does, and collections that equals compares as sets are hashed
		// as sets so that order does not change the result.
		final int prime = 31;
		int result = 1;
		result = prime * result + (MdxContextUtil.getAggressiveFormulaEvaluation(context) ? 1231 : 1237);
		result = prime * result + (MdxContextUtil.getDisableEpochDimension(context) ? 1231 : 1237);
		result = prime * result + MdxContextUtil.getAxisPositionLimit(context);
		result = prime * result + (MdxContextUtil.getCaseSensitive(context) ? 1231 : 1237);
		result = prime * result + (MdxContextUtil.getIgnoreInvalidMembers(context) ? 1231 : 1237);
		result = prime * result + (MdxContextUtil.getLightCrossJoinEnabled(context) ? 1231 : 1237);
		result = prime * result + (MdxContextUtil.getMemberNamePathStyleEnabled(context) ? 1231 : 1237);
		result = prime * result + MdxContextUtil.getResultLimit(context);
		result = prime * result + context.getDefaultMembers().hashCode();
		result = prime * result + Arrays.hashCode(context.getHiddenGrandTotals());
		result = prime * result + new HashSet<>(context.getHiddenSubtotals()).hashCode();
		result = prime * result + new HashSet<>(context.getCalculatedMembers()).hashCode();
		result = prime * result + new HashSet<>(context.getNamedSets()).hashCode();
		result = prime * result + new HashSet<>(context.getKpis()).hashCode();
		result = prime * result + context.getAdditionalProperties().hashCode();

		return result;
	}

	/**
	 * None of these keys starts with a prefix in defaultPropertyPrefixes, so when stored they are
	 * returned by getAdditionalProperties.
	 */
	public static final String CONTEXTUAL_AGGRESSIVE_FORMULA_EVALUATION = "contextualAggressiveFormulaEvaluation";

	public static final String ANCESTOR_CAPTION_ON_SLICER = "ancestorCaptionOnSlicer";

	public static final String ACTIVE_MEASURE_RETURNS_A_VALUE = "activeMeasureReturnsAValue";

	/**
	 * Kept as a string because every value in the context is a string.
	 */
	public static final String ACTIVE_MEASURE_RETURNS_A_VALUE_DEFAULT = "true";
	
	 
}
