package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A location and the measures to retrieve there.
 */
public class AggregatesRetrievalDescription implements IAggregatesRetrievalDescription, Externalizable {
	/**
	 * Externalizable goes through writeExternal and readExternal, so the written fields and their
	 * order make up the serialized form together with this id.
	 */
	private static final long serialVersionUID = 5617286640834409093L;

	/** The location. */
	protected ILocation location;

	/** The measures. */
	protected Collection<? extends IMeasureMember> measures;

	/** Builds an empty description (for deserialization). */
	public AggregatesRetrievalDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param location the location
	 * @param measures the measures
	 */
	public AggregatesRetrievalDescription(ILocation location, Collection<? extends IMeasureMember> measures) {
		this.location = location;
		this.measures = measures;
	}

	/**
	 * The measures of names.
	 *
	 * @param measures the names of the measures
	 * @param measuresProvider the measures of the cube
	 * @return the measures
	 * @throws QuartetRuntimeException for an unknown measure
	 */
	public static List<IMeasureMember> getMeasureMembersByName(Collection<String> measures, IMeasuresProvider measuresProvider) {
		// The first unknown name throws, so a partial list is never returned. Duplicate names give
		// duplicate members, in the order of the names.
		final List<IMeasureMember> members = new ArrayList<>(measures.size());
		for (String name : measures) {
			final IMeasureMember measure = measuresProvider.getMeasure(name);
			if (null == measure) {
				throw new QuartetRuntimeException("The measure " + name + " does not exist.");
			}
			members.add(measure);
		}
		return members;
	}

	/**
	 * Adds one description for each location, with all the measures.
	 *
	 * @param locations the locations
	 * @param measures the names of the measures
	 * @param measuresProvider the measures of the cube
	 * @param retrievals the descriptions to add to
	 */
	public static void toRetrievalsDescription(Collection<ILocation> locations, Collection<String> measures, IMeasuresProvider measuresProvider,
			Set<IAggregatesRetrievalDescription> retrievals) {
		// Names are resolved before any description is added, so an unknown measure leaves
		// retrievals unchanged. All the descriptions share this one list.
		final List<IMeasureMember> members = getMeasureMembersByName(measures, measuresProvider);
		for (ILocation location : locations) {
			retrievals.add(new AggregatesRetrievalDescription(location, members));
		}
	}

	/**
	 * One description for each location, with all the measures.
	 *
	 * @param locations the locations
	 * @param measures the names of the measures
	 * @param measuresProvider the measures of the cube
	 * @return the descriptions
	 */
	public static Set<IAggregatesRetrievalDescription> toRetrievalsDescription(Collection<ILocation> locations, Collection<String> measures,
			IMeasuresProvider measuresProvider) {
		// Descriptions with equal location and measures collapse into one entry of the set.
		final Set<IAggregatesRetrievalDescription> retrievals = new HashSet<>();
		toRetrievalsDescription(locations, measures, measuresProvider, retrievals);
		return retrievals;
	}

	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(location);
		// An ArrayList copy is written whatever collection was given, so readExternal always
		// yields an ArrayList.
		out.writeObject(new ArrayList<>(measures));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read in the order writeExternal writes: location first, then measures.
		this.location = (ILocation) in.readObject();
		this.measures = (Collection<? extends IMeasureMember>) in.readObject();
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, measures);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match, so a subclass instance never equals an instance of this class.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AggregatesRetrievalDescription other = (AggregatesRetrievalDescription) obj;
		return Objects.equals(location, other.location) && Objects.equals(measures, other.measures);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [location=" + location + ", measures=" + measures + "]";
	}
}
