package com.syvirel.biz.pivot.context;

/**
 * Context value that are indicated transient. They won't be propagated to the datastore if automatic propagation is in place.
 * Although, their value will be set in the calling context.
 * 
 *
 */
public interface ITransientContextValue extends IContextValue {

}
