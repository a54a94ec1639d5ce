package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extend a Map of String with various methods for manipulating various
 * datatypes stored in the <i>String</i> map.
 * 
 *
 */
public class StringMapRepositoryAdapter implements Serializable {

  /** serialVersionUID. */
  private static final long serialVersionUID = 2951545592830791321L;

  /** logger. */
  protected static final transient Logger logger = MessagesCore.getLogger(StringMapRepositoryAdapter.class);

  /** Separator between the values of a flattened list. */
  public static final String LIST_SEPARATOR = ",";

  /** Separator between the levels of a key path. */
  public static final char SEPARATOR = '.';
  
  /** SEPARATOR as a String, suitably escaped. */
  public static final String SEPARATOR_SPLIT = new String("\\" + SEPARATOR);
  
  /** Length in characters of the SEPARATOR. */
  public static final int SEPARATOR_LENGTH = ("" + SEPARATOR).length();

  /** Namespace of the map. */
  protected final String root;

  /** Map from <i>String</i> to <i>String</i>. */
  protected final Map<String, String> repository;

  /**
   * Create a adapter of a given repository.
   * 
   * @param root
   *            the root key
   * @param repository
   *            the map to adapt
   */
  public StringMapRepositoryAdapter(String root, Map<String, String> repository) {
    // The map is kept as given, so every write through the adapter changes the caller's map.
    this.root = root;
    this.repository = repository;
  }

