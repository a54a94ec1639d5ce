package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.store.Types;
import com.syvirel.fwk.format.IFormatter;

import java.io.IOException;
import java.util.Map;

/**
 * Custom serializer for the map of attributes of a memory statistic.
 * <p>
 * Uses a specific object mapper using one type info per attribute.
 */
public class MonitoringStatisticMapAttributesSerializer extends StdSerializer<Map<String, IStatisticAttribute>> {

  /** serialVersionUID */
  private static final long serialVersionUID = -7485349289820543010L;

  /** Field designating the attribute class */
  protected static final String CLASS_INFO = "@class:";

  /** Field designating the attribute parser */
  protected static final String PARSER_INFO = "@parser:";

  /** Field designating the attribute content type */
  protected static final String CONTENT_TYPE_INFO = "@contentType:";

  /** Cached object mapper used to serialize the statistic attributes */
  protected ObjectMapper attributesObjectMapper;

  /**
   * Constructor.
   */
  @SuppressWarnings("unchecked")
  public MonitoringStatisticMapAttributesSerializer() {
    // The handled type is a map from String to IStatisticAttribute, built through the type factory
    // because a generic Map class literal carries no key or value types.
    super(TypeFactory.defaultInstance().constructMapType(Map.class, String.class, IStatisticAttribute.class));
    // The shared mapper is copied so that registering the attribute serializer below leaves the
    // global mapper untouched.
    this.attributesObjectMapper = JacksonSerializer.getObjectMapper().copy();

    final SimpleModule serializeModule = new SimpleModule();
    serializeModule.addSerializer(IStatisticAttribute.class, new MonitoringStatisticAttributesSerializer());
    this.attributesObjectMapper.registerModule(serializeModule);
  }

  @Override
  public void serialize(
          Map<String, IStatisticAttribute> value,
          JsonGenerator gen,
          SerializerProvider serializers) throws IOException, JsonProcessingException {

    // The generator's codec is switched to the attribute mapper so that writeObject below goes
    // through the per-attribute serializer.
    gen.setCodec(this.attributesObjectMapper);

    gen.writeStartObject();
    for (final Map.Entry<String, IStatisticAttribute> e : value.entrySet()) {
      final IStatisticAttribute attribute = e.getValue();
      final String field = e.getKey();

      // The field name carries the type info of each attribute, one suffix per entry, so a reader
      // can rebuild the value without a separate type field.
      final int contentType = Types.getContentType(attribute.getType());
      if (contentType == Types.TYPE_OBJECT) {
        final IFormatter formatter = attribute.getFormatter();
        if (formatter != null) {
          // A formatted plain object is tagged with its parser rather than its class.
          gen.writeFieldName(field + PARSER_INFO + attribute.getParser());
        } else {
          // For arrays only the first non-null element's class is recorded, falling back to the
          // array's component type, and mixed element classes are tagged by that first one.
          final String className = attribute.isArray() ? arrayElementClassName(attribute.asObjectArray())
                  : attribute.asObject().getClass().getName();
          gen.writeFieldName(field + CLASS_INFO + className);
        }
      } else {
        // Any non-object content type is written as its number, e.g. "size@contentType:3" for key
        // "size" with content type 3.
        gen.writeFieldName(field + CONTENT_TYPE_INFO + contentType);
      }

      gen.writeObject(attribute);
    }
    gen.writeEndObject();
  }

  /**
   * Returns the class name of the first non-null element of an array, or the array's component
   * type name when there is none.
   *
   * @param array the array of the attribute
   * @return the class name to record
   */
  private static String arrayElementClassName(final Object[] array) {
    for (final Object element : array) {
      if (element != null) {
        return element.getClass().getName();
      }
    }
    return array.getClass().getComponentType().getName();
  }

}
