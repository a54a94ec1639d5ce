package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.AliasFormatter;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract factory used to build {@link CubeFormatter cube formatters}.
 * <p>
 * Unless given explicitly, the locale is parsed from the plugin key.
 * <p>
 */
public abstract class ACubeFormatterFactory extends PluginValue implements ICubeFormatterFactory {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * name of the plugin
     */
    protected final String pluginKey;
    
    /**
     * Locale of the formatter
     */
    protected final Locale locale;
    
    /**
     * Constructor
     * @param pluginKey plugin key
     */
    public ACubeFormatterFactory(String pluginKey) {
    	// The locale is derived from the plugin key itself, so the key must be in a form
    	// MdxContextUtil.parseLocale accepts.
    	this(pluginKey, MdxContextUtil.parseLocale(pluginKey));
    }

    /**
     * Constructor
     * @param pluginKey plugin key
     * @param locale to use
     */
    public ACubeFormatterFactory(String pluginKey, Locale locale) {
    	this.pluginKey = pluginKey;
    	this.locale = locale;
    }

    @Override
    public ICubeFormatter create(String cubeName, IMdxContext mdxContext) {
    	
    	// This map is reused by the subclass, so the code below copies it rather than changing it.
    	Map<String,Map<String,String>> cache = getDictionaries();
    	
    	// Introduce measures dictionary from the mdx context if it contains aliases
    	Map<String,Map<String,String>> dictionaries = cache;
    	// Without measure aliases the dictionaries are used as they are, with no copy.
    	if(!mdxContext.getMeasureAliases().isEmpty()) {
    		
    		// Cache dictionary is counted in getDictionaries(), so we do not use getDictionary() to compose its update 
    		Map<String,String> captionInContentService = get(cache, ACubeFormatter.Type.MEASURES.getType(), get(cache, ACubeFormatter.Type.GENERAL.getType(), Collections.<String,String>emptyMap()));
    		// The base measure captions are the MEASURES dictionary, or GENERAL when MEASURES is
    		// absent, or an empty map. MDX aliases are then merged into them.
    		Map<String,String> captions = mergeCaptionsMap(captionInContentService, mdxContext.getMeasureAliases());
    		
    		dictionaries = new HashMap<>(cache); // Do not modify the cache, so do not just "dictionaries.put()" in its map 
    		dictionaries.put(ACubeFormatter.Type.MEASURES.getType(), captions);
    		
    	}
    	
    	// Create formatters
    	Map<String,IFormatter> formatters = createFormatters(getDictionary(ACubeFormatter.Type.FORMATTERS.getType()), mdxContext.getFormatters(), dictionaries, locale);
    	
       	// These dictionaries include the MDX aliases under MEASURES, so both the captions and any
       	// AliasFormatter built in createFormatters see them.
       	return new CubeFormatter(locale, cubeName, dictionaries, formatters);
    }
    
    /**
     * Access the caption for the provided <code>key</code> in the provided <code>map</code>, returning the provided <code>caption</code> if the <code>key</code> is not found,
     * i.e. <code>map.get(key)==null</code> to make easier the fall back on a default dictionary.
     * <p>
     * Note: it does not check if the provided <code>map</code> is null or empty or the <code>key</code> is <code>null</code>.
     * 
     * @param map the map to browse to look for captions
     * @param key the identifier of the caption
     * @param caption a default value used instead of the map value is it is missing
     * @return the caption found in the map or the caption provided by default.
     */
    public static <K, V> V get(Map<K, ? extends V> map, K key, V caption) {
    	// A key mapped to null is treated the same as a missing key and yields the default.
    	V ret = map.get(key);
    	return null != ret ? ret : caption;
    }
    
    /**
     * When one side is empty, the other map itself is returned, not a copy. Otherwise content
     * service captions are put last and win on duplicate keys, e.g. alias m1=A and caption m1=B
     * give m1=B.
     */
    protected Map<String,String> mergeCaptionsMap(Map<String,String> captionInContentService, Map<String,String> aliasInMdxContext) {
    	Map<String,String> ret;
    	if(aliasInMdxContext.isEmpty()) {
    	    ret = captionInContentService;
    	}else if(captionInContentService.isEmpty()) {
    		ret = aliasInMdxContext;
    	}else {
    		ret = new HashMap<>(captionInContentService.size()+aliasInMdxContext.size()); // Not too much, not too few (none equals maximum)
    		ret.putAll(aliasInMdxContext);
    		ret.putAll(captionInContentService);
    	}
    	
    	return ret;
    }
    
