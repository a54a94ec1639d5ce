package com.syvirel.biz.pivot.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.impl.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class containing method used to serialise and unserialise object using a JSON compliant way.
 * <p>
 * It can be seen as complementary of library like ObjectMapper.
 * </p>
 */
public class JSONSerialisationUtil {

    /**
     * convert a collection of location to a list of string.
     * <p>
     * using this method allow to avoid the quote duplication induced by the json serialization
     * 
     * @param locations
     * @return a list of string
     */
    public static List<String> locationsToString(Collection<ILocation> locations) {
        List<String> jsonLocations = new ArrayList<String>();
        for (ILocation location : locations) {
            // Each location becomes its toString form; stringToLocations must be able to parse
            // that form back.
            jsonLocations.add(location.toString());
        }
        return jsonLocations;
    }

    /**
     * Convert a list of string to a list of {@link ILocation}.
     * 
     * @param locationAsString
     * @return list of {@link ILocation}
     */
    public static List<ILocation> stringToLocations(Collection<String> locationAsString) {
        List<ILocation> locations = new ArrayList<ILocation>();
        for (String location : locationAsString) {
            // Inverse of locationsToString: each string is parsed by the Location constructor.
            locations.add(new Location(location));
        }
        return locations;
    }
    

    /**
     * Convert the properties to a map associating the keys to their corresponding value.
     * @param properties
     * @param mapping
     */
    public static void propertiesToMapping(Properties properties, Map<String, String> mapping) {
        // Only entries held directly are copied, not defaults of the Properties; keys and values
        // are turned into strings.
        for (Map.Entry<Object, Object> prop : properties.entrySet()) {
            // Existing entries in the mapping with the same key are overwritten.
            mapping.put(prop.getKey().toString(), prop.getValue().toString());
        }
    }

    /**
     * Convert a map associating keys to matching values to properties.
     * 
     * @param mapping
     * @return properties
     */
    public static Properties mappingToProperties(Map<String, String> mapping) {
        Properties properties = new Properties();
        for (Map.Entry<String, String> prop : mapping.entrySet()) {
            // Properties, being a Hashtable, rejects null keys or values with
            // NullPointerException.
            properties.setProperty(prop.getKey(), prop.getValue());
        }
        return properties;
    }
}
