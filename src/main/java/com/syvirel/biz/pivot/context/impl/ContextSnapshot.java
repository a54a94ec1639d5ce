package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IContextSnapshot} implementation. {@link IContext} snapshots are a way of
 * sending the context of a thread to another (remote) location while giving the ability
 * to make differences between local parameters and remote ones. This means that parameters
 * defined on another location are not accessible by default but require a declaration.
 * By {@link IContextSnapshot} nature, those parameters would be available both in the local context
 * and the remote context.
 * 
 *
 */
public class ContextSnapshot implements IContextSnapshot {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * The Map containing the values attached to the thread this snapshot refer to
     */
    protected Map<Class<? extends IContextValue>, IContextValue> snapshot;

    /**
     * Whether the context is restricted to local values
     */
    protected boolean restrictedToLocal;

    /**
     * Default constructor, creating an empty snapshot
     */
    public ContextSnapshot() {
        // Empty map and restrictedToLocal left false, so get returns null for every type and never
        // throws.
        this.snapshot = Collections.emptyMap();
    }

    /**
     * Protected constructor building the snapshot from the values of a {@link Context}.
     * 
     * @param context the context from which to take the values; its local values are always taken
     * @param getShared whether to also take the shared values of the context
     */
    protected ContextSnapshot(Context context, boolean getShared) {
        // A new map, so the putAll calls below never write into the context's own maps.
        this.snapshot = new HashMap<>();
        
        // Shared values go in first so that a local value for the same type, put afterwards, wins.
        if (getShared) {
            this.snapshot.putAll(context.sharedContexts);
        }
        
        // A null result leaves the snapshot holding only the shared values, or nothing when
        // getShared is false.
        Map<Class<? extends IContextValue>, IContextValue> userContext = context.localContexts.get();
        if (userContext != null) {
            this.snapshot.putAll(userContext);
        }
        
        this.restrictedToLocal = context.isRestrictedToLocalAccess();
    }

    /**
     * Constructor
     * 
     * @param valuesMap
     *            the Map containing the value attached to the this snapshot refer to
     *            
     * @param restrictedToLocal
     *            whether this snapshot is restricted to local access
     */
    public ContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> valuesMap, boolean restrictedToLocal) {
        // The map is kept as given, not copied, so later changes by the caller show through this
        // snapshot.
        this.snapshot = valuesMap;
        this.restrictedToLocal = restrictedToLocal;
    }

    /**
     * Constructor
     * 
     * @param valuesMap
     *            the Map containing the value attached to the this snapshot refer to
     *            
     *            By default, the contexts are remote ones
     */
    public ContextSnapshot(Map<Class<? extends IContextValue>, IContextValue> valuesMap) {
        this(valuesMap, false);
    }

    /**
     * Constructor 
     * 
     * @param contextValues
     *            the {@link IContextValue}s to snapshot
     */
    public ContextSnapshot(List<? extends IContextValue> contextValues) {
        Map<Class<? extends IContextValue>, IContextValue> valueMap = new HashMap<>();
        
        if(contextValues != null) {
            for(IContextValue contextValue : contextValues) {
                // Keyed by interface: when two values share an interface, the later one in the
                // list replaces the earlier.
                valueMap.put(contextValue.getContextInterface(), contextValue);
            }
        }

        this.snapshot = valueMap;
        this.restrictedToLocal = false;
    }

    /* (non-Javadoc)
     * @see com.syvirel.biz.pivot.context.IContextSnapshot#get(java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends IContextValue> T get(Class<T> contextType) {
        IContextValue contextValue = this.snapshot.get(contextType);
        // containsKey separates a type mapped to null from an absent type. When restricted, only
        // an absent type throws; a type present with a null value returns null.
        if(contextValue == null && this.restrictedToLocal && !this.snapshot.containsKey(contextType)) {
            throw new UserContextRestrictionException(contextType);
        }
        return (T)contextValue;
    }

    /* (non-Javadoc)
     * @see com.syvirel.biz.pivot.context.IContextSnapshot#getContextValues()
     */
    @Override
    public Map<Class<? extends IContextValue>, IContextValue> getContextValues() {
        // Read-only view; changes to the backing map stay visible through it.
        return Collections.unmodifiableMap(snapshot);
    }

    /* (non-Javadoc)
     * @see com.syvirel.biz.pivot.context.IContextSnapshot#isRestrictedToLocalAccess()
     */
    @Override
    public boolean isRestrictedToLocalAccess() {
        return this.restrictedToLocal;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (restrictedToLocal ? 1231 : 1237);
        result = prime * result + ((snapshot == null) ? 0 : snapshot.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContextSnapshot other = (ContextSnapshot)obj;
        if (restrictedToLocal != other.restrictedToLocal)
            return false;
        if (snapshot == null) {
            if (other.snapshot != null)
                return false;
        } else if (!snapshot.equals(other.snapshot))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "[restricted=" + restrictedToLocal + "] " + snapshot.toString();
    }

    @Override
    public ContextSnapshot clone() {
        // Shallow copy: the values are shared, and the copy keeps the restriction of this snapshot.
        return new ContextSnapshot(new HashMap<>(this.snapshot), this.restrictedToLocal);
    }

    @Override
    public IContextSnapshot intersect(IContextSnapshot toIntersect) {
        // This snapshot is the overriding side. Its values replace or intersect those of
        // toIntersect.
        return ContextUtils.intersectContextValues(toIntersect, this);
    }

    @Override
    public boolean isEmpty() {
        // snapshot can be null when a constructor was given a null map.
        if(snapshot == null) {
            return true;
        } else {
            return snapshot.isEmpty();
        }
    }

}
