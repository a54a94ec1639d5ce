package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.fwk.query.impl.AListQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Query for the underlying rows behind a set of cube locations, optionally limited to some
 * measures. Paging (firstResult, maxResults) lives in AListQuery.
 */
@com.syvirel.fwk.QuartetType(intf = IDrillthroughQuery.class, description = "Drillthrough query")
public class DrillthroughQuery extends AListQuery<IDrillthroughRow> implements IDrillthroughQuery {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 8218430469200304303L;

	/** Pivot ID */
    protected String pivotId;

    /**
     * Locations of the cellset
     */
    protected Collection<ILocation> locations;

    /**
     * Context values
     */
    protected List<? extends IContextValue> contextValues;

    /**
     * Measures to drillthrough
     */
    protected Collection<String> measures;

    /**
     * MDX query
     */
    protected String mdx;

    /**
     * Whether the drillthrough values are formatted
     */
    protected boolean isFormatted = true;

    /** default constructor */
    public DrillthroughQuery() {
        // Every field stays null except isFormatted, which defaults to true.
        super();
    }

	/**
	 * Constructor
	 *
	 * @param locations locations
	 */
	public DrillthroughQuery(final Collection<ILocation> locations) {
		// The cast selects the String overload; a bare null would be ambiguous between the String
		// and Collection constructors.
		this(locations, (String) null);
	}

    /**
     * Constructor
     *
     * @param locations locations
     * @param measure   measure
     */
	public DrillthroughQuery(final Collection<ILocation> locations, final String measure) {
		// A null measure gives a null measures collection, not a singleton holding null. A
		// non-null one gives an immutable singleton, so use setMeasures to change it.
		this(locations, null, measure != null ? Collections.singleton(measure) : null);
	}

	/**
	 * Constructor
	 *
	 * @param locations locations
	 * @param measures   measures
	 */
	public DrillthroughQuery(final Collection<ILocation> locations, final Collection<String> measures) {
		this(locations, null, measures);
	}

    /**
     * Constructor
     *
     * @param locations     locations
     * @param measure       measure
     * @param contextValues context values
     */
    public DrillthroughQuery(final Collection<ILocation> locations, final List<? extends IContextValue> contextValues, final String measure) {
    	this(locations, contextValues, measure != null ? Collections.singleton(measure) : null);
    }

    /**
     * Constructor
     *
     * @param locations     locations
     * @param measures       measures
     * @param contextValues context values
     */
    public DrillthroughQuery(final Collection<ILocation> locations, final List<? extends IContextValue> contextValues, final Collection<String> measures) {
        // Paging keeps the AListQuery defaults, isFormatted stays true, and pivotId and mdx stay
        // null.
        super();
        this.locations = locations;
        this.contextValues = contextValues;
        this.measures = measures;
    }

    /**
     * Constructor
     *
     * @param locations   locations
     * @param firstResult first result
     * @param maxResults  max results
     * @param measure     measure
     */
    public DrillthroughQuery(final Collection<ILocation> locations, final int firstResult, final int maxResults, final String measure, final boolean isFormatted) {
    	this(locations, firstResult, maxResults, measure != null ? Collections.singleton(measure) : null, isFormatted);
    }

    /**
     * Constructor
     *
     * @param locations   locations
     * @param firstResult first result
     * @param maxResults  max results
     * @param measures     measures
     */
    public DrillthroughQuery(final Collection<ILocation> locations, final int firstResult, final int maxResults, final Collection<String> measures, final boolean isFormatted) {
        // pivotId, mdx and contextValues stay null here.
        super(firstResult, maxResults);
        this.locations = locations;
        this.measures = measures;
        this.isFormatted = isFormatted;
    }

    /**
     * Constructor
     *
     * @param pivotId       pivotId
     * @param locations     locations
     * @param measure       measure
     * @param contextValues context values
     * @param isFormatted   whether the values are formatted
     * @param firstResult   first result
     * @param maxResults    max result
     */
    public DrillthroughQuery(final String pivotId, final Collection<ILocation> locations, final String measure, final List<? extends IContextValue> contextValues, final boolean isFormatted, final int firstResult, final int maxResults) {
    	this(pivotId, locations, measure != null ? Collections.singleton(measure) : null, contextValues, isFormatted, firstResult, maxResults);
    }

    /**
     * Constructor
     *
     * @param pivotId       pivotId
     * @param locations     locations
     * @param measures       measures
     * @param contextValues context values
     * @param isFormatted   whether the values are formatted
     * @param firstResult   first result
     * @param maxResults    max result
     */
    public DrillthroughQuery(final String pivotId, final Collection<ILocation> locations, final Collection<String> measures, final List<? extends IContextValue> contextValues, final boolean isFormatted, final int firstResult, final int maxResults) {
      // mdx is left null.
      this(null, pivotId, locations, measures, contextValues, isFormatted, firstResult, maxResults);
    }

