package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationExpansionProcedure;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfoNaturalOrderComparator;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An Iterator that expands a member's location with new descendants defined by an expansion function.
 */
public class LocationExpandingIterator implements Iterator<IPointLocationReader> {

	/** Marks a root member path, when the member is the root of a hierarchy */
	protected final static IPair<Object[],TIntList> ROOT_MEMBER_FLAG =
			new Pair<Object[],TIntList>(new Object[0],null);
	
	/** Marks a member path leading to the "all member", when the "all member" of a hierarchy is among the parents. */
	protected final static IPair<Object[],TIntList> ALL_MEMBER_FLAG =
			new Pair<Object[],TIntList>(new Object[]{"AllMember"},null);
	
	
	/** The underlying location */
	protected IPointLocationReader underlyingLocation;
	
	/** The hierarchy mapping */
	protected final IHierarchicalMapping mapping;
	
	
	/** Builder for the next location, generated at each call */
	protected PointLocationBuilder nextLocationBuilder;
	
	/** Builder for the current expanded location */
	protected PointLocationBuilder currentLocationBuilder; 
	
	
	/** The expansion procedure */
	protected final ILocationExpansionProcedure expansionProcedure;
	
	/** Iterator over the expansion procedure */
	protected ILocationExpansionProcedure.IExpansionIterator expansionProcedureIt;
	
	
	/** The hierarchies holding the levels to expand. */
	protected final IAxisHierarchy[] hierarchies;
	
	/** The parent levels for each expansion level of each hierarchy to expand. */
	protected final TIntObjectMap<ILevelInfo>[] parentLevels;
	
	/**
	 * The paths of these parent levels, expressed as coordinates. <br>
	 * They are lazily filled because we need the underlying location. <br>
	 * That underlying location is not known at construction time. <br>
	 * It is known only when calling {@link #setUnderlying(ILocation)}. <br>
	 * So this field is lazily filled at that time.
	 */
	protected final TIntObjectMap<IPair<Object[],TIntList>>[] parentMembersPaths;
	
	
	/** An iterator over the children of each expanding level */
	protected final Iterator<? extends IAxisMember>[][] iterators;
	
	
	/** The current member visited by each iterator, for each expanding level */
	protected final IAxisMember[][] currentMembers;
	
	/**
	 * Restrictions per expansion level, redefining the iterator retrieval
	 * depending on the coordinates of a possible {@link Collection} value in the scope.
	 * If there is no restriction for a given expansion level of a given hierarchy,
	 * the restriction for that level is null.
	 */
	protected final List<List<Collection<Object>>> restrictions;
	
	
	/** The index in the builder, for each expanding level */
	protected final TIntArrayList[] builderIndexes;
	
	
	/**
	 * Whether a next location has been prepared in the next location builder,
	 * to be returned by the {@link #next()} method.
	 */
	protected boolean hasNext;
	
	
	/** The indices of the expansion procedure levels within the builder */
	protected TIntArrayList expandedProcedureLevels;

	
	// -------- INITIALIZATION ----------


