package com.selsaren.store.build;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IReadableDatastore;

/**
 * Builds a datastore: first its epoch policy, then its schema description.
 *
 */
public interface IDatastoreBuilder {

	/**
	 * @param policy which versions the datastore keeps
	 * @return this builder
	 */
	IDatastoreBuilder setEpochManagementPolicy(KeepLastEpochPolicy policy);

	/**
	 * @param description the schema of the datastore
	 * @return the builder, ready to build
	 */
	IBuildableDatastore setSchemaDescription(IDatastoreSchemaDescription description);

	/** A builder ready to build a readable datastore */
	interface IBuildableReadableDatastore extends Cloneable {

		/** @return a copy of this builder */
		Object clone();

		/** @return a new datastore */
		IReadableDatastore build();

	}

	/** A builder ready to build a datastore */
	interface IBuildableDatastore extends IBuildableReadableDatastore {

		/**
		 * @param postProcessors transformations of the schema description applied, in order,
		 *        before the datastore is built
		 * @return this builder
		 */
		IBuildableDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors);

		/**
		 * Narrows the return type of IBuildableReadableDatastore.build, so a builder that has been
		 * given a schema description yields an IDatastore, with its transaction manager.
		 */
		@Override
		IDatastore build();

	}

}