	/**
	 * Constructor
	 *
	 * @param mdx           MDX query used to generate the drillthrough
	 * @param pivotId       pivotId
	 * @param locations     locations
	 * @param measures       measures
	 * @param contextValues context values
	 * @param isFormatted   whether the values are formatted
	 * @param firstResult   first result
	 * @param maxResults    max result
	 */
	public DrillthroughQuery(final String mdx, final String pivotId, final Collection<ILocation> locations, final Collection<String> measures, final List<? extends IContextValue> contextValues, final boolean isFormatted, final int firstResult, final int maxResults) {
		// The only constructor that sets every field.
		super(firstResult, maxResults);
		this.mdx = mdx;
		this.locations = locations;
		this.measures = measures;
		this.isFormatted = isFormatted;
		this.contextValues = contextValues;
		this.pivotId = pivotId;
	}

    @Override
	public Collection<ILocation> getLocations() {
        return locations;
    }

    /**
     * @param locations the locations to set
     */
    public void setLocations(final Collection<ILocation> locations) {
        this.locations = locations;
    }

    @Override
	public String getPivotId() {
        return pivotId;
    }

    /**
     * @param pivotId pivot ID
     */
    public void setPivotId(final String pivotId) {
        this.pivotId = pivotId;
    }

    @Override
	public Collection<String> getMeasures() {
        return measures;
    }

    public void setMeasures(Collection<String> measures) {
		this.measures = measures;
	}

	/**
	 * @return context values
	 */
    @Override
	public List<? extends IContextValue> getContextValues() {
        return contextValues;
    }

    /**
     * @param contextValues the contextValues to set
     */
    public void setContextValues(final List<? extends IContextValue> contextValues) {
        this.contextValues = contextValues;
    }

    @Override
	public boolean getIsFormatted() {
        return isFormatted;
    }

    /**
     * Setter for the formatting flag
     *
     * @param isFormatted whether the values are formatted
     */
    public void setIsFormatted(final boolean isFormatted) {
        this.isFormatted = isFormatted;
    }

    @Override
    public String getMdx() {
        return mdx;
    }

    public void setMdx(String mdx) {
        this.mdx = mdx;
    }

    @Override
    public String getType() {
        // Type tag for drillthrough queries.
        return "DRILLTHROUGH";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hashes the same fields equals compares, on top of the superclass hash, so equal queries
        // hash alike. 1231 and 1237 are the values Boolean.hashCode uses.
        int result = super.hashCode();
        result = prime * result + ((contextValues == null) ? 0 : contextValues.hashCode());
        result = prime * result + (isFormatted ? 1231 : 1237);
        result = prime * result + ((locations == null) ? 0 : locations.hashCode());
        result = prime * result + ((mdx == null) ? 0 : mdx.hashCode());
        result = prime * result + ((measures == null) ? 0 : measures.hashCode());
        result = prime * result + ((pivotId == null) ? 0 : pivotId.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
			return true;
		}

        if (!super.equals(obj)) {
			return false;
		}

        // Exact class match: a subclass instance never equals a DrillthroughQuery, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) {
			return false;
		}

        final DrillthroughQuery other = (DrillthroughQuery) obj;
        if (contextValues == null) {
			if (other.contextValues != null) {
				return false;
			}
		} else if (!contextValues.equals(other.contextValues)) {
			return false;
		}

        if (isFormatted != other.isFormatted) {
			return false;
		}

        if (locations == null) {
			if (other.locations != null) {
				return false;
			}
		} else if (!locations.equals(other.locations)) {
			return false;
		}

        if (mdx == null) {
        	if (other.mdx != null) {
        		return false;
			}
        } else if (!mdx.equals(other.mdx)) {
			return false;
		}

        if (measures == null) {
			if (other.measures != null) {
				return false;
			}
		} else if (!measures.equals(other.measures)) {
			return false;
		}

        if (pivotId == null) {
			if (other.pivotId != null) {
				return false;
			}
		} else if (!pivotId.equals(other.pivotId)) {
			return false;
		}

        return true;
    }

    @Override
    public String toString() {
    	final StringBuilder builder = new StringBuilder();
    	builder.append("DrillthroughQuery [pivotId=");
    	builder.append(pivotId);
    	builder.append(", locations=");
    	builder.append(locations);
    	builder.append(", contextValues=");
    	builder.append(contextValues);
    	// mdx and paging are not printed. With null measures the label is omitted. Each measure is
    	// followed by a comma, e.g. "measures=a,b,".
    	if(null != measures) {
	    	builder.append(", measures=");
	        for (String measure : measures) {
				builder.append(measure + ",");
			}
    	}
    	builder.append(", isFormatted=");
    	builder.append(isFormatted);
    	builder.append("]");
        return builder.toString();
    }

}