	/**
	 * Constructor
	 * 
	 * @param scope scope over which the iterator iterates
	 * @param mapping the hierarchy mapping
	 * @param expandLevels hierarchy levels to iterate over
	 * @param hierarchies the hierarchies to which the level to expand belong (the hierarchies of the provider)
	 */
	public LocationExpandingIterator(
			// Scope over which the cube is queried (from the user)
			ILocation scope,
			// The mapping of basicm inner hierarchies
			IHierarchicalMapping mapping,
			
			// Hierarchy levels defining points
			final List<? extends ILevelInfo> expandLevels,
			// The hierarchies to which the level to expand belong (the hierarchies of the provider)
			final List<? extends IHierarchy> hierarchies) {
		// Delegates with no expansion procedure, so every expansion level is walked by member
		// iterators.
		this(scope,mapping,expandLevels,hierarchies,null);
	}

	
	/**
	 * Constructor
	 * 
	 * @param scope scope over which the iterator iterates
	 * @param mapping the hierarchy mapping
	 * @param expandLevels hierarchy levels defining points
	 * @param hierarchies the hierarchies to which the level to expand belong (the hierarchies of the provider)
	 * @param expansionProcedure optional, if non null, expand the member with the descendants defined by the procedure
	 */
	public LocationExpandingIterator(
			// Scope over which the cube is queried (from the user)
			ILocation scope,
			// The mapping of basicm inner hierarchies
			IHierarchicalMapping mapping,
			
			// Hierarchy levels defining points
			List<? extends ILevelInfo> expandLevels,
			// The hierarchies to which the level to expand belong (the hierarchies of the provider)
			final List<? extends IHierarchy> hierarchies,
			
			// Optional: expand with the descendants defined by this procedure
			final ILocationExpansionProcedure expansionProcedure) {

		this.mapping = mapping;

		currentLocationBuilder = new PointLocationBuilder(mapping,scope);
		nextLocationBuilder = currentLocationBuilder.createBuilder();
		
		List<ILevelInfo> procedureLevels;
		this.expansionProcedure = expansionProcedure;
		if (expansionProcedure != null) {
			// Replace the target levels by the procedure levels.
			procedureLevels = expansionProcedure.getExpansionLevels();
			// Works on a copy, so removing the procedure levels below leaves the caller's list
			// untouched.
			expandLevels = new ArrayList<ILevelInfo>(expandLevels);
			expandedProcedureLevels = new TIntArrayList();
			
			for (ILevelInfo l : procedureLevels) {
				// Builder hierarchy indexes are the hierarchy ordinal minus one.
				int hierIndex    = l.getHierarchyInfo().getOrdinal() - 1;
				int levelIndex   = l.getOrdinal();
				// Record the wildcard index of the procedure level in the location builder
				int index = currentLocationBuilder.getWildCardIndex(hierIndex, levelIndex);
				// A negative index means the level is not a wildcard in the builder, so it is
				// never reset to a wildcard later.
				if(index >= 0) {
					expandedProcedureLevels.add(index);
				}
				// Remove the level to be expanded from the expansion levels, as it is now expanded by the procedure
				if (!expandLevels.remove(l)) {
					throw new IllegalArgumentException("The expansion procedure defines a level that is not set to be expanded: "+l+" The levels to expand are "+expandLevels+" for target scope "+scope);
				}
			}
			
			// Created once here and reset for each base location in setBuilderCoordinates.
			expansionProcedureIt = expansionProcedure.createIterator(scope);
		}
		
		
		// Sort by ascending hierarchy, then ascending level
		Collections.sort(expandLevels, LevelInfoNaturalOrderComparator.INSTANCE);
		

		// We transform the list of expansion levels into a per-hierarchy structure of the expanded levels,
		// with for each expanded level a reference to the parent level, and a wildcard index in a location
		
		List<IAxisHierarchy> hiers = new ArrayList<>();
		// For each hierarchy, maps an expansion position to an explicit parent level. A position
		// with no entry takes the current member of the previous expansion position as its parent.
		List<TIntObjectMap<ILevelInfo>> parentLevels = new ArrayList<>();
		TIntList numExpandLevelsPerHier = new TIntArrayList();
		List<TIntList> expandedCoords = new ArrayList<>();
		List<List<Collection<Object>>> restrictions = new ArrayList<>();
		
		// The previously visited hierarchy and level
		int hier = -1;
		// Only read when h equals hier, which needs a previous pass through the loop, so this
		// starting value is never used.
		int lvl = 0;
		
		// After the sort, levels of one hierarchy arrive together in ascending depth, so a change
		// of h starts a new group.
		for (ILevelInfo levelInfo : expandLevels) {
			
			// Ignore the All level (it has no parent and can't be set to a Collection value)
			if (levelInfo.getClassificationType().equals(ILevelInfo.ClassificationType.ALL)) {
				continue;
			}
			
			int h = mapping.getHierarchyOrdinal(levelInfo.getHierarchyInfo());
			int l = levelInfo.getOrdinal();

			// A null coordinate is a wildcard and the whole level is expanded. A Collection
			// restricts the children kept. Any other value fixes the level, so it is not expanded.
			Object lvlCoord = scope.getCoordinate(h-1,l);
			
			Collection<Object> restriction;
			
			
			// If no coordinate : no restriction on this level ; If coordinate is not collection : skip this level.
			if(lvlCoord == null) {
				restriction = null;
			} else if(lvlCoord instanceof Collection) {
				restriction = (Collection<Object>) lvlCoord;
			} else {
				// A skipped level leaves lvl unchanged. A later level on the same hierarchy then
				// sees a gap and gets an explicit parent level.
				continue;
			}
			
			
			TIntList hierExpandedCoords;
			List<Collection<Object>> hierRestrictions;

			if (h != hier) {
				
				IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(h);
				hiers.add(hierarchy);

				// First expansion level on this hierarchy: its parent is level l-1, or null at
				// depth 0, which later becomes ROOT_MEMBER_FLAG.
				ILevelInfo parentLevel = l > 0 ? hierarchy.getLevels().get(l-1).getLevelInfo() : null;
				TIntObjectMap<ILevelInfo> parentLevelsForCurrentHier = new TIntObjectHashMap<>();
				parentLevelsForCurrentHier.put(0, parentLevel);
				parentLevels.add(parentLevelsForCurrentHier);
				
				numExpandLevelsPerHier.add(1);
				
				hierExpandedCoords = new TIntArrayList();
				expandedCoords.add(hierExpandedCoords);
				
				hierRestrictions = new ArrayList<>();
				restrictions.add(hierRestrictions);
				
			} else {

				hierExpandedCoords = expandedCoords.get(expandedCoords.size()-1);
				hierRestrictions = restrictions.get(restrictions.size()-1);
				int depthOnCurrentHierarchy = numExpandLevelsPerHier.get(numExpandLevelsPerHier.size()-1);
				
				if (l < lvl) {
					throw new IllegalStateException("Several expansion levels on a same hierarchy must be handled in increasing depth order.");
				}
				// Example: expanding levels 1 and 3 records level 2 as the parent of position 1.
				// Expanding levels 1 and 2 records nothing, and position 1 uses the member of
				// position 0.
				if (l > lvl+1) {
					ILevelInfo parentLevel = hiers.get(hiers.size()-1).getLevels().get(l-1).getLevelInfo();
					TIntObjectMap<ILevelInfo> parentLevelsForCurrentHier =
							parentLevels.get(parentLevels.size()-1);
					parentLevelsForCurrentHier.put(depthOnCurrentHierarchy, parentLevel);
				}
				// The counter is also the position of the next level within this hierarchy's
				// group.
				numExpandLevelsPerHier.set(numExpandLevelsPerHier.size()-1, 1 + depthOnCurrentHierarchy); 

			}
			
			hierExpandedCoords.add(currentLocationBuilder.getWildCardIndex(h-1,l));
			hierRestrictions.add(restriction);
			
			hier = h;
			lvl = l;
		}
		
		
		this.hierarchies = hiers.toArray(new IAxisHierarchy[hiers.size()]);
		// builderIndexes[h] is aligned with currentMembers[h] and iterators[h]: one wildcard index
		// per expansion position.
		this.builderIndexes = expandedCoords.toArray(new TIntArrayList[hiers.size()]);
		
		// Entries are filled by setParentMembersPaths, from setUnderlying.
		this.parentMembersPaths = new TIntObjectHashMap[this.hierarchies.length];
		
		this.parentLevels = parentLevels.toArray(new TIntObjectMap[0]);
		
		
		this.restrictions = restrictions;
		
		
		this.currentMembers = new IAxisMember[this.hierarchies.length][];
		this.iterators = new Iterator[this.hierarchies.length][];
		
		int numHiers = this.hierarchies.length;
		for (int i = 0 ; i < numHiers; i++) {
			int numExpandLevelsForCurrentHier = numExpandLevelsPerHier.get(i);
			
			this.currentMembers[i] = new IAxisMember[numExpandLevelsForCurrentHier];
			this.iterators[i] = new Iterator[numExpandLevelsForCurrentHier];

		}
		
	}


