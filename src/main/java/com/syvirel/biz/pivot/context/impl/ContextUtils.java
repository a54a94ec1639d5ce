package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static context helper method
 * 
 * 
 */
public final class ContextUtils {

    private ContextUtils() {
    }
    
    /**
     * Creates a snapshot of the given context where all the values are cloned.
     * 
     * @param context
     *            The context to create the snapshot from, this method snapshots
     *            all the context of the user thread
     */
    public static IContextSnapshot snapshotFullContext(IContext context) {
        // Values are cloned so that changing them through the snapshot does not reach the
        // context's values.
        return ContextUtils.cloneSnapshot(context.getAll());
    }

    /**
     * Creates a snapshot of the user values of the given context where all the values are cloned.
     * 
     * @param context
     *            The context to create the snapshot from, this method snapshots
     *            only the user context of the context calling the method. If you
     *            would rather take the full context, see
     *            {@link #snapshotFullContext(IContext)}
     */
    public static IContextSnapshot snapshotUserContext(IContext context) {
        return ContextUtils.cloneSnapshot(context.getAllUser());
    }
    
    /**
     * @param snapshot {@link IContextSnapshot} to clone
     * @return a cloned version of the <code>snapshot</code> where all the inner {@link IContextValue}s
     * have also been cloned.
     */
    protected static IContextSnapshot cloneSnapshot(IContextSnapshot snapshot) {
        // A null snapshot gives null rather than an empty snapshot.
        if (snapshot == null)
            return null;
        Map<Class<? extends IContextValue>, IContextValue> valuesToClone = snapshot.getContextValues();

        Map<Class<? extends IContextValue>, IContextValue> clonedValues = new HashMap<>(valuesToClone.size());
        for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : valuesToClone.entrySet()) {
            IContextValue value = entry.getValue();
            // Null values are kept under their key, so containsKey on the result still sees the
            // type, as get relies on when restricted.
            if (value != null) {
                clonedValues.put(entry.getKey(), value.clone());
            } else {
                clonedValues.put(entry.getKey(), null);
            }
        }

