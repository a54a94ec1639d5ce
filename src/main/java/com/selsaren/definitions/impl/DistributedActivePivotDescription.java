package com.selsaren.definitions.impl;

import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IDistributedActivePivotDescription}: the description of a cube
 * that answers from the cubes of other applications. It has no axis dimension and no aggregate
 * provider of its own; its measures, contexts and engines are described as for any cube.
 */
@XmlRootElement(name = "distributedActivePivotDescription")
@XmlType(name = "distributedActivePivotDescription")
public class DistributedActivePivotDescription extends ActivePivotDescription implements IDistributedActivePivotDescription {
	private static final long serialVersionUID = -1309316096413307786L;

	/** Builds an empty description. */
	public DistributedActivePivotDescription() {
	}

	@Override
	public IAxisDimensionsDescription getAxisDimensions() {
		// A method inherited from a class wins over an interface default. This override is what
		// makes the default of IDistributedActivePivotDescription apply instead of the one from
		// ActivePivotDescription.
		return IDistributedActivePivotDescription.super.getAxisDimensions();
	}

	@Override
	public void setAxisDimensions(IAxisDimensionsDescription axisDimensions) {
		// Routed to the interface default, like getAxisDimensions.
		IDistributedActivePivotDescription.super.setAxisDimensions(axisDimensions);
	}

	@Override
	public Boolean isAutoFactlessHierarchies() {
		// Routed to the interface default, like getAxisDimensions.
		return IDistributedActivePivotDescription.super.isAutoFactlessHierarchies();
	}

	@Override
	public void setAutoFactlessHierarchies(Boolean enable) {
		IDistributedActivePivotDescription.super.setAutoFactlessHierarchies(enable);
	}

	@Override
	public IAggregateProviderDefinition getAggregateProvider() {
		// Routed to the interface default, like getAxisDimensions.
		return IDistributedActivePivotDescription.super.getAggregateProvider();
	}

	@Override
	public void setAggregateProvider(IAggregateProviderDefinition aggregatorStorageDefinition) {
		IDistributedActivePivotDescription.super.setAggregateProvider(aggregatorStorageDefinition);
	}

	@Override
	public DistributedActivePivotDescription clone() {
		// Narrows the return type. The cast relies on the superclass clone returning an object of
		// this class.
		return (DistributedActivePivotDescription) super.clone();
	}
}