	// -------- ITERATION ----------
	
	/** {@inheritDoc}} */
	@Override
	public boolean hasNext() {
		return hasNext;
	}

	/** {@inheritDoc}} */
	@Override
	public IPointLocationReader next() {
		
		// Returns null once exhausted instead of throwing.
		if (!hasNext) {
			return null;
		}

		// Return the built location. Before, we need to detach it, so that a next call to build returns a different, immutable instance.
		IPointLocationReader loc = nextLocationBuilder.buildWithoutReset();
		

		// Swap: the builder just read becomes current, and the other one receives the next
		// location. Both were given the underlying coordinates in setUnderlying, and moveToNext
		// only overwrites expansion coordinates.
		PointLocationBuilder temp = currentLocationBuilder;
		currentLocationBuilder = nextLocationBuilder;
		nextLocationBuilder = temp;
		
		
		// Move to the next
		hasNext = moveToNext();
		

		return loc;
	}
	
	
	/**
	 * Sets the location in the builder to be returned at next call of next, using
	 * the coordinates defined by the current members on this location expanding iterator.
	 * <p>
	 * If there is an expansion procedure, and the procedure iterator cannot move to next,
	 * the method exits with returning false, leaving the next builder in an undetermined state.
	 * <p>
	 * This method does not update the current location builder.
	 * 
	 * @return true if another location has been returned, false otherwise.
	 */
	protected boolean setBuilderCoordinates(IPointLocationBuilder builder) {
		
		// Requires every currentMembers entry to be set. With no expanded hierarchies the loop
		// does nothing.
		int maxH = builderIndexes.length;
		for (int h = 0 ; h < maxH ; h++) {
			
			TIntArrayList hierBuilderIdxs = builderIndexes[h];
			int maxL = hierBuilderIdxs.size();
			for (int l = 0 ; l < maxL; l++) {
				
				int builderIdx = hierBuilderIdxs.getQuick(l);
				builder.setCoordinate(builderIdx,  currentMembers[h][l].getDiscriminator());
			}
		}
		
		
		// If there is an expansion procedure ...
		if (expansionProcedure != null) {

			// We put back all wildcards
			resetWilcardsOnProcedureLevels(builder);

			// Reset the procedure iterator
			expansionProcedureIt.reset(builder);
			
			if (expansionProcedureIt.hasNext()) {
				// Set the first next location if it has some
				expansionProcedureIt.setNext(builder);
				return true;
			} else {
				// Abort
				return false;
			}
		} else {
			// No expansion procedure
			return true;
		}
	}
	
	
	/** Detaches the expansion procedure's levels from the given builder, i.e. sets them to wildcard . */
	protected void resetWilcardsOnProcedureLevels(IPointLocationBuilder builder) {
			// Setting a dictionarized coordinate to -1 makes it a wildcard.
			TIntIterator it = expandedProcedureLevels.iterator();
	        while (it.hasNext()) {
	            int index = it.next();
	            
	            if(index >= 0) {
	            	builder.setDictionarizedCoordinate(index, -1);
	            }
	        }

	}
	
	
	/** {@inheritDoc}} */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	