        // The restriction flag is carried over, unlike ContextSnapshot.clone.
        return new ContextSnapshot(clonedValues, snapshot.isRestrictedToLocalAccess());
    }

    /**
     * Make sure the given {@link IContext} has the desired value
     * 
     * @param contextToSet the context to set the values to
     * @param snapshot the values to set
     * @return the previous user snapshot of the context
     */
    public static IContextSnapshot ensureContext(IContext contextToSet, IContextSnapshot snapshot) {
        // Taken before clear so the caller can hand it to restoreContext afterwards.
        IContextSnapshot oldContext = contextToSet.getAllUser();
        // Clearing first ensures that no value absent from the snapshot survives from the previous
        // context.
        contextToSet.clear();
        contextToSet.setAll(snapshot);
        return oldContext;
    }

    /**
     * Restore the previous {@link IContext}
     * 
     * @param contextToRestore the context to restore values to
     * @param previousSnapshot the snapshot which has been created previously via a call to {@link ContextUtils#ensureContext(IContext, IContextSnapshot)}
     */
    public static void restoreContext(IContext contextToRestore, IContextSnapshot previousSnapshot) {
        // Clear first so values set since ensureContext do not survive the restore.
        contextToRestore.clear();
        contextToRestore.setAll(previousSnapshot);
    }
    
    /**
     * Intersect two {@link IContextSnapshot}
     * 
     * @param overridden {@link IContextSnapshot} to override/intersect
     * @param overriding {@link IContextSnapshot} overriding/intersecting the previous
     * @return a new {@link IContextSnapshot} which contains the intersection of <code>overridden</code> and <code>overriding</code>
     */
    public static IContextSnapshot intersectContextValues(IContextSnapshot overridden, IContextSnapshot overriding) {

        Map<Class<? extends IContextValue>, IContextValue> overriddenMap = overridden.getContextValues();
        Map<Class<? extends IContextValue>, IContextValue> overridingMap = overriding.getContextValues();
        // When either map is null the other snapshot itself is returned, not a copy, with its own
        // restriction flag.
        if(overriddenMap == null) {
            return overriding;
        } else if (overridingMap == null) {
            return overridden;
        } else {
            // Always a new snapshot, and always unrestricted.
            return new ContextSnapshot(mergeIntersectable(overriddenMap, overridingMap));
        }
    }


    /**
     * Adds a given value to the map, taking into account existing values.
     *
     * Rules:
     * 1. New value must be put into the map if the value is not a {@link IIntersectable},
     * or if the value is a {@link IIntersectable}<br>
     * and there is no existing value (i.e. very first time this element is added).
     *
     * 2. If the new value is a {@link IIntersectable} (and if a value was already existing) then it must be
     * intersected with the existing value
     *
     * 3. If the new value is null and there is an existing value, then the old value must be put, without
     * trying to intersect.
     */
    public static final <K, V> void addToContext(K contextType, V value, Map<K, V> contextMap, Map<K, V> existingValues) {
        // Null new value: keep the existing value if there is one, otherwise store null, so the
        // key is still present in contextMap.
        if (value == null) {
            V existingValue = existingValues.get(contextType);
            if (existingValue != null) {
                contextMap.put(contextType, existingValue);
            } else {
                contextMap.put(contextType, value);
            }
        } else if (value instanceof IIntersectable) {
            V existingValue = existingValues.get(contextType);
            if (existingValue != null)
                contextMap.put(contextType, (V)((IIntersectable)value).intersect(existingValue));
            else
                contextMap.put(contextType, value);
        } else { // new value is not null and has no method to intersect (i.e. does not implement IIntersectable)
            contextMap.put(contextType, value);
        }
    }

    /**
     * Merge two {@link Map}s where we have an overridden and an overriding maps,
     * each entry of the overriding map being merged by a call to {@link ContextUtils#addToContext(Object, Object, Map, Map)} 
     * 
     * @param overridden {@link Map} to merge/override
     * @param overriding {@link Map} merged/overriding the previous
     * @return the intersection of both maps where the {@link IIntersectable} values
     * have also been intersected.
     */
    public static final <K, V> Map<K, V> mergeIntersectable(Map<K, V> overridden, Map<K, V> overriding) {
        // Only checked with assertions enabled. Without them a null overridden fails at the
        // HashMap copy below.
        assert (overridden != null && overriding != null);
        // Copy of overridden, so neither input is modified. result is both target and source of
        // existing values. For example, overridden {A:a1, B:b1} merged with overriding {A:null,
        // B:b2 not intersectable, C:c1} gives {A:a1, B:b2, C:c1}.
        Map<K, V> result = new HashMap<>(overridden);
        for (Map.Entry<K, V> entry : overriding.entrySet()) {
            K key = entry.getKey();
            V toPut = entry.getValue();
            addToContext(key, toPut, result, result);
        }
        return result;
    }

    /**
     * Do an intersection of <code>overridden</code> {@link Map} with <code>overriding</code> one.
     * 
     * @param overridden {@link Map} to intersect
     * @param overriding {@link Map} intersecting the previous
     * @return the intersected {@link Map}
     */
    public static <K, V> Map<K, V> intersectMap(Map<K, V> overridden, Map<K, V> overriding) {
        return intersectMap(overridden, overriding, true);
    }

    /**
     * Do an intersection of <code>overridden</code> {@link Map} with <code>overriding</code> one.
     * 
     * @param overridden {@link Map} to intersect
     * @param overriding {@link Map} intersecting the previous
     * @param allowOverride <code>true</code> if an override in the map is allowed else the values
     * found for the same key in both maps must be equal
     * @return the intersected {@link Map}
     * @throws QuartetRuntimeException if a contradiction for the same key is found in the different maps
     */
    public static <K, V> Map<K, V> intersectMap(Map<K, V> overridden, Map<K, V> overriding, boolean allowOverride) throws QuartetRuntimeException {
        assert (overridden != null);
        assert (overriding != null);
        Map<K, V> result = new HashMap<K, V>();
        result.putAll(overridden);
        // overriding is put last, so on a shared key its value wins.
        result.putAll(overriding);
        if (!allowOverride) {
            // Only keys present in both maps are compared.
            Set<K> intersections = new HashSet<K>(overridden.keySet());
            intersections.retainAll(overriding.keySet());
            for (K key : intersections) {
                V overriddenValue = overridden.get(key);
                V overridingValue = overriding.get(key);
                if (!overriddenValue.equals(overridingValue)) {
                    throw new QuartetRuntimeException(
                            "values are not the same :" + overriddenValue + " remote " + overridingValue + " local");
                }
            }
        }
        return result;
    }

    /**
     * Build the {@link IContextSnapshot} from the user context and the call context. We are trying to respect locality of the
     * context remoting, i.e. if the given value must be restricted to local access, it must not be remoted.
     * 
     * @param userContext to take the base parameters from
     * @param remoteContextValues to remote
     * @return the snapshot created from the given parameter
     */
    public static IContextSnapshot buildSnapshotFromUserContext(
        IActivePivotContext userContext,
        List<Class<? extends IContextValue>> remoteContextValues) {
        IContextSnapshot userContextSnapshot = userContext.getAllUser();
        // A restricted context, or an empty request list, returns the user snapshot unchanged.
        if (userContext.isRestrictedToLocalAccess() || remoteContextValues.isEmpty()) {
            return userContextSnapshot;
        } else {
            Map<Class<? extends IContextValue>, IContextValue> additionalEntries = new HashMap<>();
            for (Class<? extends IContextValue> contextValue : remoteContextValues) {
                // Only requested types with no user value are looked up in the full context.
                IContextValue userContextValue = userContextSnapshot.get(contextValue);
                if (userContextValue == null) {
                    IContextValue value = userContext.get(contextValue);
                    if (value != null) {
                        additionalEntries.put(contextValue, value);
                    }
                }
            }
            if (additionalEntries.isEmpty()) {
                // no additional value, we can send the user context.
                return userContextSnapshot;
            } else {
                // We have some additional values. We must create a new snapshot to remote them.
                additionalEntries.putAll(userContextSnapshot.getContextValues());
                // The new snapshot is unrestricted.
                return new ContextSnapshot(additionalEntries);
            }
        }
    }

    /**
     * Find an {@link IContextValue} by its interface in a {@link List}
     * 
     * @param values {@link List} to search into
     * @param contextType {@link IContextValue} interface to look for
     * @return the matching value, or <i>null</i> if no value was found
     * @param <T> Type of the {@link IContextValue}
     */
    public static <T extends IContextValue> T getContextValue(List<? extends IContextValue> values, Class<T> contextType) {
        if (null == values) {
            return null;
        }
        for (IContextValue context : values) {
            // The first element with the interface is returned; later ones with the same interface
            // are ignored.
            if (context.getContextInterface().equals(contextType)) {
                return (T) context;
            }
        }
        return null;
    }

    /**
     * Returns the index of the specific context type in the list of {@link IContextValue}
     * 
     * @param values {@link List} to search into
     * @param contextType {@link IContextValue} interface to look for
     * @return the index, -1 when not found
     */
    public static int getContextValueIndex(List<? extends IContextValue> values, Class<? extends IContextValue> contextType) {
        int index = 0;
        // Unlike getContextValue, values must not be null. Returns -1 when nothing matches,
        // including for an empty list.
        for (IContextValue context : values) {
            if (context.getContextInterface().equals(contextType)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Make an array of string representation of the context
     * 
     * @param contextMap {@link Map} to represent as {@link String}
     * @return {@link String} array representation of the <code>contextMap</code>
     */
    public static String[] contextValuesToStrings(Map<Class<? extends IContextValue>, IContextValue> contextMap) {
        if (contextMap == null)
            return new String[0];
        // Array order follows the map's iteration order.
        String[] stringifiedValues = new String[contextMap.size()];
        int i = 0;
        for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : contextMap.entrySet()) {
            Class<? extends IContextValue> intf = entry.getKey();
            IContextValue context = entry.getValue();
            stringifiedValues[i++] = intf.getSimpleName() + ": " + ((context == null) ? "null" : context.toString());
        }
        return stringifiedValues;
    }


}
