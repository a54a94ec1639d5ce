/*
 * Turns a get-aggregates query into a flat map keyed by string and back again, so the query of a
 * GetAggregatesStream can be held in a JSON-friendly form and rebuilt. encodeQuery writes only the
 * parts that are non-null: pivot id, measure selections, locations as strings, and additional
 * measures as nested maps. It then adds the inherited context encoding. decodeQuery removes those
 * same keys from the map, so only what is left reaches the inherited context decoding. Each
 * additional measure must be a post-processor description and is converted by the protected
 * encode/decode helper pair.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.monitoring.IStreamTranslator;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.streaming.impl.GetAggregatesStream;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.query.IQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

@QuartetPluginValue(intf = IStreamTranslator.class)
public class GetAggregatesStreamTranslator extends AStreamTranslator<GetAggregatesStream> {
    private static final long serialVersionUID = 4645994663528947329L;

    /**
     * This key matches the "GET_AGGREGATES" stream type that GetAggregatesStreamsGrouper filters
     * on.
     */
    protected static final String KEY = "GET_AGGREGATES";

    /**
     * Keys of the nested map built for each additional measure by encodePostProcessorDescription.
     */
    protected static final String POST_PROCESSOR_PROPERTIES = "PostProcessorProperties";
    protected static final String POST_PROCESSOR_PLUGIN_KEY = "PostProcessorPluginKey";
    protected static final String MEASURE_FORMATTER = "MeasureFormatter";
    protected static final String MEASURE_GROUP = "MeasureGroup";
    protected static final String MEASURE_VISIBLE = "MeasureVisible";
    protected static final String MEASURE_FOLDER = "MeasureFolder";
    protected static final String MEASURE_NAME = "MeasureName";

    /**
     * Top-level keys. decodeQuery removes each of them before the remaining entries go to
     * doDecodeQueryContext, so they must not clash with the keys that context encoding writes.
     */
    protected static final String ADDITIONAL_MEASURES = "AdditionalMeasures";
    protected static final String LOCATIONS = "Locations";
    protected static final String MEASURES_SELECTION = "MeasuresSelection";
    protected static final String PIVOT_ID = "PivotId";

    @Override
    public String description() {
        return GetAggregatesStreamTranslator.class.getName();
    }

    @Override
    public Object key() {
        return KEY;
    }

    @Override
    public Class<GetAggregatesStream> getStreamInterface() {
        return GetAggregatesStream.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Map<String, Object> encodeQuery(IQuery<?> inputQuery) {
        // The assert only runs with assertions enabled. Without them, a query of the wrong type
        // fails with ClassCastException on the cast below.
        assert inputQuery instanceof IGetAggregatesQuery : "The underlying query of a " + GetAggregatesStream.class.getSimpleName() + " must a of type " + IGetAggregatesQuery.class.getSimpleName();
        Map<String, Object> repository = new HashMap<String, Object>();
        IGetAggregatesQuery query = (IGetAggregatesQuery) inputQuery;

        String pivotId = query.getPivotId();
        if (pivotId != null) {
            repository.put(PIVOT_ID, pivotId);
        }

        Collection<String> measureSelections = query.getMeasureSelections();
        if (measureSelections != null) {
            repository.put(MEASURES_SELECTION, measureSelections);
        }

        Collection<ILocation> locations = query.getLocations();
        if (locations != null) {
            // Locations are stored as their toString forms. Decoding rebuilds them with new
            // Location(String), so a round trip depends on Location accepting its own toString
            // output.
            repository.put(LOCATIONS, JSONSerialisationUtil.locationsToString(locations));
        }

        Collection<IMeasureMemberDescription> additionalMeasures = query.getAdditionalMeasures();
        if (additionalMeasures != null) {
            List<Object> additionalMeasuresAsString = new ArrayList<Object>(additionalMeasures.size());
            for (IMeasureMemberDescription measure : additionalMeasures) {
                // When assertions are off, a measure that is not a post-processor description
                // fails here with ClassCastException.
                assert measure instanceof IPostProcessorDescription : "Only support PostProccessor as additional measures";
                additionalMeasuresAsString.add(encodePostProcessorDescription((IPostProcessorDescription) measure));

            }
            repository.put(ADDITIONAL_MEASURES, additionalMeasuresAsString);
        }

        // The query must also implement IContextualQuery, otherwise this cast throws.
        doEncodeQueryContext((IContextualQuery) query, repository);
        return repository;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IGetAggregatesQuery decodeQuery(Map<String, Object> repository) {
        GetAggregatesQuery query = new GetAggregatesQuery();

        // remove rather than get: this changes the caller's map, and what it leaves behind is
        // exactly what doDecodeQueryContext receives.
        String pivotId = (String) repository.remove(PIVOT_ID);
        if (pivotId != null) {
            query.setPivotId(pivotId);
        }

        // Expects the list of strings written by encodeQuery, not location objects.
        Collection<String> locations = (Collection<String>) repository.remove(LOCATIONS);
        if (locations != null) {
            query.setLocations(JSONSerialisationUtil.stringToLocations(locations));
        }

        Collection<String> measuresSelection = (Collection<String>) repository.remove(MEASURES_SELECTION);
        if (measuresSelection != null) {
            query.setMeasureSelections(measuresSelection);
        }

        Collection<Object> encodedAdditionalMeasures = (Collection<Object>) repository.remove(ADDITIONAL_MEASURES);
        if (encodedAdditionalMeasures != null) {
            List<IMeasureMemberDescription> additionalMeasures = new ArrayList<IMeasureMemberDescription>();
            for (Object encodedAdditionalMeasure : encodedAdditionalMeasures) {
                // Each element must be the nested map made by encodePostProcessorDescription. Its
                // keys are also removed as it is decoded.
                additionalMeasures.add(decodePostProcessorDescription((Map<String, Object>) encodedAdditionalMeasure));
            }
            query.setAdditionalMeasures(additionalMeasures);
        }

        // Context values are only set on the query when the context decoding returns a non-null
        // list.
        List<IContextValue> contextValues = doDecodeQueryContext(repository);
        if (contextValues != null) {
            query.setContextValues(contextValues);
        }
        return query;
    }

    /**
     * Null description fields are left out of the map and so stay unset after decoding. Visibility
     * is always written, as "true" or "false".
     */
    protected Map<String, Object> encodePostProcessorDescription(IPostProcessorDescription postprocessorDesc) {
        Map<String, Object> repository = new HashMap<String, Object>();

        String name = postprocessorDesc.getName();
        if (name != null) {
            repository.put(MEASURE_NAME, name);
        }

        String folder = postprocessorDesc.getFolder();
        if (folder != null) {
            repository.put(MEASURE_FOLDER, folder);
        }

        String group = postprocessorDesc.getGroup();
        if (group != null) {
            repository.put(MEASURE_GROUP, group);
        }

        String formatter = postprocessorDesc.getFormatter();
        if (formatter != null) {
            repository.put(MEASURE_FORMATTER, formatter);
        }

        String pluginKey = postprocessorDesc.getPluginKey();
        if (pluginKey != null) {
            repository.put(POST_PROCESSOR_PLUGIN_KEY, pluginKey);
        }

        Properties customProps = postprocessorDesc.getProperties();
        if (customProps != null) {
            Map<String, String> customPropsMap = new HashMap<String, String>();
            // Both keys and values are copied with toString, so a non-string property value comes
            // back as its string form after mappingToProperties.
            JSONSerialisationUtil.propertiesToMapping(customProps, customPropsMap);
            repository.put(POST_PROCESSOR_PROPERTIES, customPropsMap);
        }

        // Stored as a string rather than a Boolean, in step with the Boolean.valueOf(String) read
        // in decodePostProcessorDescription.
        repository.put(MEASURE_VISIBLE, Boolean.toString(postprocessorDesc.isVisible()));

        return repository;
    }

    @SuppressWarnings("unchecked")
    protected IPostProcessorDescription decodePostProcessorDescription(Map<String, Object> repository) {
        PostProcessorDescription postProcessorDescription = new PostProcessorDescription();

        String name = (String) repository.remove(MEASURE_NAME);
        if (name != null) {
            postProcessorDescription.setName(name);
        }

        String folder = (String) repository.remove(MEASURE_FOLDER);
        if (folder != null) {
            postProcessorDescription.setFolder(folder);
        }

        // Keys are read in a different order than they are written, which has no effect because
        // each one is looked up by name.
        String formatter = (String) repository.remove(MEASURE_FORMATTER);
        if (formatter != null) {
            postProcessorDescription.setFormatter(formatter);
        }

        String group = (String) repository.remove(MEASURE_GROUP);
        if (group != null) {
            postProcessorDescription.setGroup(group);
        }

        String pluginKey = (String) repository.remove(POST_PROCESSOR_PLUGIN_KEY);
        if (pluginKey != null) {
            postProcessorDescription.setPluginKey(pluginKey);
        }

        Map<String, String> customPropsMap = (Map<String, String>) repository.remove(POST_PROCESSOR_PROPERTIES);
        if (customPropsMap != null) {
            postProcessorDescription.setProperties(JSONSerialisationUtil.mappingToProperties(customPropsMap));
        }

        // Boolean.valueOf gives false for null and for any text other than "true" in any letter
        // case. A missing visibility entry therefore decodes as not visible.
        postProcessorDescription.setVisible(Boolean.valueOf((String) repository.remove(MEASURE_VISIBLE)));

        return postProcessorDescription;
    }

}