	// -------- UNDERLYING LOCATION IMPLEMENTATION ----------
	

	/**
	 * Sets this position provider's underlying (immutable) location
	 * @return true if some location is found, false otherwise
	 */
	public boolean setUnderlying(ILocation underlying) {
		
		// Must run before the iterators are reset, because createIterator reads parentMembersPaths
		// through retrieveParentMember.
		setParentMembersPaths(underlying);
		
		// Now we set up the builders
		currentLocationBuilder.setCoordinatesFrom(underlying);
		nextLocationBuilder.setCoordinatesFrom(underlying);
				 

		// If no expansion levels, return the underlying as the only expanded
		if (iterators.length == 0) {
			// No hierarchy to expand: the underlying location alone is produced, or the locations
			// given by the procedure.
			return hasNext = setBuilderCoordinates(nextLocationBuilder);
		}
		
		// Otherwise, reset the iterators, and move to the next expanded member, if any.
		if (resetNextIteratorsAndBuilder(0, -1) || moveToNext()) {
			return hasNext = true;
		} else {
			return hasNext = false;
		}
	}
	

	/**
	 * Sets the {@link #parentMembersPaths} of this position provider,
	 * using the given underlying location to retrieve members.
	 */
	protected void setParentMembersPaths(ILocation underlyingLocation) {
		
		IHierarchicalMapping mapping = this.mapping;
		
		int numHiersToExpand = this.parentLevels.length;
		for (int i = 0 ; i < numHiersToExpand; i++) {
			
			parentMembersPaths[i] = new TIntObjectHashMap<>();
			
			
			TIntObjectMap<ILevelInfo> parentLevelsForCurrentHier = parentLevels[i];


			int hierIdx = i;
			// Returning true keeps the entry walk going.
			parentLevelsForCurrentHier.forEachEntry((childLevelIdx,parentLevel)->{
				
				if (parentLevel == null) {
					parentMembersPaths[hierIdx].put(childLevelIdx,ROOT_MEMBER_FLAG);
					
				} else if (parentLevel.getClassificationType().equals(ILevelInfo.ClassificationType.ALL)) {
					parentMembersPaths[hierIdx].put(childLevelIdx,ALL_MEMBER_FLAG);
					
				} else {
					int l = parentLevel.getOrdinal();

					// We must navigate from the parent level down to "this.parentLevel".
					int h = mapping.getHierarchyOrdinal(parentLevel.getHierarchyInfo())-1;
					
					// Coordinates for levels 0 to l inclusive, ending with the parent level
					// itself.
					Object[] path = new Object[l+1];
					
					// The list of indexes for which there is a range: * or Collection. The first range is detected, and that makes the parent a range.
					TIntList rangeCoordIndexes = new TIntArrayList();
					
					// If the current location of the underlying location is mounted up to the given depth,
					// use its values to fill the path
					
					if (underlyingLocation.getLevelDepth(h) > l) {
						for (int j = 0 ; j <= l ; j++) {
							Object coordinate = underlyingLocation.getCoordinate(h, j); //mounted
							
							if(coordinate == null || coordinate instanceof Collection) {
								// If the coordinate is a wildcard or a Collection, add the index to the list of indices of wildcard coordinates.
								rangeCoordIndexes.add(j);
							}
							
							path[j] = coordinate;
						}
						
						
					} else {
						// Use the scope and the position (for the expand level coordinates)
						// to use the posiition provider's scope to fill in the path
						
						// Here the parent level must be not expanded, i.e. the expansion wildcard on it must be -1.
						
						
						int wildcardIndex = currentLocationBuilder.getWildCardIndex(h, l);
						// The builder coordinate can stand for the parent only when the parent
						// level is not expanded, that is when it has no wildcard index.
						if (wildcardIndex != -1) {
							// Raise an error if this deviant situation occurs
							// The main reason why we raise an error on this situation is that the underlying location
							// (the coordinates passed to setUnderlying) does not match the level hierarchy expanded by this iterator.
							throw new IllegalStateException("Cannot extract path on hierarchy "+hierarchies[hierIdx]+" neither on the given location: "+underlyingLocation+" nor the scope "+currentLocationBuilder.getScope());
							
						} else {

							for (int j = 0 ; j <= l ; j++) {
								
								Object coordinate = currentLocationBuilder.readCoordinate(h, j);

								if(coordinate == null || coordinate instanceof Collection) {
									// If the coordinate is a wildcard or a Collection, add the index to the list of indices of wildcard coordinates.
									rangeCoordIndexes.add(j);
								}
								
								path[j] = coordinate; //Scope
							}
						}
					}
					
					// Range indexes are filled in later by retrieveParentMember from the current
					// members.
					parentMembersPaths[hierIdx].put(childLevelIdx, new Pair(path, rangeCoordIndexes));
				}
				return true;
			});

			
		}
		
	}
	

