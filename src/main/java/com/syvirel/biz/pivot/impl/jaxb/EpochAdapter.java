package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * {@link IEpoch} {@link XmlAdapter}.
 *
 */
public class EpochAdapter extends XmlAdapter<EpochAdapter.EpochDTO, IEpoch> {

	@XmlType(name = "epoch")
	static protected class EpochDTO {
		@XmlElement
		protected long id;

		@XmlElement
		protected long time;

		@XmlElement
		protected String branch;

		@XmlElement
		protected String name;

		/** Default constructor */
		public EpochDTO() {}

		/**
		 * Constructor.
		 * @param id Epoch ID
		 * @param time Epoch time
		 * @param branch Epoch branch
		 * @param name Epoch name
		 */
		public EpochDTO(long id, long time, String branch, String name) {
			this.id = id;
			this.time = time;
			this.branch = branch;
			this.name = name;
		}
	}

	/**
	 * Marshalling a shadow epoch is rejected only when assertions are enabled; otherwise it is
	 * written like any other epoch.
	 */
	@Override
	public EpochDTO marshal(IEpoch epoch) throws Exception {
		// Should not try to marshal a shadow epoch
		assert !epoch.isShadow() : "Epoch should not be shadow [epochId=" + epoch.getId() + ", branch="
				+ epoch.getBranch() + "]";
		return new EpochDTO(epoch.getId(), epoch.getTimestamp(), epoch.getBranch(), epoch.getName());
	}

	@Override
	public Epoch unmarshal(EpochDTO dto) throws Exception {
		// The unmarshalled epoch is always created with the shadow flag false, matching the rule
		// that only non-shadow epochs are marshalled.
		return new Epoch(dto.id, dto.branch, false, dto.time, dto.name);
	}

}
