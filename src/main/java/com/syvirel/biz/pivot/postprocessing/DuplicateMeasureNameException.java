package com.syvirel.biz.pivot.postprocessing;

/**
 * This exception is thrown when the constraint on output name unicity is not
 * respected.
 */
public class DuplicateMeasureNameException extends PostProcessorInitializationException {

  /**
   * serialUID
   */
  private static final long serialVersionUID = 7201343418158773416L;
  
  /**
   * The output name becomes the format parameter of the EXC_PP_DUPLICATE_NAME message in the
   * activepivot-core bundle.
   */
  public DuplicateMeasureNameException(String outputName) {
    super("activepivot-core", "EXC_PP_DUPLICATE_NAME", outputName);
  }
  
  public DuplicateMeasureNameException() {
    super();
  }
  
}
