package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.biz.pivot.context.IFlatContextValuesHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link IFlatContextValuesHolder} that wrap the map given as parameter.
 * The map holds the flat string properties of context values, as decoded by an {@link IContextValueAdapter}.
 * 
 * The class provides a method to expand the flat context values.
 * 
 * @see IFlatContextValuesHolder
 * 
 *
 */
@SuppressWarnings("deprecation")
public class FlatContextValuesHolder extends AContextValue implements IFlatContextValuesHolder {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 3182755602921278886L;
	
	/** Internal Map that keep references on the different key/values*/
	protected Map<String,String> map;

	/** Default constructor with a default Map implementation*/
	public FlatContextValuesHolder() {
		// The default map must be modifiable because setMapping clears it and writes into it.
		this(new HashMap<String,String>());
	}

	/** Constructor with a existing Map implementation*/
	public FlatContextValuesHolder(Map<String, String> map) {
		// The given map is wrapped, not copied, so later changes by the caller show through this
		// holder.
		if(null == map) {
			throw new IllegalArgumentException("The argument must not be null");
		}
		this.map = map;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValue#getContextInterface()
	 */
	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IFlatContextValuesHolder.class;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IFlatContextValuesHolder#expand(com.syvirel.biz.pivot.context.IContextValueAdapter)
	 */
	public Map<Class<? extends IContextValue>, IContextValue> expand(IContextValueAdapter adapter) throws ContextValueTranslationException {
		List<IContextValue> decodedContextValues = adapter.decode(map);
		Map<Class<? extends IContextValue>, IContextValue> m = new HashMap<Class<? extends IContextValue>, IContextValue>();
		for(IContextValue decodedContextValue : decodedContextValues) {
			// Values are keyed by context interface. If two decoded values share one, the later
			// one wins.
			m.put(decodedContextValue.getContextInterface(), decodedContextValue);
		}
		return m;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlatContextValuesHolder other = (FlatContextValuesHolder) obj;
		// Equality depends only on the map contents.
		return map.equals(other.map);
	}

	/**
	 * Modifies original in place. A translation failure becomes IllegalArgumentException, naming
	 * the key and value when the exception carries them.
	 */
	public void alter(Map<Class<? extends IContextValue>, IContextValue> original) {
		
		// Prevent against recursive loop
		original.remove(IFlatContextValuesHolder.class);
		
		// Expand and override the references
		Map<Class<? extends IContextValue>, IContextValue> expanded = null;
		try {
			expanded = expand(new ContextValueAdapter());
		} catch (ContextValueTranslationException e) {
			if (e.getContextValueKey() != null) {
				throw new IllegalArgumentException("Could not translate flat context value with key '" + e.getContextValueKey() + "' and value '" + e.getContextValueValue() + "', reason: " + e.getMessage(), e);
			} else {
				throw new IllegalArgumentException("Could not translate flat context value, reason: " + e.getMessage(), e);
			}
		}
		// The merge result is written back over original, replacing entries for the same
		// interfaces.
		original.putAll(ContextUtils.mergeIntersectable(original, expanded));
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IFlatContextValuesHolder#getMapping()
	 */
	public Map<String, String> getMapping() {
		return map;
	}

	private void setMapping(Map<String, String> map) {
		this.map = map;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IFlatContextValuesHolder#setMapping(java.util.Map, boolean)
	 */
	public boolean setMapping(Map<String, String> map, boolean clearBefore) {
		// Equal contents leave the map untouched and return false. A null argument is rejected
		// only after this comparison.
		boolean same = this.map.equals(map);
		
		if(!same) {
			if(null == map) {
				throw new IllegalArgumentException("The map must not be null");
			}
			
			// Without clearing, existing keys absent from the new map are kept.
			if(clearBefore) {
				this.map.clear();
			}
			
			this.map.putAll(map);
		}
	
		return !same;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValue#toString()
	 */
	@Override
	public String toString() {
		return "FlatContextValuesHolder [map=" + map + "]";
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.impl.AContextValue#clone()
	 */
	@Override
	public IFlatContextValuesHolder clone() {
		FlatContextValuesHolder clone = (FlatContextValuesHolder)super.clone();
		// The clone gets its own map, so changes to either holder do not affect the other.
		clone.map = new HashMap<String, String>(this.map);
		return clone;
	}

}
