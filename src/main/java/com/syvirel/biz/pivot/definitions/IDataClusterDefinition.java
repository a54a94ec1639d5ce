package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * Extends {@link IClusterDefinition} to better support {@link IDataCluster}.
 *
 */
public interface IDataClusterDefinition extends IClone<IDataClusterDefinition>, IClusterDefinition {

  /**
   * A property for the {@link #getProperties()} values indicating whether to discard empty transactions. Setting this
   * property to {@code true} sets all relevant ActivePivot listeners {@link IActivePivotListener#setDiscardMode(boolean)}
   * to true and may thus have a global impact on the data cluster.
   */
  String DISCARD_EMPTY_TRANSACTION = "discardEmptyTransactions";

  /** @return the application ID */
  String getApplicationId();

  /** @param applicationId */
  void setApplicationId(String applicationId);

}
