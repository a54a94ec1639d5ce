package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.Registry;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Special JAXB adapter for the {@link IField} interface.
 *
 *
 */
public class FieldAdapter extends XmlAdapter<FieldAdapter.FieldDTO, IField> {

	/** Field data transfer object */
	public static class FieldDTO {

		/** Name of the field */
		@XmlAttribute(required = true)
		public String name;

		/** Expression of the field */
		@XmlAttribute(required = false)
		public String expression;

		/** Type of the field */
		@XmlAttribute(required = false)
		public String type;

		/** Default value */
		@XmlElement(required = false)
		public Object defaultValue;

	}

	@Override
	public FieldDTO marshal(IField field) throws Exception {
		FieldDTO dto = new FieldDTO();

		dto.name = field.getProperty().getName();
		dto.expression = field.getProperty().getExpression();
		// The default value is written as its toString form, so its original Java type does not
		// survive a round trip.
		dto.defaultValue = field.getDefault() == null ? null : field.getDefault().toString();
		dto.type = Types.toString(field.getDataType());
		return dto;
	}

	@Override
	public IField unmarshal(FieldDTO dto) throws Exception {
		// A missing expression falls back to the field name, so a field declared by name alone
		// reads its own property.
		if (dto.expression == null) {
			dto.expression = dto.name;
		}

		// The serialized type is ignored: unmarshalled fields are always TYPE_OBJECT
		int dataType = Types.TYPE_OBJECT;

		return Registry.create(IField.class, dto.name, dto.expression, dataType, dto.defaultValue);
	}
}
