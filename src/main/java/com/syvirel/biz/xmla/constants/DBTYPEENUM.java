/*
 * Gives each data type constant a fixed integer code and, per type, says whether its length varies
 * and what numeric precision and scale to report, using -1 where none applies.
 */
package com.syvirel.biz.xmla.constants;

public enum DBTYPEENUM {

	  DBTYPE_EMPTY(0),
	  DBTYPE_I2(2),
	  DBTYPE_I4(3),
	  DBTYPE_R4(4),
	  DBTYPE_R8(5),
	  DBTYPE_CY(6),
	  DBTYPE_DATE(7),
	  DBTYPE_BSTR(8),
	  DBTYPE_IDISPATCH(9),
	  DBTYPE_ERROR(10),
	  DBTYPE_BOOL(11),
	  DBTYPE_VARIANT(12),
	  DBTYPE_IUNKNOWN(13),
	  DBTYPE_DECIMAL(14),
	  DBTYPE_I1(16),
	  DBTYPE_UI1(17),
	  DBTYPE_UI2(18),
	  DBTYPE_UI4(19),
	  DBTYPE_I8(20),
	  DBTYPE_UI8(21),
	  DBTYPE_GUID(72),
	  DBTYPE_BYTES(128),
	  DBTYPE_STR(129),
	  DBTYPE_WSTR(130),
	  DBTYPE_NUMERIC(131),
	  DBTYPE_UDT(132),
	  DBTYPE_DBDATE(133),
	  DBTYPE_DBTIME(134),
	  DBTYPE_DBTIMESTAMP(135),
	  DBTYPE_HCHAPTER(136);

	  /**
	   * Set once in the constructor; the codes skip numbers, e.g. DBTYPE_GUID is 72.
	   */
	  protected final int intValue;
	  
	  
	  private DBTYPEENUM(int intValue){
		  this.intValue = intValue;
	  }
	  
	  public int getIntValue(){
		  return intValue;
	  }
	  
	  /**
	   * Exactly four types count as variable length; all others, including DBTYPE_VARIANT, are
	   * treated as fixed.
	   */
	  public boolean hasVariableLength() {
		  return this == DBTYPE_BYTES || this == DBTYPE_BSTR || this == DBTYPE_STR || this == DBTYPE_WSTR;
		}

	  /**
	   * Signed and unsigned types of one width share a value, e.g. DBTYPE_I4 and DBTYPE_UI4 both
	   * give 10.
	   */
	  public int getNumericPrecision() {
		  switch(this) {
	      case DBTYPE_I1: return 3;
	      case DBTYPE_UI1: return 3;
	      case DBTYPE_I2: return 5;
	      case DBTYPE_UI2: return 5;
	      case DBTYPE_I4: return 10;
	      case DBTYPE_UI4: return 10;
	      case DBTYPE_I8: return 20;
	      case DBTYPE_UI8: return 20;
	      case DBTYPE_R4: return 16;
	      case DBTYPE_R8: return 16;
	      case DBTYPE_DECIMAL: return 28;
	      case DBTYPE_NUMERIC: return 38;
	      default: return -1;
		  }
	  }
	  
	  /**
	   * Integer types give 0; the other numeric types repeat their precision, e.g. DBTYPE_R8 gives
	   * 16 for both.
	   */
	  public int getNumericScale() {
		    switch (this) {
		      case DBTYPE_I1:
		      case DBTYPE_UI1:
		      case DBTYPE_I2:
		      case DBTYPE_UI2:
		      case DBTYPE_I4:
		      case DBTYPE_UI4:
		      case DBTYPE_I8:
		      case DBTYPE_UI8: return 0;
		      case DBTYPE_R4: return 16;
		      case DBTYPE_R8: return 16;
		      case DBTYPE_DECIMAL: return 28;
		      case DBTYPE_NUMERIC: return 38;
		      default: return -1;
		    }
		  }
}
