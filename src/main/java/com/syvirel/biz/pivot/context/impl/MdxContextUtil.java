package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.biz.pivot.cube.formatter.impl.IdentityCubeFormatter;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;
import com.syvirel.fwk.format.impl.ALocalizable;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods on MDX context.
 * 
 *
 */
public class MdxContextUtil {

	private static Logger logger = MessagesCore.getLogger(MdxContextUtil.class);
	
	/**
	 * Parse a Locale definition. It should be composed of a language code (two
	 * characters) followed by a hyphen and a region code (two characters).
	 * 
	 * @param expression
	 *            a string like <i>en-US</i>, <i>fr-FR</i>, <i>fr-CA</i>, etc
	 * @return the {@link Locale} object
	 */
	public static Locale parseLocale(String expression) {
		// Hyphenated tags such as fr-CA are expected. Ill-formed subtags are dropped instead of
		// raising an error, so a bad expression still yields a Locale. A null expression throws.
		return Locale.forLanguageTag(expression);
	}

	/**
	 * Creates a {@link ICubeFormatter} based on the specified MDX context.
	 *
	 * @param cubeName The name of the cube the formatter will be used for
	 * @param ctx The MDX context holding the configurations
	 * @return The instance created from the MDX context
	 */
	public static ICubeFormatter createCubeFormatter(String cubeName, IMdxContext ctx) {
		// With no context there is nothing to configure, so the identity formatter is returned.
		if (ctx == null) {
            return new IdentityCubeFormatter(cubeName);
        }

		// "MDX_CONTEXT" is the plugin key used when the context names no cube formatter.
		String pluginKey = get(ctx.getCubeFormatter(), "MDX_CONTEXT");
		ICubeFormatterFactory factory = Registry.getPlugin(ICubeFormatterFactory.class).valueOf(pluginKey);
		// An unknown key never fails the call. It logs the available keys and falls back to the
		// identity formatter.
		if (factory == null) {
			logger.warning("No " + ICubeFormatterFactory.class.getName() + " with key " + pluginKey + ". Available: " + Registry.getPlugin(ICubeFormatterFactory.class).values() + ". " + IdentityCubeFormatter.class.getName() + " is used instead.");
			return new IdentityCubeFormatter(cubeName);
		}

		return factory.create(cubeName, ctx);
	}

	/**
	 * Extract a Formatter object from its string definition. String definition
	 * is expected to be of the following form:
	 * <p>
	 * <code>plugin[pattern]</code>
	 * </p>
	 * where:
	 * <ul>
	 * <li>plugin is a IFormatter plugin key (mandatory),</li>
	 * <li>pattern is a formatting pattern specific to the IFormatter type
	 * (optional). It may be not supported for some formatters.</li>
	 * </ul>
	 * When this formatter accept Locale pattern, we assume that <code>locale</code>
	 * pattern is forwarded to the constructor.
	 * 
	 * @param format the formatter string definition
	 * @param locale the locale to use for the formatting
	 * @return the formatter.
	 */
	public static IFormatter createFormatter(String format, Locale locale) {
		// Splitting on either bracket turns "DOUBLE[#,##0.00]" into ["DOUBLE", "#,##0.00"].
		// Trailing empty strings are dropped, so both "DOUBLE" and "DOUBLE[]" give no pattern. A
		// pattern containing a bracket is cut at that bracket.
		String[] groups = format.split("\\[|\\]");
		String plugin = groups[0];
		String pattern = groups.length > 1 ? groups[1] : null;

		// An unknown plugin key gives null, not an exception, so callers must handle null.
		IFactoryValue<IFormatter> factory = Registry.getExtendedPlugin(IFormatter.class).valueOf(plugin);

		if (factory == null) {
			logger.log(Level.WARNING, "There is no formatter associated with plugin key " + plugin);
			return null;
		}

		// Find right objects to set up the formatter
		try {
			IFormatter formatter;

			// The formatter is a localizable formatter, the pattern is passed when given.
            if(ALocalizable.class.isAssignableFrom(factory.getImplementationClass())){
                 
            	if (pattern != null) {
                    formatter = factory.create(locale, pattern);
                } else {
                    formatter = factory.create(locale);
                }

            } else if (pattern != null) {
                    
                // The formatter is not localizable and a pattern is given
                formatter = factory.create(pattern);

            } else {
                // The formatter is not localizable and no pattern is given
                formatter = factory.create();
            }

            return formatter;

		} catch (RuntimeException e) {
			logger.log(
					Level.WARNING,
					MessageUtil.formMessage(
							logger.getResourceBundleName(),
							"EXC_INSTANCIATING_FORMATTER",
							plugin, pattern), e);
		}
		
		return null;
	}

