package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.dto.AxisDTO;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.biz.pivot.dto.AxisPositionDTO;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.dto.HierarchyDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.dto.Path;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.ICellSetDTOState;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.biz.pivot.webservices.impl.CellSetDTOState;
import com.syvirel.biz.pivot.webservices.impl.CellSetState;
import com.syvirel.biz.pivot.webservices.impl.QueriesService;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.ICellCursor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.impl.SelectStatementResolver;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxesIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetInfo;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Helper class for streaming MDX queries executed through a context.
 */
public class MdxStreamHelper {

	public static final IMdxMemberProperty MEMBER_CAPTION_PROP = MdxMemberProperties.getProperty("MEMBER_CAPTION");

	/**
	 * Executes contextually the given MDX query with provided context values.
	 * <p>
	 */
	public static MdxCellSet executeContextually(IActivePivotManager manager,
			IMDXQuery mdxQuery,
			IMdxStreamIdentifier id) throws MdxException {

		// Create a catalog supporting all the available pivots
		ICatalog catalog = (ICatalog) Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
		return _executeContextually(catalog, mdxQuery, id);
	}

	/**
	 * Executes contextually the MDX query with provided context values.
	 * <p>
	 */
	public static MdxCellSet executeContextually(IMultiVersionActivePivot activePivot, IMDXQuery mdxQuery) throws MdxException {
		// The catalog exposes only this one pivot, keyed by its id.
		ICatalog catalog = (ICatalog) Registry.create(ICatalog.class, "catalog", Collections.singletonMap(activePivot.getId(), activePivot));
		return _executeContextually(catalog, mdxQuery, null);
	}

	protected static MdxCellSet _executeContextually(final ICatalog catalog,
			final IMDXQuery mdxQuery,
			IMdxStreamIdentifier id) throws MdxException {

		// A null or empty MDX string is not executed; the caller receives null.
		if (mdxQuery.getContent() != null && mdxQuery.getContent().length() > 0) {
			BasicSelectExecutor selectExecutor = new BasicSelectExecutor(catalog, mdxQuery.getContent(), null);
			IMultiVersionActivePivot pivot = selectExecutor.parseAndGetPivot();

			IContextSnapshot oldContext;
			// With no stream identifier, the query's own context values are applied. Otherwise the
			// identifier's snapshot is merged into the pivot context. Both branches return the
			// context to restore afterwards.
			if (id == null) {
				// If no identifier is provided, it means that we want to apply the given Context Values as is
				oldContext = ServicesUtil.applyContextValues(pivot, mdxQuery.getContextValues(), true);
			} else {
				// Otherwise ensure that the context snapshot is included into the one held by the pivot
				oldContext = ContextUtils.ensureContext(pivot.getContext(), id.getContextSnapshot());
			}

			try {
				selectExecutor.executeAfterParse(pivot);
				return selectExecutor.getResult();
			} finally {
				// Restores the previous context even when execution throws, so the shared pivot
				// does not keep this query's context values.
				ServicesUtil.replaceContextValues(pivot.getContext(), oldContext);
			}
		} else {
			return null;
		}
	}

	/**
	 * Executes contextually the given MDX query with provided context values.
	 * <p>
	 */
	public static IFutureQueryResult<MdxCellSet> executeContextuallyAsync(CountedCompleter<?> completer,
			IActivePivotManager manager,
			IMDXQuery mdxQuery,
			IMdxStreamIdentifier id) throws MdxException {

		// Same rule as the synchronous path: null or empty content yields null and no catalog is
		// created.
		if (mdxQuery.getContent() != null && mdxQuery.getContent().length() > 0) {

			// Create a catalog supporting all the available pivots
			ICatalog catalog = (ICatalog) Registry.create(ICatalog.class, "catalog", manager.getActivePivots());

			BasicSelectExecutor selectExecutor = new BasicSelectExecutor(catalog, mdxQuery.getContent(), null);
			IMultiVersionActivePivot pivot = selectExecutor.parseAndGetPivot();

			IContextSnapshot oldContext;
			if (id == null) {
				// If no identifier is provided, it means that we want to apply the given Context Values as is
				oldContext = ServicesUtil.applyContextValues(pivot, mdxQuery.getContextValues(), true);
			} else {
				// Otherwise ensure that the context snapshot is included into the one held by the pivot
				oldContext = ContextUtils.ensureContext(pivot.getContext(), id.getContextSnapshot());
			}

			try {
				return selectExecutor.executeAfterParseAsync(completer, pivot.getHeads());
			} finally {
				// The previous context is restored as soon as the asynchronous call returns.
				ServicesUtil.replaceContextValues(pivot.getContext(), oldContext);
			}
		} else {
			return null;
		}
	}

	public static IMeasuresProvider resolveQueryMeasures(IMultiVersionActivePivot pivot, IMDXQuery query) throws MdxException {
		String mdx = query.getContent();
		try {
			ISelectStatement statement = MdxParsingUtils.parseSelect(mdx);

			IMdxCube cube = new MdxCube(pivot);
			SelectStatementResolver resolver = new SelectStatementResolver(cube, null);
			resolver.resolve(statement);

			// The measures provider is built from the measures that resolving the statement marked
			// as active on the cube, so resolve must run first.
			return cube.getVersion().createMeasuresProvider(cube.getActiveMeasures());

		} catch (Exception e) {
			// Any failure while parsing or resolving is rethrown as an MdxException carrying the
			// query text.
			throw new MdxException(mdx, e);
		}
	}