  /**
   * Check if this map contents the root key.
   * 
   * @return
   *     <ul>
   *       <li><code>true</code> if this repository has root key,</li>
   *       <li><code>false</code> otherwise.</li>
   *     </ul>
   */
  public boolean needToDecode() {
    // A null root puts the whole map in scope.
    if (root == null) {
      return !repository.isEmpty();
    }
    for (String k : repository.keySet()) {
      // Only keys under "root." count. A bare root key or "rootX.a" does not.
      if (k.startsWith(root + SEPARATOR)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if <code>keyPath</code> is well formed and has the expected number of levels. Split using the <code>keyPath</code> root key. The
   * size of the resulting array is the number of levels.
   * 
   * @param keyPath
   *            The <code>keyPath</code> to be checked.
   * @param expectedLength
   *            The expected number of levels in <code>keyPath</code>.
   * @return If the <code>keyPath</code> is well formatted and has the expected number of levels.
   */
  public static boolean isKeyPathValid(String keyPath, int expectedLength) {
    // A value below 1 disables the check. split drops trailing empty strings, so "a.b." counts 2
    // levels and "a..b" counts 3.
    return expectedLength < 1 || keyPath.split(SEPARATOR_SPLIT).length == expectedLength;
  }

  /**
   * Get the roots of the repository tree.
   * 
   * @param repository
   *            The repository to browse
   * @return all keys of depth 0
   */
  public static Set<String> getRoots(Map<String, String> repository) {
    Set<String> keys = new HashSet<String>();

    for (String key : repository.keySet()) {
      // A key without a separator is its own root. For example, {"a.b", "c"} gives {"a", "c"}.
      int si = key.indexOf(SEPARATOR);
      if (si == -1) {
        keys.add(key);
      } else {
        keys.add(key.substring(0, si));
      }
    }
    return keys;
  }

  /**
   * Remove all entries of the context.
   */
  public void clear() {
    if (root == null) {
      repository.clear();
    } else {
      Iterator<Map.Entry<String, String>> iterator = repository.entrySet().iterator();

      while (iterator.hasNext()) {
        String s = iterator.next().getKey();
        // The trailing separator keeps keys of other roots that share this root's leading
        // characters.
        if (s.startsWith(root + SEPARATOR)) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Put a <i>String</i> value into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store
   * @param expectedKeyLength
   *            with a < 1 value the key path will not be checked for incorrect format.
   */
  public void putInRepository(String suffix, String value, int expectedKeyLength) {
    // An invalid path logs a warning and drops the value without throwing.
    if (!isKeyPathValid(suffix, expectedKeyLength)) {
      logger.log(Level.WARNING, "Incorrect suffix for storage in repository (suffix = " + suffix + ", key = " + root + " ).");
      return;
    }

    if (root != null) {
      repository.put(root + SEPARATOR + suffix, value);
    } else {
      repository.put(suffix, value);
    }
  }

  /**
   * Put a <i>String</i> value into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store
   */
  public void putInRepository(String suffix, String value) {
    // This requires a single-level suffix, so "x.y" is rejected and not stored.
    putInRepository(suffix, value, 1);
  }

  /**
   * Put a <i>boolean</i> value into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store
   */
  public void putInRepository(String suffix, boolean value) {
    putInRepository(suffix, Boolean.toString(value));
  }

  /**
   * Put a <i>int</i> value into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store
   */
  public void putInRepository(String suffix, int value) {
    putInRepository(suffix, Integer.toString(value));
  }

  /**
   * Put a <i>long</i> value into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store
   */
  public void putInRepository(String suffix, long value) {
    putInRepository(suffix, Long.toString(value));
  }

  /**
   * Put a map of key value(String/String) into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store (String key, String value)
   */
  public void putInRepository(String suffix, Map<String, String> value) {
    putInRepository(suffix, value, 0);
  }

  /**
   * Put a map of key value(String/String) into the adapted map with specified a path.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @param value
   *            the value to store (String key, String value)
   * @param keyLengthOffset
   *            Offset added to the expected key path length; with a value < 1 the key paths are not checked.
   */
  protected void putInRepository(String suffix, Map<String, String> value, int keyLengthOffset) {
    for (Map.Entry<String, String> v : value.entrySet()) {
      // When the offset is positive, suffix.key must have 2 + offset levels. For example, offset 1
      // expects "a.b.c". An offset of 0 or less passes through and disables the check.
      putInRepository(suffix + SEPARATOR + v.getKey(), v.getValue(), (keyLengthOffset > 0) ? 2 + keyLengthOffset : keyLengthOffset);
    }
  }

  /**
   * Put a hierarchical map (map of map of String) into the adapted map. The outer map key is appended to <code>suffix</code> to from the second level path.
   * 
   * @param suffix
   *            The path under the <code>root</code> key. Second level paths will be derived from the outer map entries.
   * @param value
   *            The ' 2D' map to store (outer key, inner map). The inner key, inner value are derived from the outer map values.
   */
  public void putInRepository2(String suffix, Map<String, Map<String, String>> value) {
    for (Map.Entry<String, Map<String, String>> v : value.entrySet()) {
      // Keys become "suffix.outer.inner" and are not checked.
      putInRepository(suffix + SEPARATOR + v.getKey(), v.getValue(), 0);
    }
  }

  /**
   * Get a <i>String</i> value from the adapted map.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return the stored value, <code>null</code> if not present
   */
  public String getString(String suffix) {
    if (root != null) {
      return repository.get(root + SEPARATOR + suffix);
    } else {
      return repository.get(suffix);
    }
  }

  /**
   * Get a <i>boolean</i> value from the adapted map.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return the stored value, <code>null</code> if not present
   */
  public Boolean getBoolean(String suffix) {
    String s = getString(suffix);

    if (s == null) {
      return null;
    }

    // Any value other than a case-insensitive "true" reads as false, not null.
    return Boolean.parseBoolean(s);
  }

  /**
   * Get a <i>int</i> value from the adapted map.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return the stored value, <code>null</code> if not present or invalid
   */
  public Integer getInteger(String suffix) {
    String s = getString(suffix);

    if (s == null) {
      return null;
    }

    try {
      return Integer.valueOf(s);
    } catch (NumberFormatException nfe) {
      // A malformed number reads as null, just like a missing key.
      return null;
    }
  }

  /**
   * Get a <i>long</i> value from the adapted map.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return the stored value, <code>null</code> if not present or invalid
   */
  public Long getLong(String suffix) {
    String s = getString(suffix);

    if (s == null) {
      return null;
    }

    try {
      return Long.valueOf(s);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * Get all the map that are not sub-objects. [key] -> [value]
   * 
   * @return The map of all elements
   */
  public Map<String, String> getAll() {
    if (root == null) {
      // With a null root the result is a live read-only view of the map. With a root it is a
      // detached copy.
      return Collections.unmodifiableMap(repository);
    }
    // For root "kpi" this is 4, so "kpi.a.b" becomes "a.b".
    int subLength = root.length() + SEPARATOR_LENGTH;

    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : repository.entrySet()) {
      if (e.getKey().startsWith(root + SEPARATOR)) {
        result.put(e.getKey().substring(subLength), e.getValue());
      }
    }

    return result;
  }

  /**
   * Get a map of arbitrary size from the adapted map. [key].[restofkey] -> [value]
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return The corresponding map if any.
   */
  public Map<String, String> getMap(String suffix) {
    // The trailing separator keeps suffix "a" from matching "ab.x". Result keys may still contain
    // dots.
    String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;
    final int prefixLen = prefix.length();

    Map<String, String> r = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> entry : repository.entrySet()) {
      String k = entry.getKey();
      if (k.startsWith(prefix)) {
        String rest = k.substring(prefixLen);
        r.put(rest, entry.getValue());
      }
    }

    return r;
  }

  /**
   * Remove a sub map from adapted map.
   * 
   * @param suffix
   *            the path under the <code>root</code> key
   * @return <code>true</code> if a non empty map has been removed.
   */
  public boolean removeMap(String suffix) {
    // This removes the whole subtree under the suffix, at any depth.
    String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;

    Iterator<String> it = repository.keySet().iterator();
    boolean modified = false;
    while (it.hasNext()) {
      if (it.next().startsWith(prefix)) {
        it.remove();
        modified = true;
      }
    }
    return modified;
  }

  /**
   * Remove the value at the given key.
   * 
   * @param key
   *            the key of the value
   * @return if the value was removed (<code>null</code> the map has not been updated
   */
  public boolean remove(String key) {
    final String fullKey = root == null ? key : root + SEPARATOR + key;

    // It returns false both for an absent key and for a key mapped to null.
    return repository.remove(fullKey) != null;
  }

  /**
   * Update the repository with a given set of values (null values result in a deletion .
   * 
   * @param updateProperties
   *            The values to erase / override in the context
   */
  public void update(Map<String, String> updateProperties) {
    for (Map.Entry<String, String> e : updateProperties.entrySet()) {
      // A null value deletes the key. Other values go through the single-level put, so keys
      // containing a separator are dropped with a warning.
      if (e.getValue() == null) {
        remove(e.getKey());
      } else {
        putInRepository(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Get a hierarchical map (map of map of String) from the adapted map. The outer map key is appended to <code>suffix</code> to from the second level path.
   * 
   * @param suffix
   *            The path under the <code>root</code> key. Second level paths will be derived from the outer map entries.
   * @return The corresponding map of map if any.
   */
  public Map<String, Map<String, String>> getMapMap(String suffix) {
    Map<String, Map<String, String>> r = new LinkedHashMap<String, Map<String, String>>();
    Map<String, String> firstLevel = getMap(suffix);
    for (Map.Entry<String, String> entry : firstLevel.entrySet()) {
      String fullKey = entry.getKey();
      int firstDotPos = fullKey.indexOf(SEPARATOR);
      // "a.b.c" under the suffix gives outer "a" and inner "b.c". Entries with no further dot are
      // skipped.
      if (firstDotPos != -1) {
        String outerMapKey = fullKey.substring(0, firstDotPos);
        String innerMapKey = fullKey.substring(firstDotPos + 1);

        Map<String, String> innerMap = r.get(outerMapKey);
        if (innerMap == null) {
          innerMap = new LinkedHashMap<String, String>();
          r.put(outerMapKey, innerMap);
        }

        innerMap.put(innerMapKey, entry.getValue());
      }
    }

    return r;
  }

  // LIST METHODS

  /**
   * Encode a string list into an string encoded separated list of values.
   * 
   * @param l
   *            the values
   * @return the string list
   */
  public String flattenList(List<String> l) {
    StringBuilder sb = new StringBuilder();

    boolean first = true;
    for (String s : l) {
      if (!first) {
        sb.append(LIST_SEPARATOR);
      }
      // Values are not escaped, so a value containing "," comes back as two values from
      // expandList. A null element is written as "null".
      sb.append(s);
      first = false;
    }

    return sb.toString();
  }

  /**
   * Decode a list encoded as an list separated list of values.
   * 
   * @param s
   *            the string list
   * @return the list of values
   */
  public List<String> expandList(String s) {
    // Limit -1 keeps trailing empty strings, so "a,," gives ["a", "", ""]. "" gives [""], not an
    // empty list. The returned list has a fixed size.
    return Arrays.asList(s.split(LIST_SEPARATOR, -1));
  }

}
