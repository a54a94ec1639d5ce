/*
 * Carries the one point of a SinglePointLocationList across serialization. When built locally it
 * holds the list and writes the list's point wrapper. After readExternal the list field stays null
 * and the read location is used instead. forEachLocation passes whichever is present, always with
 * index 0.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationListTransporter;
import com.syvirel.biz.pivot.cube.provider.ILocationProcedure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Transporter of a {@link SinglePointLocationList}, serializing its single point location.
 *
 */
public class SinglePointLocationListTransporter implements IPointLocationListTransporter, Externalizable {

	/** List (used locally) */
	protected SinglePointLocationList list;
	/** Effective location (used after Serialization) */
	protected ILocation location;

	/**
	 * Externalizable needs a public no-argument constructor for deserialization; readExternal then
	 * fills location.
	 */
	public SinglePointLocationListTransporter() { }

	public SinglePointLocationListTransporter(SinglePointLocationList list) {
		this.list = list;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		procedure.execute(list!=null?list.pointLocation:location,0);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the point location is written, not the list or its scope.
		LocationUtil.writeExternal(list.pointLocation, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		location = LocationUtil.readExternal(in);
	}

}
