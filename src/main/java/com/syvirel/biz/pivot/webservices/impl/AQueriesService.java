/*
 * Maps pivot-ID requests onto abstract hooks that subclasses implement, running each hook inside
 * an action passed to ActivePivotSyncUtils.activePivotSyncExec. Metadata requests (hierarchies,
 * default, child and level members) go through executeAction, which runs against the most recent
 * head and hands the hook an MdxCube built from the pivot and its heads. Aggregate and
 * drillthrough queries go through executeActionContextualy, which applies the query's context
 * values to the pivot, runs against pivot.getHead() and restores the earlier context snapshot in a
 * finally block. In both paths, exceptions raised while executing come back wrapped by
 * ServiceException.wrap with the pivot ID.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.fwk.services.ServiceException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.impl.RetrieveVersionsProcedure;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.HierarchyDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.webservices.IQueriesService;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Common part of services dealing with queries
 * </p>
 * 
 *
 */
public abstract class AQueriesService extends AManagerService implements IQueriesService {

	@Override
    public List<IEpoch> getRecordedEpochs(String pivotId, long fromEpoch) {
		// Throws before any history access if no manager is set or the ID matches no pivot.
		IMultiVersionActivePivot pivot = checkAndRetrievePivot(pivotId);
		
		// retrieve history versions
		IVersionHistory<? extends IActivePivotVersion> history = pivot.getVersionHistory();
		// The procedure is applied to each version of the history through forEachVersion; which
		// versions it keeps depends on how it uses fromEpoch.
		RetrieveVersionsProcedure<IActivePivotVersion> retrieval = new RetrieveVersionsProcedure<>(fromEpoch);
		history.forEachVersion(retrieval);
		
		List<IActivePivotVersion> recordedVersions = retrieval.getResult();
		
		// A null result from the procedure is passed on as null, not as an empty list; otherwise
		// there is one epoch per kept version, in the procedure's order.
		if(recordedVersions != null) {
			// construct the list of epochs
			List<IEpoch> recordedEpochs = new ArrayList<>(recordedVersions.size());
			for (IActivePivotVersion version : recordedVersions) {
				recordedEpochs.add(version.getEpoch());
			}
			return recordedEpochs;
		} else {
			return null;
		}
	}
	
	/**
	 * Executes an action while handling exception.
	 * 
	 * @param action
	 * The action to perform
	 * @param pivotId
	 * The pivot ID
	 * 
	 * @return The DTO that must be send back to the client.
	 */
	@SuppressWarnings("unchecked")
	protected <ResultType> ResultType executeAction(String pivotId, ActivePivotSyncUtils.IAction<ResultType, IMdxCube> action){
		IMultiVersionActivePivot pivot = checkAndRetrievePivot(pivotId);
		
		// The heads map is read once so that the chosen head and the cube below both come from
		// this same snapshot, even if heads change during the call.
		Map<String,? extends IHeadInfo<? extends IActivePivotVersion>> heads = pivot.getHeads();
		
		// Unchecked cast to the map type MdxCubeUtil expects; this is why the method suppresses
		// unchecked warnings.
		IActivePivotVersion mostRecent = MdxCubeUtil.getMostRecentHead((Map<String, IHeadInfo<IActivePivotVersion>>) heads);
		
		// The pivot lookup stays outside the try, so its exceptions reach the caller without being
		// wrapped.
		try {
			return ActivePivotSyncUtils.activePivotSyncExec(
					mostRecent,
					action,
					new MdxCube((IMultiVersionActivePivot) pivot, (Map<String, IHeadInfo<IActivePivotVersion>>) heads));
		} catch (Exception e) {
			// Every exception from the synchronised run, checked or not, is wrapped with the pivot
			// ID.
			throw ServiceException.wrap(e, pivotId);
		}
	}
	
