package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Mandatory interface for using a cell set value procedure.
 * The {@link #execute(IPointLocationReader, int, String, int)} method is called for each cell.
 * The procedure is terminated once {@link #execute(IPointLocationReader, int, String, int)} returns false.
 * 
 *
 */
public interface IValueProcedure {

    /**
     * Process one measure
     * @param location The point location. Mind that:
     * 					1) there is ONE and ONLY ONE measure location element.
     * 					2) the position of the measure dimension in the location is unknown 
     * 				    so you must iterate on the location to determine the name of the measure
     * @param ordinal An ordinal (id) specific to this measure.
     * @param measure the measure name
     * @param index index of the retrieved value
     * @return false to stop the procedure
     */
    boolean execute(IPointLocationReader location, int ordinal,String measure, int index);
}
