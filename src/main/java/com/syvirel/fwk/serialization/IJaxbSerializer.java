package com.syvirel.fwk.serialization;

/**
 * A serializer writing objects as XML with JAXB.
 */
public interface IJaxbSerializer extends ISerializer {

}