    /**
     * Creates all the formatters using content service formatters and formatters in MDX context.
     * <p>
     * Formatter alias and caption are resolved using cube captions.
     * 
     * @param csFormatters Formatters defined in content service IMdxPlugin
     * @param mdxCtxFormatters Formatters defined in MDX Context
     * @param captions
     * @param locale
     * @return Map of formatters
     */
    protected Map<String,IFormatter> createFormatters(Map<String,String> csFormatters, Map<String,String> mdxCtxFormatters, Map<String,Map<String,String>> captions, Locale locale) {
    	Map<String,IFormatter> formatters = new HashMap<>(csFormatters.size() + mdxCtxFormatters.size());
    	
    	// First take descriptions defined in MDX context
    	for(Map.Entry<String,String> entry : mdxCtxFormatters.entrySet()) {
    		
    		String key = entry.getKey();
    		
    		String desc;
    		// For a key defined in both places, mergeFormatter decides the description; by default
    		// the content service one is kept.
    		if(csFormatters.containsKey(key)) {
    			desc = mergeFormatter(key, csFormatters.get(key), entry.getValue());
    		}else {
    			desc = entry.getValue();
    		}
    		
			formatters.put(key, createFormatter(captions, locale, desc));
    	}
    	
    	// Take remaining non overriding formatters of the content service
    	for(Map.Entry<String,String> entry : csFormatters.entrySet()) {
    		// Add formatters that are not attached to a measure already defined in the MdxContext
    		if(!mdxCtxFormatters.containsKey(entry.getKey())) {
    			// Skipping keys already handled keeps the MDX context pass from being overwritten.
    			formatters.put(entry.getKey(), createFormatter(captions, locale, entry.getValue()));
    		}
    	}
    	
    	return formatters;
    }

    /**
     * Creates a formatter for the provided <code>desc</code> and <code>locale</code> with the captions provided by <code>captions</code>.
     * <p>
     * The captions can be used to replace the aliases embedded in the formatters.
     * 
     * @param captions all available captions (to resolve aliases in formatters). It should never be <code>null</code>.
     * @param locale The locale to use for the current formatter.
     * @param desc The definition (type, parameters, aliases)  to use.
     * @return the new fresh formatter.
     */
    protected IFormatter createFormatter(Map<String,Map<String,String>> captions, Locale locale, String desc) {
    	IFormatter ret;
    	
    	// A description equal to a dictionary type, e.g. "_MEASURES_", yields an AliasFormatter
    	// over that dictionary. Anything else is parsed as a formatter definition.
    	if(captions.containsKey(desc)) {
    		ret = new AliasFormatter(captions.get(desc));
    	}else {
    		ret = MdxContextUtil.createFormatter(desc, locale);
    	}
    	
    	return ret;
    }
    
    /**
     * Merge formatter descriptions
     * @param key Key of the formatter
     * @param formatterInContentService Formatter definition in content service
     * @param formatterInMdxContext Formatter definition in MDX context
     * @return Merged formatter description, by default the content service definition
     */
    protected String mergeFormatter(String key, String formatterInContentService, String formatterInMdxContext) {
    	String ret;
    	
    	// The MDX context definition is ignored here; subclasses override this to let it take
    	// precedence.
    	ret = formatterInContentService;
    	
    	return ret;
    }
    
    /**
     * Retrieve the dictionary of the given <code>type</code> from the dictionaries.
     * 
     * @param type the type of dictionary to retrieve.
     * @return the dictionary for the provided <code>type</code> if it exists or an empty map otherwise.
     */
    protected Map<String,String> getDictionary(String type) {
        Map<String,String> m = getDictionaries().get(type);
        
        // A missing dictionary type yields an immutable empty map, so callers never get null.
        return null == m ? Collections.<String,String>emptyMap() : m;
    }
    
    @Override
	public String description() {
		return pluginKey;
	}

	@Override
	public Object key() {
		return pluginKey;
	}

    
    /**
     * Access the dictionaries.
     * We return a map whose keys represent the dictionary type (measure, dimension, ...) and values the dictionaries themselves.
     * <p>
     * Dictionaries maps caption identifiers designed by their key to display ready captions designed by their value.
     * <p>
     * The returned map should never be <code>null</code> but can be empty.
     * <p>
     * This method is used when creating the formatters and define which dictionaries are used.
     * 
     * @return the map of dictionaries used for the formatters creation.
     * 
     * @see #create(String, IMdxContext)
     */
    protected abstract Map<String, Map<String, String>> getDictionaries();
}