	/**
	 * Executes an action on a given session while handling exceptions.
	 * 
	 * @param pivotId
	 * The pivot ID
	 * @param action
	 * The action to perform
	 * @return The DTO that must be sent back to the client.
	 */
	@SuppressWarnings("unchecked")
	protected <ResultType> ResultType executeActionContextualy(String pivotId,
			ActivePivotSyncUtils.IAction<ResultType, Void> action,
			List<? extends IContextValue> contextValues) {
		// Used by the aggregate and drillthrough queries, whose actions take only a session.
		IMultiVersionActivePivot pivot = checkAndRetrievePivot(pivotId);

		// apply context
		IContextSnapshot oldContext = ServicesUtil.applyContextValues(pivot,
				contextValues, true);
		
		// The head is read only after the context values are applied.
		IActivePivotVersion latest = pivot.getHead();

		try {
			// No cube is built here because the action's second type argument is Void.
			return ActivePivotSyncUtils.activePivotSyncExec(latest, action, null);
		} catch (Exception e) {
			// The finally block still runs after wrapping, so the previous context is restored
			// whether the action returns or throws.
			throw ServiceException.wrap(e, pivotId);
		} finally {
			// restore context
			ServicesUtil.replaceContextValues(pivot, oldContext);
		}
	}
    
    /**
	 * Executes an action on a given session while handling exceptions.
	 * 
	 * @param pivotId
	 * The pivot ID
	 * @param action
	 * The action to perform
	 * @return The DTO that must be sent back to the client.
	 */
	@SuppressWarnings("unchecked")
	protected <ResultType> ResultType executeActionContextualy(final String pivotId, 
			final List<? extends IContextValue> contextValues, ActivePivotSyncUtils.IAction<ResultType, IMdxCube> action) {
		// Overload told apart by argument order and action type: it gives the action a cube built
		// from the pivot alone, without the heads map the other path uses.
		IMultiVersionActivePivot pivot = checkAndRetrievePivot(pivotId);
		
		// apply context
		IContextSnapshot oldContext = ServicesUtil.applyContextValues(pivot, contextValues, true);
		
		IActivePivotVersion latest = pivot.getHead();
    	
		try {
			return ActivePivotSyncUtils.activePivotSyncExec(
					latest,
					action,
					new MdxCube(pivot));
		} catch (Exception e) {
			throw ServiceException.wrap(e, pivotId);
		} finally {
			// restore context
			ServicesUtil.replaceContextValues(pivot, oldContext);
        }
	}
    
	@Override
	public List<HierarchyDTO> retrieveAllHierarchies(final String pivotId) {
		// The session is ignored; only the cube reaches the subclass hook.
		return executeAction(pivotId, new ActivePivotSyncUtils.AAction<List<HierarchyDTO>,IMdxCube>(){
			@Override
			public List<HierarchyDTO> execute(IActivePivotSession session, IMdxCube cube){
				return AQueriesService.this.retrieveAllHierarchies(cube);
			}
		});
	}
	/**
	 * Called inside the synchronised run, with a cube over the most recent head.
	 */
	protected abstract List<HierarchyDTO> retrieveAllHierarchies(IMdxCube cube);
	
	@Override
	public List<HierarchyDTO> retrieveLocationHierarchies(final String pivotId) {
		return executeAction(pivotId, new ActivePivotSyncUtils.AAction<List<HierarchyDTO>,IMdxCube>(){
			@Override
			public List<HierarchyDTO> execute(IActivePivotSession session, IMdxCube cube){
				return AQueriesService.this.retrieveLocationHierarchies(cube);
			}
		});
	}
	protected abstract List<HierarchyDTO> retrieveLocationHierarchies(IMdxCube cube);
	