	/**
	 * Convert a formatter to its string representation.
	 * 
	 * @param formatter the formatter to externalize
	 * @return the string representation of the formatter
	 */
	public static String formatterToString(IFormatter formatter) {
		// This gives the plugin[pattern] form read by createFormatter. The locale is not written,
		// so a round trip keeps the pattern but not the locale.
		String plugin = formatter.getType();

		if (formatter instanceof IPatternFormatter) {
			// cast formatter
			String pattern = ((IPatternFormatter) formatter).getPattern();
			if (pattern != null) {
				return plugin + "[" + pattern + "]";
			} else {
				return plugin;
			}
		}

		return plugin;
	}

	/**
	 * Retrieve if the formulas resolutions in search mode
	 * 
	 * @param ctx the context to query
	 * @return true if AggressiveFormulaEvaluation is enabled, by default true
	 */
	public static boolean getAggressiveFormulaEvaluation(IMdxContext ctx) {
		// Each getter treats a null context value as unset and returns the stated default, here
		// true.
		return get(ctx.getAggressiveFormulaEvaluation(), true);
	}

	/**
	 * Retrieve the axis position limit
	 * 
	 * @param ctx the context to query
	 * @return a positive integer representing the terminal cell limit in an
	 *         axis, or a negative integer if none
	 */
	public static int getAxisPositionLimit(IMdxContext ctx) {
		// -1 means no axis position limit.
		return get(ctx.getAxisPositionLimit(), -1);
	}

	/**
	 * Retrieve name case sensitivity
	 * 
	 * @param ctx the context to query
	 * @return the Case Sensitivity
	 */
	public static boolean getCaseSensitive(IMdxContext ctx) {
		return get(ctx.getCaseSensitive(), true);
	}

	/**
	 * Retrieve if the epoch dimension is disabled (virtualized).
	 * 
	 * @param ctx the context to query
	 * @return true if the epoch dimension is disabled
	 */
	public static boolean getDisableEpochDimension(IMdxContext ctx) {
		return get(ctx.getDisableEpochDimension(), false);
	}

	/**
	 * Retrieve the ignore invalid members flag
	 * 
	 * @param ctx the context to query
	 * @return a boolean indicating that invalid members must be ignored in
	 *         calculations and axis
	 */
	public static boolean getIgnoreInvalidMembers(IMdxContext ctx) {
		return get(ctx.getIgnoreInvalidMembers(), true);
	}

	/**
	 * Retrieve the LightCrossJoin flag
	 * 
	 * @param ctx the context to query
	 * @return a boolean indicating that light cross join is enabled,
	 *         disabled if false.
	 */
	public static boolean getLightCrossJoinEnabled(IMdxContext ctx) {
		return get(ctx.getLightCrossJoinEnabled(), true);
	}

	/**
	 * Retrieve the MemberNamePathStyle flag
	 * 
	 * @param ctx the context to query
	 * @return a boolean indicating that member name path style is enabled, disabled if false.
	 */
	public static boolean getMemberNamePathStyleEnabled(IMdxContext ctx) {
		return get(ctx.getMemberNamePathStyleEnabled(), true);
	}

	/**
	 * Retrieve if the MDX Compilation is disabled.
	 * 
	 * @param ctx the context to query
	 * @return a boolean indicating if MDX Compilation is disabled.
	 */
	public static boolean getDisableMdxCompilation(IMdxContext ctx) {
		return get(ctx.getDisableMdxCompilation(), false);
	}