	/**
	 * Walks to the next location in the collection of possible expanded locations.
	 * If the expanded levels are exhausted, there is no more locations to return.
	 * 
	 * @return true if another location has been returned, false otherwise.
	 */
	protected boolean moveToNext() {
		

		// If there is an expansion procedure ...
		ILocationExpansionProcedure.IExpansionIterator expansionIt = this.expansionProcedureIt;
		// While the procedure still has locations, the member iterators stay put and only the
		// procedure levels change.
		if (expansionIt != null && expansionIt.hasNext()) {

			//Set the coordinates of the next location according to what was given by the next iterator
			
			IPointLocationBuilder builder = nextLocationBuilder;
			
			// Update the builder with the current values
			
			int maxH = builderIndexes.length;
			for (int h = 0 ; h < maxH ; h++) {
				
				TIntArrayList hierBuilderIdxs = builderIndexes[h];
				int maxL = hierBuilderIdxs.size();
				for (int l = 0 ; l < maxL; l++) {
					
					int builderIdx = hierBuilderIdxs.getQuick(l);
					builder.setCoordinate(builderIdx,  currentMembers[h][l].getDiscriminator());
				}
			}

			// Wildcards are restored first so coordinates left by the previous procedure step do
			// not remain.
			resetWilcardsOnProcedureLevels(builder);
			
			expansionIt.setNext(builder);
			
			// Set the first next location if it has some
			return true;
		} else {


			// Otherwise, walk through all levels, starting from the last
			Iterator<? extends IAxisMember>[][] iterators = this.iterators;
			
			// Odometer order: the deepest level of the last hierarchy advances first. After an
			// advance, all later positions are reset to their first child.
			int h = iterators.length-1; 
			for (; h >= 0; h--)  {
				
				int l = iterators[h].length-1;
				for (; l >= 0; l--) {
						
					Iterator<? extends IAxisMember> it = iterators[h][l];
					if (it != null && it.hasNext()) {
	
						currentMembers[h][l] = it.next();
						
						if (resetNextIteratorsAndBuilder(h, l)) {
							return true;
						} else {
							// Scan again from the last position, so that remaining siblings are visited.
							h = iterators.length;
							break;
						}
					}
				}
			}
			return false;
		}
	}
	
	
	/**
	 * Reset the expansion iterators following the given position (h,l),
	 * and set the values in the next location builder accordingly.
	 * <p>"following" means next position in the order defined by the iterators array.
	 * <p>
	 * If there are no more deeper expansion level to take into account, {@link #setBuilderCoordinates(IPointLocationBuilder)} is called.
	 * <p>
	 * This method does not modify the underlying copy.
	 * @return true if the builder has been set with coordinates, false if one of the expanded levels has no children to iterate. 
	 */
	protected boolean resetNextIteratorsAndBuilder(int startHier, int startLvl) {
		int prevHier = startHier, prevLvl = startLvl;
		while (true) {
			
			// The object for the next position
			int hier; int lvl;
			
			// The next position is the next level of the same hierarchy, else level 0 of the next
			// hierarchy.
			if (prevLvl+1 < iterators[prevHier].length) {
				// We can use the next element on the current hierarchy
				hier = prevHier; lvl = prevLvl+1;
			} else {
				// We can't: we move on the next hierarchy
				if (prevHier+1 < iterators.length) {
					// start again at level 0
					hier = prevHier+1; lvl = 0;
					
				} else {
					// Update the builder and return
					return setBuilderCoordinates(nextLocationBuilder);
					
				}
			}
			

			// get the children of the current member of the current level on its hierarchy
			Iterator<? extends IAxisMember> it = createIterator( hier, lvl);
			
			
			// reset the hierarchy iterator to the first of its children
			if (!it.hasNext()) {
				// An empty child set fails the reset, and this and later positions lose their
				// iterators.
				for (int h = hier; h < iterators.length; h++) {
					Arrays.fill(iterators[h], h == hier ? lvl : 0, iterators[h].length, null);
				}
				return false;
			}
			iterators[hier][lvl] = it;
			
			currentMembers[hier][lvl] = it.next();
			
			prevHier = hier;
			prevLvl = lvl;
		}
	}
	
	
	/**
	 * Creates an iterator over the children of the current member of the given level,
	 * on the given hierarchy.
	 * @param hier the hierarchy            ordinal of the level member
	 * @param lvl the level                 member to get children                 on
	 */
	protected Iterator<? extends IAxisMember> createIterator(int hier, int lvl) {

		// The current expanded parent member (using the hierarchy onto which the iterator iterates, and the current location of this provider)
		IAxisMember parentMember = retrieveParentMember(hier,lvl);
		
		// get the children of the current member of the current level on its hierarchy
		Iterator<? extends IAxisMember> it = hierarchies[hier].getChildrenIterator(parentMember);
		
		// If there is a restriction on member set on the target level ...
		Collection<Object> restriction = restrictions.get(hier).get(lvl);
		// The restriction comes from a Collection coordinate in the scope. Only children whose
		// discriminator it contains are returned.
		if (restriction != null) {
			// Restrict the child iterator
			it = new RestrictedIterator(it,restriction);
		}
		
		return it;
	}
	

