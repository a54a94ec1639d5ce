package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Properties;

/**
 * Abstract implementation for a possibly hidden dimension in a subcube.
 * <p>
 * All default implementation methods return the base dimension information.
 * <p>
 * All default implementation methods which return hierarchies returns their
 * associated sub-cube complient representation. Implementation can benefit from
 * this factorized management.
 * 
 *
 * @param <H> hierarchy type
 * 
 */
public abstract class ASubCubeDimension<H extends IHierarchy> implements
		ISubCubeDimension<H> {
	
	private static final long serialVersionUID = -742976872437899971L;

	/** Base dimension reference */
	protected final IDimension<? extends H> element;

	/** Context to which this sub cube dimension belongs */
	protected final IContext context;

	/**
	 * Constructor
	 * 
	 * @param context context to which this sub cube dimension belongs
	 * @param dim the (base) dimension
	 */
	public ASubCubeDimension(IContext context, IDimension<? extends H> dim) {
		// Neither argument is checked here; the getters below dereference element on every call,
		// so a null base dimension fails only when one of them is first used.
		element = dim;
		this.context = context;
	}

	/**
	 * Name, ordinal, info and properties come straight from the base dimension, so the sub-cube
	 * view is identified exactly like it; only the hierarchy getters are left to subclasses.
	 */
	@Override
	public IDimensionInfo getDimensionInfo() {
		return element.getDimensionInfo();
	}

	@Override
	public int getOrdinal() {
		return element.getOrdinal();
	}

	@Override
	public String getName() {
		return element.getName();
	}

	@Override
	public Properties getProperties() {
		return element.getProperties();
	}
	
	@Override
	public IDimension<? extends H> getBaseDimension(){
		return element;
	}
	
	@Override
	public String toString(){
		// Shows the concrete class and the base dimension, as "SubCubeAxisDimension (<base>)".
		return getClass().getSimpleName()+" ("+element+")";
	}

}