	/**
	 * Retrieved the additional properties map configuration
	 * to enhance MDX Context object with ad-hoc properties
	 * without having to implement it
	 *
	 * @param ctx the context to query
	 * @param additionalPropertyName an optional information defined in MDX context
	 * @param defaultValue a value used if no property parameterized in MDX Context
	 *                     object for the property identified
	 *
	 * @return the value of owner's property specified by name or default value if none
	 */
	public static String getAdditionalProperty(IMdxContext ctx, String additionalPropertyName, String defaultValue) {
		// A name missing from the additional properties, or mapped to null, returns defaultValue.
		return get(ctx.getAdditionalProperties().get(additionalPropertyName), defaultValue);
	}

	/**
	 * Retrieve the result limit.
	 * 
	 * When this limit is reached in a query, no more query result will be
	 * produced and an exception will be thrown.
	 * 
	 * @param ctx the context to query
	 * @return an integer representing the max number of result, or a negative
	 *         integer if there is no limit
	 */
	public static int getResultLimit(IMdxContext ctx) {
		// -1 means no result limit.
		return get(ctx.getResultLimit(), -1);
	}

	// ======================================================================
	// Calculated member methods
	// ======================================================================

	/**
	 * Add a calculated member to the context.
	 * 
	 * @param ctx the context to configure
	 * @param desc the calculated member description
	 */
	public static void addCalculatedMember(IMdxContext ctx, final ICalculatedMemberDescription desc) {
		// Validation runs first, so an invalid description leaves the context unchanged.
		desc.validate();
		final Map<String, String> values = CalculatedMemberDescription.asMap(desc);

		final StringBuilder key = new StringBuilder();
		// Dots are stripped so the unique name forms one key segment, giving keys
		// "member.<key>.<field>". Two names that differ only by dots map to the same key, and the
		// later one overwrites the earlier.
		key.append(desc.getUniqueName().replace(".", ""));

		// Entries are built in a scratch map and copied in one putAll. The Map overload of
		// putInRepository does not check key paths.
		Map<String, String> member = new HashMap<String, String>(values.size());
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("member", member);
		adapter.putInRepository(key.toString(), values);

		ctx.putAll(member);
	}

	/**
	 * Remove a calculated member with specified name from the context.
	 * 
	 * @param ctx the context to update
	 * @param uniqueName
	 *            the name of the calculated member to remove
	 * @return if a calculated member with the specified name has been removed.
	 */
	public static boolean removeCalculatedMember(IMdxContext ctx, String uniqueName) {
		// The lookup matches the stored "name" value, not the dot-stripped key.
		return removeElement(ctx, "member", uniqueName);
	}

	// =========================================================================
	// Named sets methods
	// =========================================================================
	
	/**
	 * Add a named set on the context.
	 *
	 * @param ctx the context to update
	 * @param desc the named set to add
	 */
	public static void addNamedSet(IMdxContext ctx, final INamedSetDescription desc) {
		desc.validate();
		final Map<String, String> values = NamedSetDescription.asMap(desc);
		
		final StringBuilder key = new StringBuilder();
		key.append(desc.getUniqueName().replace(".", ""));
		
		Map<String, String> member = new HashMap<String, String>(values.size());
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("set", member);
		adapter.putInRepository(key.toString(), values);

		ctx.putAll(member);
	}
	
	/**
	 * Remove a given named set from the context
	 * 
	 * @param ctx the context to update
	 * @param uniqueName the name of the named set to remove
	 * @return {@code true} if a named set with the specified name has been removed, {@code false} otherwise.
	 */
	public static boolean removeNamedSet(IMdxContext ctx, String uniqueName) {
		return removeElement(ctx, "set", uniqueName);
	}

	// =========================================================================
	// KPI methods
	// =========================================================================

	/**
	 * Add a KPI on the context.
	 * 
	 * @param ctx the context to update
	 * @param desc the KPI description
	 */
	public static void addKpi(IMdxContext ctx, IKpiDescription desc) {
		desc.validate();
		final Map<String, String> values = KpiDescription.asContext(desc);

		// This is the same dot-stripping as for members, so it has the same collision rule.
		final String key = desc.getUniqueName().replace(".", "");
		Map<String, String> member = new HashMap<String, String>(values.size());
		final StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter("kpi", member);
		adapter.putInRepository(key, values);

		ctx.putAll(member);
	}

