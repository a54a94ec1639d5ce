package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;
import com.syvirel.fwk.IProperty;

import java.io.Serializable;

/**
 * Definition of a field (like a column for a SQL table).
 */
public interface IField extends IClone<IField>, Serializable {

	/** @return the property associated with the field */
	IProperty getProperty();

	/**
	 * @return the type of data stored after dictionarization (cannot be {@link IDatastoreSchema#DOUBLE type}).
	 * */
	int getDataType();

	/**
	 * @return the default value of the field. It should not be {@code null} but an empty
	 *         {@link java.lang.Number number}, e.g. {@code scale(0)}, for a {@link java.math.BigDecimal BigDecimal}.
	 */
	Object getDefault();

	/**
	 * The aggregated field class.
	 * 
	 * @return the value field class that should return the type expressed by {@link #getDataType()}.
	 */
	Class<?> getDataClass();
}
