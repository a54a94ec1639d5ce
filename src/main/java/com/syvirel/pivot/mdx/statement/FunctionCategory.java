package com.syvirel.pivot.mdx.statement;

/**
 * Categories of MDX functions, as MDSCHEMA_FUNCTIONS lists them.
 */
public enum FunctionCategory {
	/** Operators and functions not listed. */
	Hidden,
	/** Functions returning a member. */
	Member,
	/** Functions returning a set. */
	Set,
	/** Functions returning a tuple. */
	Tuple,
	/** Functions returning a number. */
	Numeric,
	/** Functions returning a string. */
	String,
	/** Logical functions. */
	Logical,
	/** Functions on hierarchies, levels and dimensions. */
	Metadata,
	/** Other functions. */
	Other
}