	/**
	 * Remove a KPI with specified name from the context.
	 * 
	 * @param ctx the context to update
	 * @param name
	 *            the name of the KPI to remove
	 * @return if the KPI with the specified name has been removed.
	 */
	public static boolean removeKpi(IMdxContext ctx, String name) {
		return removeElement(ctx, "kpi", name);
	}

	// =========================================================================
	// Generic methods
	// =========================================================================

	/**
	 * Remove an element with a specified name and in a given prefix from the context.
	 * 
	 * @param ctx The context to update
	 * @param prefix The prefix to search in
	 * @param name The name of the element to remove
	 * @return {@code true} if the element with the specified name has been removed, {@code false} otherwise.
	 */
	private static boolean removeElement(IMdxContext ctx, String prefix, String name) {
		// Get the real key to be removed
		String toRemove = getContextKey(ctx, prefix, name);
		// When no element has this name, the context is left untouched.
		if(null == toRemove) {
			return false;
		}
		// Use the adapter to remove it
		StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, ctx);
		return adapter.removeMap(toRemove);
	}

	/**
	 * Try to find the context key corresponding to the unique name of the object
	 * 
	 * eg if <code>ctx</code> contains:
	 * 
	 * <pre>
	 *   ctx["kpi.kpiid.name"]    = "id.kpiname"
	 *   ctx["kpi.kpiid.value"]   = "cube.measure"
	 *   ctx["kpi.kpiid.trend"]   = "cube.trend"
	 *   ctx["kpi.kpiid.status"]  = "cube.status"
	 * 
	 *   ctx["set.ens-123456.name"]      = "setName"
	 *   ctx["set.ens-123456.formula"]   = "Set.Formula"
	 *   ctx["set.ens-00001.name"]       = "setName"
	 *   ctx["set.ens-000001.formula"]   = "Set.Formula"
	 * 
	 *   ctx["member.measure.name"]  = "Measure"
	 *   ctx["member.measure.expr"]  = "[cube].[measure]"
	 * </pre>
	 * 
	 * <code>getContextKey(ctx, "member", "Measure").equals("member.measure")</code>
	 * <code>getContextKey(ctx, "set", "setName").equals("set.ens-00001") || getContextKey(ctx, "set", "setName").equals("set.ens-123456")</code>
	 * <code>getContextKey(ctx, "kpi", "id.kpiname").equals("kpi.kpiid")</code>
	 * 
	 * @param ctx
	 *            the context where to find the key
	 * @param prefix
	 *            the prefix of the storage key
	 * @param uniqueName
	 *            the unique name of the object
	 * @return the key to use to store/retrieve the object in the context or
	 *         <code>null</code> if none.
	 */
	public static String getContextKey(IMdxContext ctx, String prefix, String uniqueName) {
		// The trailing dot keeps prefix "kpi" from matching keys under "kpiX".
		String start = prefix + '.';
		String end = ".name";

		for (Map.Entry<String, String> entry: ctx.entrySet()) {
			String key = entry.getKey();

			// Key must end by ".name" and have the correct key prefix (kpi, member, set)
			if (key.endsWith(end) && uniqueName.equals(entry.getValue()) && key.startsWith(start)) {

				// The element key ends at the first dot after the prefix. For "kpi.kpiid.name"
				// that dot is at index 9, giving "kpi.kpiid". "kpi.name" has no such dot and is
				// skipped.
				int index = key.indexOf('.', start.length());
				if (index < 0) {
					continue;
				}

				return key.substring(0, index);
			}
		}

		return null;
	}

	/**
	 * Returns the value, or the default value when it is null.
	 * 
	 * @param value the value
	 * @param defaultValue the value used when <code>value</code> is null
	 * @return <code>value</code> if not null, <code>defaultValue</code> otherwise
	 */
	private static <T> T get(T value, T defaultValue) {
		// Null is the only value treated as unset, so false, 0 and "" are returned as given.
		return value == null ? defaultValue : value;
	}

}
