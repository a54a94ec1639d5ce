/*
 * Holds shared XMLA constants: the content-type strings for SOAP, binary and compressed XML,
 * enumerations used by discover requests, and integer codes for property content types. The class
 * has no state or behaviour; the strings and ints are compile-time constants, so Java copies them
 * into callers when they compile, and changing a value means recompiling those callers.
 */
package com.syvirel.biz.xmla;

public class XmlaConstants {

	// ===============================================
	// Content Type
	// ===============================================
	
	public final static String SOAP_MIME_TYPE = "text/xml";
	
	/**
	 * Binary XML type; the two '+xpress' types below add compression to this one and to plain XML
	 * respectively.
	 */
	public final static String BINARYXML_MIME_TYPE = "application/sx";

	/**
	 * Alternate spellings of the SOAP type; the next one keeps the space after the semicolon in
	 * 'text/xml; charset=UTF-8'.
	 */
	public final static String SOAP_ALTERNATE_MIME_TYPE = "text/xml;SOAP";

	public final static String UTF8_ALTERNATE_MIME_TYPE = "text/xml; charset=UTF-8";

	public final static String BINARY_COMPRESSED_MIME_TYPE = "application/sx+xpress";

	public final static String COMPRESSED_MIME_TYPE = "application/xml+xpress";

	// ===============================================
	// DISCOVER_XXX Enumeration
	// ===============================================
	
	public static enum ProviderType {
		/**
		 * Declaration order fixes ordinal(): TDP is 0, MDP 1 and DMP 2, so reordering changes any
		 * ordinal-based value.
		 */
		TDP, MDP, DMP
	}

	public static enum AuthenticationMode {
		/**
		 * name() and valueOf use these identifiers verbatim, so renaming one changes its string
		 * form.
		 */
		Unauthenticated, Authenticated, Integrated
	}

	public static enum TreeOp {
		/**
		 * valueOf needs the full prefixed name, for example "MDTREEOP_CHILDREN", not "CHILDREN".
		 */
		MDTREEOP_CHILDREN, MDTREEOP_SIBLINGS, 
		MDTREEOP_PARENT, MDTREEOP_SELF, 
		MDTREEOP_DESCENDANTS, MDTREEOP_ANCESTORS
	}

	/**
	 * Plain int codes rather than an enum; each value is written out explicitly, so reordering the
	 * fields does not change any code.
	 */
	public static class PropertyContentType {

		/**
		 * Regular through RollupOperator take the small codes 0 to 3; the named groups after them
		 * each share one high hex digit.
		 */
		public final static int Regular = 0;
		public final static int Id = 1;
		public final static int RelationToParent = 2;
		public final static int RollupOperator = 3;
		/**
		 * Organization stands alone at 17, which is 0x11.
		 */
		public final static int OrganizationTitle = 17;
		/**
		 * Caption group: 33 to 36 are 0x21 to 0x24, the low digit picking the variant.
		 */
		public final static int Caption = 33;
		public final static int CaptionShort = 34;
		public final static int CaptionDescription = 35;
		public final static int CaptionAbbreviation = 36;
		/**
		 * Web group: 49 to 52, which are 0x31 to 0x34.
		 */
		public final static int WebURL = 49;
		public final static int WebHTML = 50;
		public final static int WebXMLOrXSL = 51;
		public final static int WebMailAlias = 52;
		/**
		 * Address group: 65 to 77, which are 0x41 to 0x4D, thirteen members.
		 */
		public final static int Address = 65;
		public final static int AddressStreet = 66;
		public final static int AddressHouse = 67;
		public final static int AddressCity = 68;
		public final static int AddressStateOrProvince = 69;
		public final static int AddressZip = 70;
		public final static int AddressQuarter = 71;
		public final static int AddressCountry = 72;
		public final static int AddressBuilding = 73;
		public final static int AddressRoom = 74;
		public final static int AddressFloor = 75;
		public final static int AddressFax = 76;
		public final static int AddressPhone = 77;
		/**
		 * Geography group: 97 to 106, which are 0x61 to 0x6A.
		 */
		public final static int GeographyCentroidX = 97;
		public final static int GeographyCentroidY = 98;
		public final static int GeographyCentroidZ = 99;
		public final static int GeographyTop = 100;
		public final static int GeographyLeft = 101;
		public final static int GeographyBottom = 102;
		public final static int GeographyRight = 103;
		public final static int GeographyFront = 104;
		public final static int GeographyRear = 105;
		public final static int GeographyPolygon = 106;
		/**
		 * Physical group: 113 to 120, which are 0x71 to 0x78.
		 */
		public final static int PhysicalSize = 113;
		public final static int PhysicalColor = 114;
		public final static int PhysicalWeight = 115;
		public final static int PhysicalHeight = 116;
		public final static int PhysicalWidth = 117;
		public final static int PhysicalDepth = 118;
		public final static int PhysicalVolume = 119;
		public final static int PhysicalDensity = 120;
		/**
		 * Person group starts at 130 (0x82), not 0x81, and runs to 135 (0x87).
		 */
		public final static int PersonFullName = 130;
		public final static int PersonFirstName = 131;
		public final static int PersonLastName = 132;
		public final static int PersonMiddleName = 133;
		public final static int PersonDemographic = 134;
		public final static int PersonContact = 135;
		/**
		 * Quantity group: 145 and 146, which are 0x91 and 0x92.
		 */
		public final static int QuantityRangeLow = 145;
		public final static int QuantityRangeHigh = 146;
		/**
		 * Formatting group: 161 to 166, which are 0xA1 to 0xA6.
		 */
		public final static int FormattingColor = 161;
		public final static int FormattingOrder = 162;
		public final static int FormattingFont = 163;
		public final static int FormattingFontEffects = 164;
		public final static int FormattingFontSize = 165;
		public final static int FormattingSubTotal = 166;
		/**
		 * Date group: 177 to 182, which are 0xB1 to 0xB6.
		 */
		public final static int Date = 177;
		public final static int DateStart = 178;
		public final static int DateEnded = 179;
		public final static int DateCanceled = 180;
		public final static int DateModified = 181;
		public final static int DateDuration = 182;
		/**
		 * Version stands alone at 193, which is 0xC1.
		 */
		public final static int Version = 193;

	}

}
