package com.syvirel.biz.pivot;

/**
 * Immutable version of a {@link IPointLocationReader point location reader},
 * which is immutable after {@link IPointLocationBuilder#build()} creation.
 *
 * 
 * @see IPointLocationBuilder
 */
public interface IPointLocation extends IPointLocationReader {

	/**
	 * @see IPointLocationReader#asImmutable()
	 */
	@Override
	IPointLocation asImmutable();

}
