package com.selsaren.agg;

import java.io.Serializable;
import java.util.Date;

/**
 * The time of an update of the data.
 */
public interface ITimestamp extends Serializable {

	/**
	 * @return the date of the update, null when not set
	 */
	Date getDate();

}
