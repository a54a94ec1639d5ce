/*
 * Converts context values to and from a flat map of strings, using the context value translators
 * found in the registry. The constructor indexes each translator by its context interface and
 * collects its root key. The decode method first rejects a repository holding any root no
 * translator owns, then lets every translator read the map, keeping only non-null results. The
 * encode method writes each value through the translator of its interface, or copies the
 * ready-made mapping of a flat holder.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default context value adapter, use the registered {@link IContextValueTranslator}s
 *
 */
public class ContextValueAdapter implements IContextValueAdapter {

    /** The map of translators */
    protected final Map<Class<? extends IContextValue>, IContextValueTranslator<IContextValue>> translatorsMap = new LinkedHashMap<>();

    /**
     * Root keys of every registered translator, used by decode to reject unknown roots.
     */
    protected final Set<String> keys = new HashSet<>();

    public ContextValueAdapter() {
        Collection<IContextValueTranslator> translators = Registry.getPlugin(IContextValueTranslator.class).values();
        for(IContextValueTranslator<IContextValue> translator : translators) {
            // If two translators declare the same interface, the later one replaces the earlier in
            // the map, yet both root keys stay in the set.
            translatorsMap.put(translator.getContextInterface(), translator);
            keys.add(translator.key());
        }
    }

    @Override
    public List<IContextValue> decode(Map<String, String> repository) throws ContextValueTranslationException {
        // Runs before any translator so that one unknown root fails the whole decode with nothing
        // partly built.
        testAllRepositoryIsTranslatable(repository);

        List<IContextValue> values = new ArrayList<>(repository.size());

        // Translators run in insertion order of the linked map, which is the order the registry
        // returned them.
        for(IContextValueTranslator<IContextValue> translator : translatorsMap.values()) {
            IContextValue cv = translator.decode(repository);
            if (cv != null) {
                values.add(cv);
            }
        }
        return values;
    }


    protected void testAllRepositoryIsTranslatable(Map<String, String> repository) throws ContextValueTranslationException {
        Set<String> roots = StringMapRepositoryAdapter.getRoots(repository);
        for (String root : roots) {
            if (!keys.contains(root)) {
                StringBuilder availableRoots = new StringBuilder();
                boolean first = true;
                for (String key : keys) {
                    if (!first) {
                        availableRoots.append(", ");
                    }
                    first = false;
                    availableRoots.append(key);
                }
                // The message lists every known root key separated by commas, for example "a, b".
                throw new ContextValueTranslationException("no translator found for the given root: "
                        + root +", available values are: " + availableRoots.toString(), null, null, null);
            }
        }
    }

    public void encode(List<? extends IContextValue> contextValues, Map<String, String> repository) {
        if(contextValues != null) {
            for(IContextValue cv : contextValues) {
                if (cv instanceof FlatContextValuesHolder) {
                    // The value already provides a flat description
                    Map<String, String> map = ((FlatContextValuesHolder) cv).getMapping();
                    repository.putAll(map);
                } else {
                    // A value whose interface has no translator writes nothing to the repository.
                    IContextValueTranslator<IContextValue> translator = translatorsMap.get(cv.getContextInterface());
                    if (translator != null) {
                        translator.encode(cv, repository);
                    }
                }
            }
        }
    }

    public Set<Class<? extends IContextValue>> getSupportedInterfaces() {
        return translatorsMap.keySet();
    }

    public Set<String> getSupportedKeys() {
        return keys;
    }
}
