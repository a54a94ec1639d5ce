package com.selsaren.pivot.monitoring.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.syvirel.fwk.serialization.SerializerException;

import java.io.IOException;

/**
 * Util serializer for {@link IMonitoringStatistic}, especially {@link IMemoryStatistic}.
 */
public class MonitoringStatisticSerializerUtil {

  static {
    // Registration happens once, at class load, on the shared mapper, so every later user of that
    // mapper, not only this class, gets these deserializers.
    final SimpleModule deserializeModule = new SimpleModule();
    deserializeModule.addDeserializer(IMonitoringStatistic.class, new MonitoringStatisticDeserializer<>());
    deserializeModule.addDeserializer(IMemoryStatistic.class, new MemoryStatisticDeserializer());
    JacksonSerializer.getObjectMapper().registerModule(
            deserializeModule
    );
  }

  /**
   * Serialize a {@link IMonitoringStatistic}.
   *
   * @param activeStatistic the statistic to serialize
   * @return the serialized statistic
   * @throws SerializerException if an error occurs during the serialization
   */
  public static String serialize(IMonitoringStatistic activeStatistic) throws SerializerException {
    // The statistic is wrapped in an adapter before serialization rather than written as is.
    return JacksonSerializer.serialize(new MonitoringStatisticAdapter(activeStatistic));
  }

  /**
   * Serialize a {@link IMemoryStatistic}.
   *
   * @param statistic the statistic to serialize
   * @return the serialized statistic
   * @throws SerializerException if an error occurs during the serialization
   */
  public static String serialize(IMemoryStatistic statistic) throws SerializerException {
    // The visitor replaces the whole tree with serializable adapters before writing it.
    return JacksonSerializer.serialize(
            statistic.accept(new SerializerVisitor())
    );
  }

  /**
   * Deserialize a statistic
   *
   * @param statistic the serialized statistic
   * @param klass the expected class of the deserialized statistic
   * @return the deserialized statistic
   * @throws JsonProcessingException if an error occurs when processing the statistic
   * @throws IOException if an error occurs when reading the statistic
   */
  public static <T extends IMonitoringStatistic> T deserialize(String statistic, Class<T> klass) throws JsonProcessingException, IOException {
    // The reader is taken from the shared mapper, which already has the deserializers registered
    // by the static block above.
    final ObjectReader reader = JacksonSerializer.getObjectMapper().readerFor(klass);
    // The cast is unchecked; the reader was created for klass, so the value is expected to match
    // it.
    return (T) reader.readValue(statistic);
  }

}
