package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.definitions.impl.MessengerDefinition;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * Adapter for XML configuration files
 */
public class MessengerDefinitionAdapter extends InterfaceAdapter<MessengerDefinition, IMessengerDefinition> {
}
