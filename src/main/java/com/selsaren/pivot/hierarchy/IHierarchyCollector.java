package com.selsaren.pivot.hierarchy;

import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

/**
 * Interface for hierarchy implementations that can collect member contributions.
 *
 * The members are generated from records and contributed to the hierarchy using the
 * {@link #contributeDictionarizedMember(int[], Object[], long)} or
 * {@link #contributeMember(Object[], long)} methods. The hierarchy collector is
 * provided with all necessary information to incrementally maintain the hierarchy
 * structure in real-time based on contributions or deletions of the underlying store,
 * as well as to provide transaction support.
 */
public interface IHierarchyCollector extends IHierarchy {

	/**
	 * Extract member path from a {@link IRecordReader} and returns it.
	 *
	 * @param reader A reader for the current fact with access to the store fields.
	 * @return the member path array or {@code null} if the extraction has failed.
	 *
	 * @throws ContributionException if the extraction has failed.
	 */
	Object[] extractMember(IRecordReader reader) throws ContributionException;

	/**
	 * Extract member path from a {@link IRecordReader} and use {@code outputPath} for output.
	 *
	 * @param reader A reader for the current fact with access to the store fields.
	 * @param outputPath An output array that will hold the extracted member path.
	 * @return {@code true} if the extraction completed successfully ({@code null} members are mapped to {@link ILevel#NULL_MEMBER null member}) or {@code false} if extraction failed.
	 *
	 * @throws ContributionException if the extraction has failed.
	 */
	boolean extractMember(IRecordReader reader, Object[] outputPath) throws ContributionException;

	/**
	 * Extract the member ordinals from a {@link IRecordReader} and use {@code outputOrdinals} for output.
	 *
	 * @param reader A reader for the current fact with access to the store fields.
	 * @param outputOrdinals An output array that will hold the extracted member ordinals.
	 * @return {@code true} if the extraction completed successfully ({@code null} members are mapped to {@link ILevel#NULL_MEMBER null member}) or {@code false} if extraction failed.
	 *
	 * @throws ContributionException if the extraction has failed.
	 */
	boolean extractDictionarizedMember(IRecordReader reader, int[] outputOrdinals) throws ContributionException;

	/**
	 * Contributes a member to the collector.
	 *
	 * @param member A member to contribute.
	 * @param id The ID of the {@link IRecordReader} that computed the {@code member}.
	 *
	 * @throws ContributionException if the contribution fails.
	 */
	void contributeMember(Object[] member, long id) throws ContributionException;

	/**
	 * Contributes an array of dictionarized members to the collector.
	 *
	 * @param ordinals An array of member ordinals.
	 * @param member A member to contribute.
	 * @param id The ID of the {@link IRecordReader} that computed the {@code member} from the given {@code ordinals}.
	 *
	 * @throws ContributionException if the contribution fails.
	 */
	void contributeDictionarizedMember(int[] ordinals, Object[] member, long id) throws ContributionException;

	/**
	 * Merges two hierarchies of the same type.
	 *
	 * @param other The other hierarchy to be merged.
	 * @throws MergeException if the hierarchies cannot be merged.
	 */
	void merge(IHierarchy other) throws MergeException;

	/**
	 * Determines if this hierarchy collector supports dictionarized members.
	 *
	 * @return {@code true} if this instance can collect dictionarized members, {@code false} otherwise.
	 */
	boolean supportsDictionarizedContributions();

	/**
	 * Method that determines how many levels this implementation can contribute.
	 *
	 * @return The number of levels that can be contributed by this implementation.
	 */
	int getNumberOfContributedLevels();
}
