package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Map;

/**
 * Per-level metadata; the ordinal is documented as unique.
 */
public interface ILevelInfo extends IOlapElement {
	
	enum LevelType {

		/**
		 * Each constant carries an explicit code that differs from its enum ordinal and is not in
		 * declaration order, so persist or compare by getCode().
		 */
		REGULAR(0),
		ALL(1),
		/**
		 * Codes below are not monotonic with declaration order; several later constants have
		 * smaller codes than earlier ones.
		 */
		TIME(4)
		, TIME_YEARS(20)
		, TIME_HALF_YEAR(36)
		, TIME_QUARTERS(68)
		, TIME_MONTHS(132)
		, TIME_WEEKS(260)
		, TIME_DAYS(516)
		, TIME_HOURS(772)
		, TIME_MINUTES(1028)
		, TIME_SECONDS(2052)
		, TIME_UNDEFINED(4100)
		, GEO_CONTINENT(8193)
		, GEO_REGION(8194)
		, GEO_COUNTRY(8195)
		, GEO_STATE_OR_PROVINCE(8196)
		, GEO_COUNTY(8197)
		, GEO_CITY(8198)
		, GEO_POSTALCODE(8199)
		, GEO_POINT(8200)
		, ORG_UNIT(4113)
		, BOM_RESOURCE(4114)
		, QUANTITATIVE(4115)
		, ACCOUNT(4116)
		, CUSTOMER(4129)
		, CUSTOMER_GROUP(4130)
		, CUSTOMER_HOUSEHOLD(4131)
		, PRODUCT(4145)
		, PRODUCT_GROUP(4146)
		, SCENARIO(4117)
		, UTILITY(4118)
		, PERSON(4161)
		, COMPANY(4162)
		, CURRENCY_SOURCE(4177)
		, CURRENCY_DESTINATION(4178)
		, CHANNEL(4193)
		, REPRESENTATIVE (4194) 
		, PROMOTION (4209);

		/** Type code */
		protected final int code;
		
		/** Constructor */
		LevelType(int code) {
			// No uniqueness check on codes; a new constant must choose a free value manually.
			this.code = code;
		}

		/** @return the type code */
        public int getCode() {
            return code;
        }
	}

	/**
	 * Level ordinal (unique)
	 */
    int getOrdinal();

	IComparator<Object> getComparator();

	ClassificationType getClassificationType();

	LevelType getLevelType();

	/**
	 * Returns properties of members of this level.
	 */
    Map<String, IProperty> getMemberProperties();

	/**
	 * @return The underlying hierarchy info
	 */
	IHierarchyInfo getHierarchyInfo();
	
	/**
	 * @return the discriminator of the unknown member of this level.
	 */
    Object getUnknownMemberDiscriminator();

	/**
	 * @return the field of this level.
	 */
	IField getField();
	
	
	/** Types of level classification. */
	enum ClassificationType {
		/**
		 * Flags are contributionAware, inProvider, expand, in that order; swapping arguments
		 * silently changes behaviour.
		 */
		STANDARD(true, true, false), 
		ALL(false, false,false), 
		/**
		 * This and FACTLESS_ON_ISOLATED_STORE are the only types whose levels are automatically
		 * expanded.
		 */
		NO_CLASSIFICATION(false, false,true), 
		/**
		 * Contributed to but never present in the provider, unlike STANDARD which is both.
		 */
		FACTLESS_ON_ISOLATED_STORE(true, false,true);

        private final boolean contributionAware;
        private final boolean inProvider;
        private final boolean expand;

        /**
         * The third parameter is stored as expand and surfaced by isAnalysis(), not a method named
         * after it.
         */
        ClassificationType(boolean contributionAware, boolean inProvider, boolean automaticallyExpandedLevel) {
            this.contributionAware = contributionAware;
            this.inProvider = inProvider;
            this.expand = automaticallyExpandedLevel;
        }

        /**
         * @return true if the level is taken into account in the contribution logic, false otherwise.
         */
        public boolean shouldBeContributedTo() {
            return contributionAware;
        }

        /**
         * @return true if the level can be present in the triple store underlying of a cube, false otherwise.
         */
        public boolean canBeInProvider() {
            return inProvider;
        }

        /**
         * @return true if the level is automatically expandable in the UI, false otherwise.
         */
        public boolean isAnalysis() {
            // Returns the automatic-expansion flag; true only for NO_CLASSIFICATION and
            // FACTLESS_ON_ISOLATED_STORE.
            return expand;
        }
	}
}
