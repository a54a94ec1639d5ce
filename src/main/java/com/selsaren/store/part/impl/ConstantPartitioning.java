package com.selsaren.store.part.impl;

/**
 * The partitioning with a single partition.
 *
 */
public class ConstantPartitioning extends ModuloPartitioning {

	/** The single instance */
	public static final ConstantPartitioning INSTANCE = new ConstantPartitioning();

	private ConstantPartitioning() {
		// No fields: the weights stay empty and the cardinality stays 1, so every record falls in
		// partition 0.
		super(new int[0], new int[0]);
	}

}