	/**
	 * Updates the passed CellSetDTOState using the source and returns a new streamable CellSetDTO
	 * using the source CellSetDTO and CellSetDTOState
	 * 
	 * @param toUpdate the state to be updated using the source CellSetDTOState
	 * @param source the source used to update the toUpdateState
	 * @return a new streamable CellSetDTO computed from the source CellSetDTO and CellSetDTOState
	 * @see CellSetDTOState
	 */
	@Deprecated
	public static CellSetDTO upgradeState(ICellSetDTOState toUpdate, ICellSetDTOState source, boolean withAxis) {
		// Both states must be non-null CellSetDTOState instances; anything else raises
		// IllegalStateException.
		if(toUpdate!=null && source!=null && toUpdate instanceof CellSetDTOState && source instanceof CellSetDTOState) {
			CellSetDTOState sToUpdate = (CellSetDTOState) toUpdate;
			CellSetDTOState sSource = (CellSetDTOState) source;
			// Computes the cell delta before the state's properties and default members are
			// overwritten with the source's.
			List<CellDTO> outputCells = sToUpdate.getCellsFollower().integrateNewResultForNewState(sSource, true);
			// properties always certified
			sToUpdate.setCellProperties(sSource.getCellProperties());
			sToUpdate.setDefaultMembers(sSource.getDefaultMembers());
			// if cells only, return a CellSetDTO without axes nor default members
			if(withAxis)
				return new CellSetDTO(sSource.getAxesDTO(),sSource.getSlicerAxisDTO(),sSource.getDefaultMembers(),outputCells,sSource.getCellProperties());
			else
				return new CellSetDTO(null, null, null, outputCells, source.getCellProperties());
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Updates the passed CellSetState using the source and returns a new streamable CellSetDTO
	 * using the source CellSetState
	 * 
	 * @param toUpdateCellState the state to be updated using the source CellSetState
	 * @param sourceCellState the source used to update the toUpdateCellState
	 * @return a new streamable CellSetDTO computed from the source CellSetState
	 * @see CellSetState
	 */
	public static CellSetDTO upgradeState(CellSetState toUpdateCellState, CellSetState sourceCellState, boolean withAxis) {
		// A null state on either side raises IllegalStateException.
		if(toUpdateCellState!=null && sourceCellState !=null) {
			// Computes the cell delta first; the remaining setters then copy the source's epoch,
			// axes and metadata into the state being updated.
			List<CellDTO> outputCells = toUpdateCellState.getCellsFollower().integrateNewResultForNewState(sourceCellState, true);
			
			toUpdateCellState.setEpoch(sourceCellState.getEpoch());
			toUpdateCellState.setCubeName(sourceCellState.getCubeName());
			toUpdateCellState.setAxes(sourceCellState.getAxes());
			toUpdateCellState.setSlicerAxis(sourceCellState.getSlicerAxis());
			toUpdateCellState.setDefaultMembers(sourceCellState.getDefaultMembers());
			// properties always certified
			toUpdateCellState.setCellProperties(sourceCellState.getCellProperties());
			toUpdateCellState.setAxesMemberChildrenCount(sourceCellState.getAxesMemberChildrenCount());
			toUpdateCellState.setSlicerAxisMemberChildrenCount(sourceCellState.getSlicerAxisMemberChildrenCount());
			
			List<String> cellProps = cellPropertiesAsString(sourceCellState.getCellProperties());
			
			final CellSetDTO cellSetDto;
			// if cells only, return a CellSetDTO without axes nor default members
			if(withAxis) {
				// Convert members to DTO and remove AllMembers
				List<IMdxMember> defaultMembers = removeAllMembers(sourceCellState.getDefaultMembers());
				
				List<MemberDTO> defaultMem = toDTO(defaultMembers);
				final CellSetState.CellSetStateAxesIterator advancedIt =
						new CellSetState.CellSetStateAxesIterator(
								new StreamingCellSetInfo(sourceCellState), sourceCellState.getAxes(), sourceCellState.getSlicerAxis(),
								sourceCellState.getAxesMemberChildrenCount(), sourceCellState.getSlicerAxisMemberChildrenCount());
				
				List<AxisDTO> axes = new ArrayList<>(2);
				AxisDTO slicerAxis = null;
				
				while (advancedIt.hasNextAxis()) {
					advancedIt.nextAxis();
					
					// A negative axis index denotes the slicer axis. At most one slicer is kept; a
					// later one would replace an earlier one.
					if (advancedIt.getAxisIndex() >= 0) {
						axes.add(toDTO(advancedIt));
					} else {
						slicerAxis = toDTO(advancedIt);
					}
				}
				cellSetDto = new CellSetDTO(axes,slicerAxis,defaultMem,outputCells, cellProps);
			} else {
				cellSetDto = new CellSetDTO(null, null, null, outputCells, cellProps);
			}
			
			return cellSetDto;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Converts a MDXCellSet into an CellSetDTO without streaming or updating any state
	 * 
	 * @param result the result to be converted to a CellSetDTO
	 * @param cellsOnly if true the returned CellSetDTO does not contain AxisDTOs
	 * @return a new streamable CellSetDTO computed from the source
	 * @see CellSetDTO
	 */
	public static CellSetDTO convertToCellSetDTO(MdxCellSet result, boolean cellsOnly) {
		return convertToCellSetDTOAndUpdate(result, cellsOnly, (CellSetState) null);
	}

	public static IPair<List<String>, Boolean> extractUsefullCellProperties(IMdxCellProperty[] properties) {

		// The right side defaults to FALSE and becomes TRUE only if FORMATTED_VALUE is requested.
		// The left side stays null when no other property remains.
		Pair<List<String>, Boolean> result = new Pair<>(null, Boolean.FALSE);

		List<String> cellProperties = null;
		for (IMdxCellProperty p : properties) {

			// VALUE and CELL_ORDINAL are never listed because each CellDTO carries them directly.
			// FORMATTED_VALUE is reported through the boolean only.
			if (!MdxCellProperty.VALUE.name().equals(p.getName()) && !MdxCellProperty.CELL_ORDINAL.name().equals(p.getName())) {
				// Add all properties except value and cell ordinal which are sent separately
				// if the formatted value was asked, just set the boolean to true
				if (MdxCellProperty.FORMATTED_VALUE.name().equals(p.getName())) {
					result.setRight(Boolean.TRUE);
				} else {
					if (cellProperties == null) {
						cellProperties = new ArrayList<>(2);
					}
					cellProperties.add(p.getName());
				}
			}
		}

		assert result.getRight() != null;

		result.setLeft(cellProperties);
		return result;
	}

	public static IPair<List<IMdxCellProperty>, Boolean> extractUsefulCellProperties(IMdxCellProperty[] properties) {

		Pair<List<IMdxCellProperty>, Boolean> result = new Pair<>(null, Boolean.FALSE);

		List<IMdxCellProperty> cellProperties = null;
		for (IMdxCellProperty p : properties) {

			if (!MdxCellProperty.VALUE.name().equals(p.getName()) && !MdxCellProperty.CELL_ORDINAL.name().equals(p.getName())) {
				// Add all properties except value and cell ordinal which are sent separately
				// if the formatted value was asked, just set the boolean to true
				if (MdxCellProperty.FORMATTED_VALUE.name().equals(p.getName())) {
					result.setRight(Boolean.TRUE);
				} else {
					if (cellProperties == null) {
						cellProperties = new ArrayList<>(2);
					}
					cellProperties.add(p);
				}
			}
		}

		assert result.getRight() != null;

		result.setLeft(cellProperties);
		return result;
	}

	public static List<Object> extractCellPropertiesValues(final ICellCursor it, final List<String> cellProperties) {

		// A null property list yields null, not an empty list, so cells without extra properties
		// carry no property values.
		if (null == cellProperties) {
			return null;
		}

		final List<Object> cProperties = new ArrayList<>(cellProperties.size());

		for (String p : cellProperties) {
			// Values are returned in the same order as the property names.
			cProperties.add(it.getPropertyValue(p));
		}

		return cProperties;
	}

	/**
	 * Converts the passed MDXCellSet to a CellSetDTO and updates a CellSetDTOState if passed
	 * 
	 * @param result the result to be converted to a CellSetDTO
	 * @param cellsOnly if true the returned CellSetDTO does not contain AxisDTOs
	 * @param stateToUpdate the {@link CellSetDTOState} to be updated using the source
	 * @return a new streamable CellSetDTO computed from the source CellSetDTOState
	 * @see CellSetDTOState
	 */
	@Deprecated
	public static CellSetDTO convertToCellSetDTOAndUpdate(MdxCellSet result, boolean cellsOnly, CellSetDTOState stateToUpdate) {

		// Create the DTO
		final CellSetDTO cellset = new CellSetDTO();

		// Convert axes and append them to dto (the slicer axis is kept apart from the other axes)
		if (!cellsOnly) {
			// StreamingCellSetInfo must be used here to keep DISPLAY_INFO property
			final MdxCellSetAxesIterator advancedIt =
					new MdxCellSetAxesIterator(new StreamingCellSetInfo(result), result);

			List<AxisDTO> axes = new ArrayList<>(2);
			AxisDTO slicerAxis = null;

			while (advancedIt.hasNextAxis()) {
				advancedIt.nextAxis();
				if (advancedIt.getAxisIndex() >= 0) {
					axes.add(toDTO(advancedIt));
				} else {
					slicerAxis = toDTO(advancedIt);
				}
			}

			cellset.setSlicerAxis(slicerAxis);
			cellset.setAxes(axes);

			// Convert members to DTO and remove AllMembers
			List<IMdxMember> defaultMembers = removeAllMembers(result.getDefaultMembers());
			cellset.setDefaultMembers(toDTO(defaultMembers));

			// The state is updated only when axes were converted, so in cells-only mode the state
			// keeps its previous axes.
			if (null != stateToUpdate) {
				stateToUpdate.setSlicerAxisDTO(slicerAxis);
				stateToUpdate.setAxesDTO(axes);
				stateToUpdate.setDefaultMembers(cellset.getDefaultMembers());
			}
		}

		// Extract interesting cell properties and if needed apply the continuous query follower strategy
		IPair<List<String>, Boolean> p = extractUsefullCellProperties(result.getCellProperties());
		List<String> cellProperties = p.getLeft();
		boolean needFmtValue = p.getRight();

		// Add cell properties
		cellset.setCellProperties(cellProperties);

		// Without a state, every non-empty cell is emitted. With a state, the follower returns
		// only the changes from its last known result.
		if (null == stateToUpdate) {
			// Convert cells and append them to dto
			List<CellDTO> cells = new ArrayList<>(result.getCellCount());
			StreamingCellIterator cellIterator = new StreamingCellIterator(result);
			CellDTO cellDTO;
			Object newValue;

			while (cellIterator.hasNextCell()) {
				cellIterator.nextCell();
				if (cellIterator.getCellIsNull()) {
					// No need to create cells with an empty value
					continue;
				}
				List<Object> cProperties = extractCellPropertiesValues(cellIterator, cellProperties);

				newValue = cellIterator.getValue();
				if (newValue instanceof Throwable) {
					// A throwable cell value is sent as the joined messages of its cause chain
					// rather than as the object.
					newValue = extractThrowableMessages((Throwable) newValue);
				}

				cellDTO = new CellDTO(cellIterator.getCellOrdinal(), newValue, needFmtValue ? cellIterator.getFormattedValue() : null, null, cProperties);
				cells.add(cellDTO);
			}
			cellset.setCells(cells);
		} else {
			// Continuous query follower strategy
			cellset.setCells(stateToUpdate.getCellsFollower().integrateNewResultForCellSetEvent(result, cellProperties, needFmtValue));
			// The epoch is recorded only after the follower has integrated the new result.
			stateToUpdate.setEpoch(result.getEpoch());
			stateToUpdate.setCellProperties(cellProperties);
		}

		return cellset;
	}

	/**
	 * Converts the passed MDXCellSet to a CellSetDTO and updates a CellSetState if passed
	 * 
	 * @param result the result to be converted to a CellSetDTO
	 * @param cellsOnly if true the returned CellSetDTO does not contain AxisDTOs
	 * @param stateToUpdate the {@link CellSetState} to be updated using the source
	 * @return a new streamable CellSetDTO computed from the source CellSetState
	 * @see CellSetState
	 */
	public static CellSetDTO convertToCellSetDTOAndUpdate(MdxCellSet result, boolean cellsOnly, CellSetState stateToUpdate) {

		// Create the DTO
		final CellSetDTO cellset = new CellSetDTO();

		// Convert axes and append them to dto (the slicer axis is kept apart from the other axes)
		if (!cellsOnly) {
			// StreamingCellSetInfo must be used here to keep DISPLAY_INFO property
			final MdxCellSetAxesIterator advancedIt =
					new MdxCellSetAxesIterator(new StreamingCellSetInfo(result), result);

			List<AxisDTO> axes = new ArrayList<>(2);
			List<int[][]> axesMemberChildrenCount = new ArrayList<>(2);
			int[][] slicerAxisMemberChildrenCount = null;
			AxisDTO slicerAxis = null;

			while (advancedIt.hasNextAxis()) {
				advancedIt.nextAxis();
				if (advancedIt.getAxisIndex() >= 0) {
					IPair<int[][], AxisDTO> axesDto = toDTOAndMemberChildrenCount(advancedIt);
					axes.add(axesDto.getRight());
					axesMemberChildrenCount.add(axesDto.getLeft());
				} else {
					IPair<int[][], AxisDTO> axesDto = toDTOAndMemberChildrenCount(advancedIt);
					slicerAxis = axesDto.getRight();
					slicerAxisMemberChildrenCount = axesDto.getLeft();
				}
			}

			cellset.setSlicerAxis(slicerAxis);
			cellset.setAxes(axes);

			// Convert members to DTO and remove AllMembers
			List<IMdxMember> defaultMembers = removeAllMembers(result.getDefaultMembers());
			cellset.setDefaultMembers(toDTO(defaultMembers));

			// Stores the raw axes and default members, including All members, whereas the DTO gets
			// the list without All members.
			if (null != stateToUpdate) {
				stateToUpdate.setAxes(result.getAxes());
				stateToUpdate.setSlicerAxis(result.getSlicerAxis());
				stateToUpdate.setDefaultMembers(result.getDefaultMembers());
				stateToUpdate.setAxesMemberChildrenCount(axesMemberChildrenCount);
				stateToUpdate.setSlicerAxisMemberChildrenCount(slicerAxisMemberChildrenCount);
			}
		}

		// Extract interesting cell properties and if needed apply the continuous query follower strategy
		IPair<List<IMdxCellProperty>, Boolean> p = extractUsefulCellProperties(result.getCellProperties());
		List<IMdxCellProperty> cellProps = p.getLeft();
		List<String> cellProperties;
		if (cellProps != null) {
			cellProperties = new ArrayList<>(cellProps.size());
			for (IMdxCellProperty cellProp : cellProps) {
				cellProperties.add(cellProp.getName());
			}
		} else {
			cellProperties = null;
		}
		boolean needFmtValue = p.getRight(); 

		// Add cell properties
		cellset.setCellProperties(cellProperties);

		if (null == stateToUpdate) {
			// Convert cells and append them to dto
			List<CellDTO> cells = new ArrayList<>(result.getCellCount());
			StreamingCellIterator cellIterator = new StreamingCellIterator(result);
			CellDTO cellDTO;
			Object newValue;

			while (cellIterator.hasNextCell()) {
				cellIterator.nextCell();
				if (cellIterator.getCellIsNull()) {
					// No need to create cells with an empty value
					continue;
				}
				List<Object> cProperties = extractCellPropertiesValues(cellIterator, cellProperties);

				newValue = cellIterator.getValue();
				if (newValue instanceof Throwable) {
					newValue = extractThrowableMessages((Throwable) newValue);
				}

				cellDTO = new CellDTO(cellIterator.getCellOrdinal(), newValue, needFmtValue ? cellIterator.getFormattedValue() : null, null, cProperties);
				cells.add(cellDTO);
			}
			cellset.setCells(cells);
		} else {
			// Continuous query follower strategy
			cellset.setCells(stateToUpdate.getCellsFollower().integrateNewResultForCellSetEvent(result, cellProperties, needFmtValue));
			stateToUpdate.setEpoch(result.getEpoch());
			stateToUpdate.setCubeName(result.getCube());
			stateToUpdate.setSelectStatement(result.getStatement());
			// An empty array is stored instead of null when no extra properties exist.
			stateToUpdate.setCellProperties(cellProps != null ? cellProps.toArray(new IMdxCellProperty[0]) : new IMdxCellProperty[0]);
		}

		return cellset;
	}

	public static String extractThrowableMessages(Throwable thr) {

		StringBuffer strBuf = new StringBuffer();

		// In some cases the top-level Throwable thrown by the Pivot actually corresponds to a technical error
		// and not to the business one, which is nested in sub-Throwables.
		for (Throwable locThr = thr; locThr != null; locThr = locThr.getCause()) {
			strBuf.append(locThr.getClass().getSimpleName()
					+ ": "
					+ locThr.getMessage()
					+ " | ");
		}
		// Drops the trailing " | " (3 characters) after the last message. The loop always runs
		// once for a non-null argument, so the buffer holds at least that many characters. For
		// example, a wrapper around a cause gives "IllegalStateException: boom |
		// ArithmeticException: / by zero".
		strBuf.delete(strBuf.length() - 3, strBuf.length());

		return strBuf.toString();
	}

	/**
	 * Converts query result into a list of CellDTO and updates the given state accordingly.
	 * 
	 * @param result the streaming query's result
	 * @param stateToUpdate the streaming query's state
	 * @return the delta of results since last query execution
	 */
	@Deprecated
	public static List<CellDTO> convertToCellsDTOAndUpdate(MdxCellSet result, CellSetDTOState stateToUpdate) {
		IPair<List<String>, Boolean> p = extractUsefullCellProperties(result.getCellProperties());

		List<String> cellProperties = p.getLeft();
		boolean needFmtValue = p.getRight();

		List<CellDTO> cells = stateToUpdate.getCellsFollower().integrateNewResultForCellsEvent(result, cellProperties, needFmtValue);
		stateToUpdate.setEpoch(result.getEpoch());
		stateToUpdate.setCellProperties(cellProperties);

		return cells;
	}

	/**
	 * Converts query result into a list of CellDTO and updates the given state accordingly.
	 * 
	 * @param result the streaming query's result
	 * @param stateToUpdate the streaming query's state
	 * @return the delta of results since last query execution
	 */
	public static List<CellDTO> convertToCellsDTOAndUpdate(MdxCellSet result, CellSetState stateToUpdate) {
		IPair<List<IMdxCellProperty>, Boolean> p = extractUsefulCellProperties(result.getCellProperties());
		
		List<IMdxCellProperty> cellProps = p.getLeft();
		List<String> cellProperties;
		if (cellProps != null) {
			cellProperties = new ArrayList<>(cellProps.size());
			for (IMdxCellProperty cellProp : cellProps) {
				cellProperties.add(cellProp.getName());
			}
		} else {
			cellProperties = null;
		}
		boolean needFmtValue = p.getRight();

		List<CellDTO> cells = stateToUpdate.getCellsFollower().integrateNewResultForCellsEvent(result, cellProperties, needFmtValue);
		stateToUpdate.setEpoch(result.getEpoch());
		// As above, an empty array stands in for "no properties".
		stateToUpdate.setCellProperties(cellProps==null ? new IMdxCellProperty[0] : cellProps.toArray(new IMdxCellProperty[0]));

		return cells;
	}

	/**
	 * Converts query result into a list of CellDTO and updates the given state accordingly.
	 * 
	 * @param epoch the view's epoch
	 * @param it the streaming query's result iterator
	 * @param stateToUpdate the streaming query's state
	 * @return the delta of results since last query execution
	 */
	@Deprecated
	public static List<CellDTO> convertToCellsDTOAndUpdate(
			IEpoch epoch,
			CellPlanResult.ICellPlanResultIterator it,
			CellSetDTOState stateToUpdate) {

		IPair<List<String>, Boolean> p = extractUsefullCellProperties(it.getCellProperties());
		List<String> cellProperties = p.getLeft();
		boolean needFmtValue = p.getRight();

		// This path only refreshes cells that the follower already knows, so the state's epoch is
		// advanced without touching its cell properties.
		List<CellDTO> cells = stateToUpdate.getCellsFollower().integrateNewResultNoNewCell(it, cellProperties, needFmtValue);
		stateToUpdate.setEpoch(epoch);

		return cells;
	}

	/**
	 * Converts query result into a list of CellDTO and updates the given state accordingly.
	 * 
	 * @param epoch the view's epoch
	 * @param it the streaming query's result iterator
	 * @param stateToUpdate the streaming query's state
	 * @return the delta of results since last query execution
	 */
	public static List<CellDTO> convertToCellsDTOAndUpdate(
			IEpoch epoch,
			CellPlanResult.ICellPlanResultIterator it,
			CellSetState stateToUpdate) {
		IPair<List<IMdxCellProperty>, Boolean> p = extractUsefulCellProperties(it.getCellProperties());
		
		List<IMdxCellProperty> cellProps = p.getLeft();
		List<String> cellProperties;
		if (cellProps != null) {
			cellProperties = new ArrayList<>(cellProps.size());
			for (IMdxCellProperty cellProp : cellProps) {
				cellProperties.add(cellProp.getName());
			}
		} else {
			cellProperties = null;
		}
		boolean needFmtValue = p.getRight();

		List<CellDTO> cells = stateToUpdate.getCellsFollower().integrateNewResultNoNewCell(it, cellProperties, needFmtValue);
		stateToUpdate.setEpoch(epoch);

		return cells;
	}

	public static AxisDTO toDTO(MdxCellSetAxesIterator it) {

		// Retrieves axe and property filter
		final IMdxCellSetAxis axis = MdxCellSetAxesIterator.getCurrentAxis(it);
		// The filter records the member property names actually exposed. DISPLAY_INFO is rejected
		// by it, so that name never appears in the axis DTO.
		final StreamingPropertyFilter filter = new StreamingPropertyFilter();
		it.filterProperties(filter);

		// Creates hierarchy DTOs
		final IHasDimensionality dimensionality = axis.getDimensionality();
		final int hierarchyCount = dimensionality.getHierarchyCount();
		final List<HierarchyDTO> hierarchies = new ArrayList<>(hierarchyCount);
		for (int i = 0; i < hierarchyCount; i++) {
			final IMdxHierarchy hier = dimensionality.getHierarchy(i);
			hierarchies.add(new HierarchyDTO(hier.getDimension().getName(), hier.getName(), hier.getOrdinal()));
		}

		// Create positions DTOs
		final List<AxisPositionDTO> axisPositions = new ArrayList<>(axis.getTupleCount());
		while (it.hasNextPosition()) {
			it.nextPosition();
			final List<AxisMemberDTO> members = new ArrayList<>(hierarchyCount);
			while (it.hasNextMember()) {
				it.nextMember();
				final AxisMemberDTO m = toMemberDTO(it);
				members.add(m);
			}
			axisPositions.add(new AxisPositionDTO(members));
		}

		// Create the axis DTO
		final List<String> memberProperties =
				(null == filter.getProperties()) ? null : new ArrayList<>(filter.getProperties());
		return new AxisDTO(axis.getName().getIndex(), hierarchies, axisPositions, memberProperties);
	}

	public static IPair<int[][], AxisDTO> toDTOAndMemberChildrenCount(MdxCellSetAxesIterator it) {

		// Retrieves axe and property filter
		final IMdxCellSetAxis axis = MdxCellSetAxesIterator.getCurrentAxis(it);
		final StreamingPropertyFilter filter = new StreamingPropertyFilter();
		it.filterProperties(filter);

		// Creates hierarchy DTOs
		final IHasDimensionality dimensionality = axis.getDimensionality();
		final int hierarchyCount = dimensionality.getHierarchyCount();
		final List<HierarchyDTO> hierarchies = new ArrayList<>(hierarchyCount);
		for (int i = 0; i < hierarchyCount; i++) {
			final IMdxHierarchy hier = dimensionality.getHierarchy(i);
			hierarchies.add(new HierarchyDTO(hier.getDimension().getName(), hier.getName(), hier.getOrdinal()));
		}

		// Create positions DTOs
		final List<AxisPositionDTO> axisPositions = new ArrayList<>(axis.getTupleCount());
		// Holds one row per tuple on the axis, each row with one entry per hierarchy. This assumes
		// the iterator yields exactly getTupleCount() positions and at most hierarchyCount members
		// per position; otherwise the indexes overflow.
		final int[][] axisMemberChildrenCount = new int[axis.getTupleCount()][];
		int positionIndex = 0;
		while (it.hasNextPosition()) {
			it.nextPosition();
			final List<AxisMemberDTO> members = new ArrayList<>(hierarchyCount);
			final int[] membersChildrenCount = new int[hierarchyCount];
			int memberIndex = 0;
			while (it.hasNextMember()) {
				it.nextMember();
				final AxisMemberDTO m = toMemberDTO(it);
				members.add(m);
				final Map<String, Object> properties = m.getProperties();
				// When the member carries no CHILDREN_CARDINALITY property, the low 16 bits of
				// displayInfo are used as the children count. For example, a displayInfo of
				// 0x00030005 gives 5. When the property is present it takes precedence and is
				// unboxed as an Integer.
				membersChildrenCount[memberIndex++] =
					(properties == null || !properties.containsKey("CHILDREN_CARDINALITY")) ?
						(m.getDisplayInfo() & 0xFFFF) :
						(Integer) properties.get("CHILDREN_CARDINALITY");
			}
			axisPositions.add(new AxisPositionDTO(members));
			axisMemberChildrenCount[positionIndex++] = membersChildrenCount;
		}

		// Create the axis DTO
		final List<String> memberProperties =
				(null == filter.getProperties()) ? null : new ArrayList<>(filter.getProperties());

		return new Pair<int[][], AxisDTO>(axisMemberChildrenCount,
				new AxisDTO(axis.getName().getIndex(), hierarchies, axisPositions, memberProperties));
	}

	protected static AxisMemberDTO toMemberDTO(MdxCellSetAxesIterator it) {
		// Retrieves member
		final IMdxMember member = MdxCellSetAxesIterator.getCurrentMember(it);

		// Create DTO
		final Path path = new Path(Members.namePath(member));
		// String.valueOf turns a missing caption into the text "null" rather than a null field.
		final String caption = String.valueOf(MEMBER_CAPTION_PROP.getValue(member));
		final String levelName = member.getLevel().getName();
		final int displayInfo = MdxCellSetAxesIterator.getDisplayInfo(it);
		final Map<IMdxMemberProperty, Object> values = it.getFilteredMemberProperties();
		// Properties whose value is null are dropped. If every value is null, the DTO is built
		// with a null property map.
		if (null == values || values.isEmpty()) {
			return new AxisMemberDTO(caption, levelName, path, displayInfo);
		} else {
			Map<String, Object> properties = null;
			for (Map.Entry<IMdxMemberProperty, Object> entry : values.entrySet()) {
				final Object value = entry.getValue();
				if (null == value) {
					continue;
				}
				if (null == properties) {
					properties = new LinkedHashMap<>(values.size());
				}
				properties.put(entry.getKey().getName(), value);
			}
			return new AxisMemberDTO(caption, levelName, path, displayInfo, properties);
		}
	}

	public static List<MemberDTO> toDTO(List<IMdxMember> members) {
		List<MemberDTO> r = new ArrayList<>(members.size());
		for (IMdxMember m : members) {
			// The conversion is delegated to QueriesService so both services produce the same
			// member DTOs.
			r.add(QueriesService.toDTO(m));
		}
		return r;
	}

	public static List<IMdxMember> removeAllMembers(List<? extends IMdxMember> members) {
		// Returns a new list; the input is not modified. Every member for which Members.isAll is
		// true is filtered out.
		List<IMdxMember> result = new ArrayList<>(members.size());

		for (IMdxMember m : members) {
			if (!Members.isAll(m)) {
				result.add(m);
			}
		}

		return result;
	}

	public static List<String> cellPropertiesAsString(IMdxCellProperty[] cellProperties) {
		List<String> cellProps = new ArrayList<>(cellProperties.length);
		for (IMdxCellProperty cellProp: cellProperties) {
			cellProps.add(cellProp.getName());
		}
		return cellProps;
	}

	protected static class RemovedCellProcedure implements TObjectProcedure<CellDTO> {
		protected final List<CellDTO> cells;

		public RemovedCellProcedure(List<CellDTO> out) {
			this.cells = out;
		}

		@Override
		public boolean execute(CellDTO oldDTO) {
			// A removed cell is reported with a null new value and its previous value kept as the
			// old value, so clients can clear it.
			cells.add(new CellDTO(oldDTO.getOrdinal(), null, null, oldDTO.getValue()));
			// Returning true keeps the iteration going over all removed cells.
			return true;
		}
	}

	//
	// STATIC CLASSES
	//

	public static class StreamingCellSetInfo extends MdxCellSetInfo {
		public StreamingCellSetInfo(MdxCellSet cellSet) {
			// DISPLAY_INFO is requested so the axes iterator can supply each member's display
			// info, which toMemberDTO and the children count rely on.
			super(cellSet, Collections.singletonList("DISPLAY_INFO"));
		}

        public StreamingCellSetInfo(CellSetState cellSet) {
            super(cellSet.getCubeName(), cellSet.getAxes(), cellSet.getSlicerAxis(), cellSet.getCellProperties(), cellSet.getSelectStatement(), Collections.singletonList("DISPLAY_INFO"));
        }
	}

	protected static class StreamingPropertyFilter implements IMdxAxesIterator.IPropertyFilter {

		protected Set<String> properties = null;

		public boolean accept(String hierarchyUniqueName, String level, String property) {
			// Exclude DISPLAY_INFO property!
			if ("DISPLAY_INFO".equals(property)) {
				return false;
			}
			// Build the property set
			if (null == properties) {
				// A LinkedHashSet keeps first-seen order and ignores the same property accepted
				// for several members.
				properties = new LinkedHashSet<>(4);
			}
			properties.add(property);
			return true;
		}

		public Set<String> getProperties() {
			return properties;
		}
	}

	public static class StreamingCellIterator implements IMdxCellIterator, ICellCursor {
		protected final IMdxCellSetAxis.IMdxCellSetAxisIterator[] axisIterators;
		protected final int nbCells;
		protected final CellPlanResult.ICellPlanResultTupleCursor cursor;
		protected final boolean hasFormattedValue;

		protected int currOrdinal = -1;
		protected Object currValue = null;
		protected final IMdxCellProperty[] cellProperties;

		public StreamingCellIterator(MdxCellSet cellset){
			this.cursor = cellset.getCellCursor();
			this.nbCells = cellset.getCellCount();
			this.cellProperties = cellset.getCellProperties();

			{// Initialize axis iterators
				this.axisIterators = new IMdxCellSetAxis.IMdxCellSetAxisIterator[cellset.getAxes().size()];
				for (int i = 0; i < axisIterators.length; i++) {
					axisIterators[i] = cellset.getAxes().get(i).iterator();
					// Do not set the tuple of the first axis here
					if (i > 0 && axisIterators[i].hasNext()) {
						this.cursor.setTuple(i, axisIterators[i].next());
					}
				}
			}

			{// find if the formatted value was asked
				boolean hasForValTmp = false;
				for (IMdxCellProperty cellProp : cellset.getCellProperties()) {
					// The match here is case-insensitive, while the property extraction helpers
					// compare names exactly.
					if (MdxCellProperty.FORMATTED_VALUE.name().equalsIgnoreCase(cellProp.getName())) {
						hasForValTmp = true;
						break;
					}
				}
				hasFormattedValue = hasForValTmp;
			}
		}

		public boolean hasNextCell() {
			// Iteration is bounded by the cell count and not by the axis iterators, so the
			// odometer is never asked to go past the last combination.
			return currOrdinal + 1 < nbCells;
		}

		/**
		 * Advances the axes like an odometer. Axis 0 moves fastest. When an axis is exhausted it
		 * is reset, the next axis is advanced, and then this axis restarts at its first tuple.
		 * Once i reaches the axis count, nothing happens.
		 */
		protected void increaseIndexOnAxis(int i) {
			if (i < axisIterators.length) {
				if (!axisIterators[i].hasNext()) {
					// Wrap around this axis and move forward on the next one
					axisIterators[i].reset();
					increaseIndexOnAxis(i + 1);
				}
				cursor.setTuple(i, axisIterators[i].next());
			}
		}

		public void nextCell() {
			increaseIndexOnAxis(0);
			currOrdinal++;
			// The value is read only after every axis tuple has been set on the cursor for this
			// ordinal.
			currValue = cursor.getValue();
		}

		@Override
		public Object getPropertyValue(String propertyName) {
			return cursor.getPropertyValue(propertyName);
		}

		public String getFormattedValue() {

			Object fmtValue = cursor.getPropertyValue(MdxCellProperty.FORMATTED_VALUE.name());

			return null != fmtValue?fmtValue.toString():null;
		}

		public Object getValue() {
			return currValue;
		}

		public ITuple getCurrentUnsafeTuple() {
			return cursor.getCurrentUnsafeTuple();
		}

		public IMdxCellProperty[] getCellProperties() {
			return cellProperties;
		}

		public Object getValue(IExpression expression) {
			return cursor.getValue(expression);
		}

		/**
		 * A null value is treated as an empty cell. Callers skip such cells, so the ordinals of
		 * the produced CellDTOs can have gaps.
		 */
		public boolean getCellIsNull() {
			return currValue == null;
		}

		public int getCellOrdinal() {
			return currOrdinal;
		}
	}

	//
	// Static methods for equality on DTOs
	//

	/**
	 * Allow to check if 2 list of {@link AxisDTO} are identical.
	 */
	public static boolean areDTOAxesEqual(List<AxisDTO> axes1, List<AxisDTO> axes2) {
		// Null lists
		if(null == axes1) {
			// A null list is considered equal to an empty one.
			if(null == axes2) {
				return true;
			} else {
				return axes2.isEmpty();
			}
		} else if(null == axes2) {
			return axes1.isEmpty();
		}

		// Different size, not same axes partition
		if(axes1.size() != axes2.size()) {
			return false;
		}

		// Empty lists
		if(axes1.isEmpty()) {
			return true;
		}

		// Check axes indexes and hierarchies
		Iterator<AxisDTO> it1 = axes1.iterator();
		Iterator<AxisDTO> it2 = axes2.iterator();
		while(it1.hasNext()) {
			AxisDTO axis1 = it1.next();
			AxisDTO axis2 = it2.next();
			// Axes match only on index and hierarchy ordinals here; names are not compared.
			if(axis1.getIndex()!=axis2.getIndex()) {
				return false;
			}
			if(!areDTOHierarchiesEqual(axis1.getHierarchies(), axis2.getHierarchies())) {
				return false;
			}
		}

		// Check axis positions
		it1 = axes1.iterator();
		it2 = axes2.iterator();
		while(it1.hasNext()) {
			AxisDTO axis1 = it1.next();
			AxisDTO axis2 = it2.next();
			if(!areDTOPositionsEqual(axis1.getPositions(), axis2.getPositions())) {
				return false;
			}
		}

		// Everything is fine
		return true;
	}

	/**
	 * Allow to check if 2 list of {@link HierarchyDTO} are identical.
	 */
	public static boolean areDTOHierarchiesEqual(List<HierarchyDTO> hiers1, List<HierarchyDTO> hiers2) {
		// Null lists
		if(null == hiers1) {
			if(null == hiers2) {
				return true;
			} else {
				return hiers2.isEmpty();
			}
		} else if(null == hiers2) {
			return hiers1.isEmpty();
		}

		// Different size, not same axes partition
		if(hiers1.size() != hiers2.size()) {
			return false;
		}

		// Empty lists
		if(hiers1.isEmpty()) {
			return true;
		}

		// Check hierarchy ordinals
		Iterator<HierarchyDTO> it1 = hiers1.iterator();
		Iterator<HierarchyDTO> it2 = hiers2.iterator();
		while(it1.hasNext()) {
			HierarchyDTO hier1 = it1.next();
			HierarchyDTO hier2 = it2.next();
			// Only hierarchy ordinals are compared; dimension and hierarchy names are ignored.
			if(hier1.getOrdinal() != hier2.getOrdinal()) {
				return false;
			}
		}

		// Everything is fine
		return true;
	}

	/**
	 * Allow to check if 2 list of {@link AxisPositionDTO} are identical.
	 */
	public static boolean areDTOPositionsEqual(List<AxisPositionDTO> pos1, List<AxisPositionDTO> pos2) {
		// Null lists
		if(null == pos1) {
			if(null == pos2) {
				return true;
			} else {
				return pos2.isEmpty();
			}
		} else if(null == pos2) {
			return pos1.isEmpty();
		}

		// Different size, not same axes partition
		if(pos1.size() != pos2.size()) {
			return false;
		}

		// Empty lists
		if(pos1.isEmpty()) {
			return true;
		}

		// Check members of each position
		Iterator<AxisPositionDTO> it1 = pos1.iterator();
		Iterator<AxisPositionDTO> it2 = pos2.iterator();
		while(it1.hasNext()) {
			AxisPositionDTO axisPos1 = it1.next();
			AxisPositionDTO axisPos2 = it2.next();
			if(!areDTOMembersEqual(axisPos1.getMembers(), axisPos2.getMembers())) {
				return false;
			}
		}

		// Everything is fine
		return true;
	}

	/**
	 * Allow to check if 2 list of {@link AxisMemberDTO} are identical.
	 */
	public static boolean areDTOMembersEqual(List<AxisMemberDTO> members1, List<AxisMemberDTO> members2) {
		// Null members
		if(null == members1) {
			if(null == members2) {
				return true;
			} else {
				return members2.isEmpty();
			}
		} else if(null == members2) {
			return members1.isEmpty();
		}

		// Different size, not same member positions partition
		if(members1.size() != members2.size()) {
			return false;
		}

		// Empty lists
		if(members1.isEmpty()) {
			return true;
		}

		// Check members one by one
		Iterator<AxisMemberDTO> it1 = members1.iterator();
		Iterator<AxisMemberDTO> it2 = members2.iterator();
		while(it1.hasNext()) {
			AxisMemberDTO member1 = it1.next();
			AxisMemberDTO member2 = it2.next();
			// Member equality relies entirely on AxisMemberDTO.equals.
			if(!member1.equals(member2)) {
				return false;
			}
		}

		// Everything is fine
		return true;
	}
}