	/**
	 * Retrieves the parent member of the given expansion level on the given hierarchy.
	 * 
	 * @param hier the index of the expanded hierarchy
	 * @param lvl the index of the expansion level on that hierarchy
	 */
	protected IAxisMember retrieveParentMember(int hier, int lvl) {
		
		// No entry means the parent is the current member of the previous expansion position.
		IPair<Object[],TIntList> parentMemberInfo = this.parentMembersPaths[hier].get(lvl);
		
		
		if (parentMemberInfo == null) {
			// If no parent path has been computed for the current expansion level,
			// its parent is the current member of the previous expansion level.
			
			assert !parentLevels[hier].containsKey(lvl) : "The following parent levels on hierarchy "+hier+" "+Arrays.toString(parentLevels[hier].keys())+" do not include "+lvl;
	
			
			// lvl is above 0 here, because position 0 of every hierarchy always has an entry.
			return currentMembers[hier][lvl-1];
		}
		
		
		// If we are at the root, return the root member of the hierarchy
		if (parentMemberInfo == ROOT_MEMBER_FLAG) {
			// Level -1 is taken as the root level, and its first member as the root member.
			return this.hierarchies[hier].retrieveMembers(-1).get(0);
		}
		
		
		Object[] parentMemberPath = parentMemberInfo.getLeft();
		TIntList rangeCoordIndexes = parentMemberInfo.getRight();
		
		
		// The k-th range index takes the discriminator of currentMembers[hier][k]. Example: path
		// [A, *, C] with range index 1 uses the member at position 0.
		if (rangeCoordIndexes != null && !rangeCoordIndexes.isEmpty()) {
			IAxisMember[] currentMembersOnHier = currentMembers[hier];
			// A copy keeps the wildcards in the stored path for the next call.
			Object[] completeParentMemberPath = Arrays.copyOf(parentMemberPath, parentMemberPath.length);
			
			// A one-element array so the anonymous procedure can update the counter.
			final int[] rangeCoordCount = new int[] {0};
			rangeCoordIndexes.forEach(new TIntProcedure() {
				@Override
				public boolean execute(int rangeCoordIndex) {
					Object setCoordinate = currentMembersOnHier[rangeCoordCount[0]].getDiscriminator();
					if(setCoordinate == null) {
						throw new IllegalStateException("The values of the current members should all have been set up to the following expansion level index (excluded) as seen by this iterator: "+lvl+".");
					}
					
					
					completeParentMemberPath[rangeCoordIndex] = setCoordinate;
					rangeCoordCount[0]++;
					return true;
				}
			});
			
			return retrieveUniqueMember(hier, completeParentMemberPath);
		}
		
		return retrieveUniqueMember(hier, parentMemberPath);
	}
	
	
	/**
	 * Retrieves a member from the parent member's unique path.
	 * 
	 * Throws an exception if the path cannot be retrieved to a unique member.
	 * 
	 * @param completePath the path to a unique member, terminated by the discriminator of the member (the last of the parent path values). 
	 */
	protected IAxisMember retrieveUniqueMember(int hier, Object[] completePath) {
		
		List<? extends IAxisMember> members = hierarchies[hier].retrieveMembers(completePath);
		// A null result, no match or several matches all throw.
		if(members != null && members.size() == 1) {
			return members.get(0);
		} else {
			throw new IllegalStateException("Illegal path on hierarchy "+hierarchies[hier]+": "+Arrays.deepToString(completePath));
		}
	}
	
	
	/**
	 * Filter iterator with a restriction.
	 * Iterates through the given underlying iterator over {@link IAxisMember}s, but only
	 * returns those whose {@link IAxisMember#getDiscriminator()} is contained in the restriction
	 * collection.  
	 */
	protected static class RestrictedIterator implements Iterator<IAxisMember> {
		
		/** The underlying iterator */
		protected final Iterator<? extends IAxisMember> underlying;
		
		/** The values that define the restriction */
		protected final Collection<Object> restrictions;
		
		/** The next descendant, or null */
		protected IAxisMember next;
		
		
		/** Constructor */
		public RestrictedIterator(Iterator<? extends IAxisMember> underlying, Collection<Object> restrictions) {
			this.underlying = underlying;
			this.restrictions = restrictions;
			// Look-ahead: the first matching member is fetched at construction.
			moveToNext();
		}
		
		/** Initialize or move to the next member that satisfies the restriction */
		protected void moveToNext() {
			while (underlying.hasNext()) {
				next = underlying.next();
				
				// Stop at the first member matching the restriction
				if (restrictions == null || restrictions.contains(next.getDiscriminator())) {
					return;
				}
			}
			next = null;
		}

		/** {@inheritDoc} */
		@Override
		public boolean hasNext() {
			// A null member from the underlying iterator also ends the iteration.
			return next != null;
		}

		/** {@inheritDoc} */
		@Override
		public IAxisMember next() {
			// The local copy is returned after the look-ahead has moved on.
			IAxisMember next = this.next;
			moveToNext();
			return next;
		}
		
		/** {@inheritDoc} */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