	@Override
	public List<MemberDTO> retrieveDefaultMembers(final String pivotId) {
		return executeAction(pivotId, new ActivePivotSyncUtils.AAction<List<MemberDTO>,IMdxCube>(){
			@Override
			public List<MemberDTO> execute(IActivePivotSession session, IMdxCube cube){
				return AQueriesService.this.retrieveDefaultMembers(cube);
			}
		});
	}
	protected abstract List<MemberDTO> retrieveDefaultMembers(IMdxCube cube);
	
	
    @Override
    public List<AggregateDTO> execute(final IGetAggregatesQuery query) {
        // Putting the context values last selects the session-only overload, not the cube-taking
        // one.
        return executeActionContextualy(query.getPivotId(), new ActivePivotSyncUtils.ASimpleAction<List<AggregateDTO>>() {
            @Override
            public List<AggregateDTO> execute(IActivePivotSession session) {
                // Passes the version held by the session, so the hook sees the head read after the
                // context was applied.
                return AQueriesService.this.execute(session.getActivePivot(), query);
            }
        }, query.getContextValues());
    }
    /**
     * Implementations receive the version the query runs on and read its parameters from the
     * query.
     */
    protected abstract List<AggregateDTO> execute(IActivePivotVersion pivot, IGetAggregatesQuery query);

    @Override
    public List<DrillthroughHeaderDTO> execute(final IDrillthroughHeadersQuery query) {
        return executeActionContextualy(query.getPivotId(), new ActivePivotSyncUtils.ASimpleAction<List<DrillthroughHeaderDTO>>() {
            @Override
            public List<DrillthroughHeaderDTO> execute(IActivePivotSession session) {
                // Same pattern as the aggregates query: context from the query, version from the
                // session.
                return AQueriesService.this.execute(session.getActivePivot(), query);
            }
        }, query.getContextValues());
    }
    protected abstract List<DrillthroughHeaderDTO> execute(IActivePivotVersion pivot, IDrillthroughHeadersQuery query);

    @Override
    public DrillthroughResultDTO execute(final IDrillthroughQuery query) {
        return executeActionContextualy(query.getPivotId(), new ActivePivotSyncUtils.ASimpleAction<DrillthroughResultDTO>() {
            @Override
            public DrillthroughResultDTO execute(IActivePivotSession session) {
                // The drillthrough query's own context values were applied before this runs and
                // are undone after it.
                return AQueriesService.this.execute(session.getActivePivot(), query);
            }
        }, query.getContextValues());
    }
    protected abstract DrillthroughResultDTO execute(IActivePivotVersion pivot, IDrillthroughQuery query);
    
	/**
	 * Parameters are final because the anonymous action captures them.
	 */
	@Override
    public AxisMemberDTO[] retrieveChildMembers(final String pivotId, final String dimension, final String hierarchy, final AxisMemberDTO member) {
		return executeAction(pivotId, new ActivePivotSyncUtils.AAction<AxisMemberDTO[],IMdxCube>(){
			@Override
			public AxisMemberDTO[] execute(IActivePivotSession session, IMdxCube cube) {
				// The member passed in is handed on unchanged to the hook, which resolves its
				// children against the cube.
				return AQueriesService.this.retrieveChildMembers(cube, dimension, hierarchy, member);
			}
		});
    }
	protected abstract AxisMemberDTO[] retrieveChildMembers(IMdxCube cube, String dimension, String hierarchy, AxisMemberDTO member);

    @Override
    public AxisMemberDTO[] retrieveMembers(final String pivotId, final String dimension, final String hierarchy, final String level) {
    	// Runs, like the other member lookups, against the most recent head with no query context
    	// applied.
    	return executeAction(pivotId, new ActivePivotSyncUtils.AAction<AxisMemberDTO[],IMdxCube>(){
			@Override
			public AxisMemberDTO[] execute(IActivePivotSession session, IMdxCube cube) {
				return AQueriesService.this.retrieveMembers(cube, dimension, hierarchy, level);
			}
		});
    }
    /**
     * Returns the members of the given level; the result type matches retrieveChildMembers.
     */
    protected abstract AxisMemberDTO[] retrieveMembers(IMdxCube cube, String dimension, String hierarchy, String level);
}
