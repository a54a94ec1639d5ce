package com.syvirel.biz.pivot;

/** Objects that are aware of the enclosing ActivePivotSchema implement
 * this interface to obtain a reference to the schema object. */
public interface IActivePivotSchemaAware {

	/** @return The enclosing ActivePivotSchema. */
	public IActivePivotSchema getSchema();

	/**
	 * Initialize the schema.
	 *
	 * @param schema The enclosing IActivePivotSchema
	 */
	public void setSchema(IActivePivotSchema schema);

}
