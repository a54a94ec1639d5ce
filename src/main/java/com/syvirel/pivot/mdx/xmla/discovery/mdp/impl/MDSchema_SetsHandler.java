package com.syvirel.pivot.mdx.xmla.discovery.mdp.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.discovery.mdp.impl.MDSchema_SetsDefinition;
import com.syvirel.biz.xmla.impl.PivotXmlaUtil;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.impl.QfsCollections;
import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.SelectStatementResolver;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * MDSCHEMA_SETS rowset discovery handler.
 */
public class MDSchema_SetsHandler extends APivotDiscoveryHandler {

	/** Serial version UID */
	private static final long serialVersionUID = -5738457517498310190L;

	// Logger
	protected static Logger logger = Logger.getLogger("syvirel.activepivot.xmla", "activepivot-xmla");

	/**
	 * Writes one MDSCHEMA_SETS row per named set of the cube that passes the SET_NAME restriction.
	 * Any failure is logged and swallowed, so the rowset may be partial or empty rather than the
	 * request failing.
	 */
	@Override
	protected void fillRowSet(final IDiscovery request, final IRowWriter writer,
			final RestrictionHelper restrictionHelper, final ICatalog catalog, final IMdxCube cube) {
		try {
			// Runs the whole scan under the cube's version through the sync helper, so the named
			// sets read and resolved belong to one consistent version.
			ActivePivotSyncUtils.activePivotSyncExec(cube.getVersion(), new ActivePivotSyncUtils.ANoArgAction() {

				public void execute(IActivePivotSession session) throws QuartetException {
					final Collection<String> namedSetIds = cube.getNamedSetIds();
					// With no named sets, or none allowed, return before building a resolve query,
					// which would otherwise be a SELECT with no axes.
					if (namedSetIds.isEmpty()) {
						return;
					}
					final Collection<String> allowedSets = QfsCollections.filter(namedSetIds,
							setId -> restrictionHelper.isAllowed(MDSchema_SetsDefinition.SET_NAME, setId));
					if (allowedSets.isEmpty()) {
						return;
					}
					// All allowed sets are resolved together in one query before the loop, so each
					// row only looks up its already resolved expression.
					final Map<String, IExpression> resolvedSets = MDSchema_SetsHandler.resolveNamedSets(cube, allowedSets);
					ICubeFormatter cubeFormatter = cube.getCubeFormatter();
					for (final String namedSetId : allowedSets) {
						// Checked once per row so a cancelled discovery stops between sets instead
						// of finishing the full scan.
						InterruptionUtil.checkInterruption();
						IMdxNamedSet namedSet = cube.lookupNamedSet(namedSetId);

						writer.write(MDSchema_SetsDefinition.CATALOG_NAME, catalog.getId());
						writer.write(MDSchema_SetsDefinition.CUBE_NAME, cube.getName());
						writer.write(MDSchema_SetsDefinition.SET_NAME, namedSet.getName());
						// Fixed scope value written for every set.
						writer.write(MDSchema_SetsDefinition.SCOPE, 2);

						String caption = PivotXmlaUtil.getCaption(namedSet, cubeFormatter);
						writer.write(MDSchema_SetsDefinition.DESCRIPTION,
								PivotXmlaUtil.getDescription(namedSet, caption, cubeFormatter));
						// Uses the set's "qfs_statement" property when present and falls back to
						// the set name otherwise.
						writer.write(MDSchema_SetsDefinition.EXPRESSION,
								PivotXmlaUtil.extractStringProperty(namedSet, "qfs_statement",
										namedSet.getName()));

						// Compute the dimensionality of the named set. It is necessary to get the list of
						// hierarchies the set navigates (i.e. the "crossjoined" hierarchies).
						int[] dimensionality = getDimensionality(cube, resolvedSets.get(namedSetId));
						// Joins hierarchy unique names with commas in ascending ordinal order, for
						// example ordinals 1 and 3 give "hierA,hierC". An empty dimensionality
						// gives an empty string.
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < dimensionality.length; i++) {
							if (i > 0) {
								sb.append(",");
							}
							IMdxHierarchy dimension = cube.getHierarchy(dimensionality[i]);
							String hierarchyUniqueName = MdxUtil.hierarchyUniqueName(dimension);
							sb.append(hierarchyUniqueName);
						}
						writer.write(MDSchema_SetsDefinition.DIMENSIONS, sb.toString());

						writer.write(MDSchema_SetsDefinition.SET_CAPTION, caption);
						writer.write(MDSchema_SetsDefinition.SET_DISPLAY_FOLDER,
								PivotXmlaUtil.getFolderCaption(namedSet, cubeFormatter));
						// Fixed evaluation context value written for every set.
						writer.write(MDSchema_SetsDefinition.SET_EVALUATION_CONTEXT, 2);

						// Closes the current row; every column above must be written before this
						// call.
						writer.next();
					}
				}

				@Override
				public String toString() {
					// Adds the request to the action's text so that logs identify which discovery
					// was running.
					return super.toString() + ": " + request;
				}

			},

					null);

		} catch (Exception e) {
			// Swallowed on purpose: the discovery returns whatever rows were already written
			// instead of propagating the error.
			logger.log(Level.SEVERE, "Failed named sets discovery", e);
		}
	}

	@Override
	public String getType() {
		return "MDSCHEMA_SETS";
	}

	/**
	 * Resolves the set of named sets provided in parameter and returns a map associating each named set id with its
	 * resolved expression.
	 * 
	 * @param cube the cube
	 * @param namedSetIds the set of named set ids to resolve
	 * @return a map from a named set id to its associated resolved expression
	 * @throws MdxException thrown if an error occurs
	 */
	protected static Map<String, IExpression> resolveNamedSets(final IMdxCube cube, final Collection<String> namedSetIds)
			throws MdxException {

		// Prepare and parse a SELECT query for all the named sets, so that they can be resolved at the same time.
		// This is OK as the dependencies among named sets themselves are already set in the
		// cube. For instance, if the statement is:
		//
		// WITH SET A AS B SET B AS [Domain].[Continent].Europe.members
		// SELECT
		// A ON 0, B ON 1
		// FROM [cube];
		//
		// A will indirectly be dependent on [Domain] even if such a dependency is not directly "understandable"
		// from the statement itself
		//
		StringBuilder resolveMdxQuery = new StringBuilder("SELECT ");
		// Freezes one iteration order, because the axis index given to each set below is the only
		// link between an id and its resolved expression.
		List<String> orderedNamedSetIds = new ArrayList<>(namedSetIds);
		{
			int axisNumber = 0;
			for (String namedSetId : orderedNamedSetIds) {
				if (axisNumber > 0) {
					resolveMdxQuery.append(", ");
				}
				// Ids are quoted so that names with spaces or brackets still parse as MDX
				// identifiers.
				MdxNamingUtil.quoteAndAppend(namedSetId, resolveMdxQuery);
				// Example: ids [A, B] give "SELECT [A] ON 0, [B] ON 1 FROM [cube]".
				resolveMdxQuery.append(" ON ").append(axisNumber);
				axisNumber++;
			}
			resolveMdxQuery.append(" FROM ");
			MdxNamingUtil.quoteAndAppend(cube.getName(), resolveMdxQuery);
		}
		// Parse and resolve
		SelectStatementResolver resolver = new SelectStatementResolver(cube, null);
		ISelectStatement resolveStatement = MdxParsingUtils.parseSelect(resolveMdxQuery.toString());
		// Resolution happens in place on the parsed statement; the axis expressions read below are
		// the resolved ones.
		resolver.resolve(resolveStatement);

		// Extract resolved expressions of named sets
		Map<String, IExpression> resolvedSets = new HashMap<>(namedSetIds.size());
		int setCount = namedSetIds.size();
		// Assumes the statement keeps one axis per set, in the order in which they were appended.
		for (int setIdx = 0; setIdx < setCount; setIdx++) {
			resolvedSets.put(
					// use the same ordering as the one used when building the query:
					// axis setIdx holds the named set at position setIdx
					orderedNamedSetIds.get(setIdx),
					((IAxisSpecification) resolveStatement.getAxes().get(setIdx)).getExpression());
		}

		return resolvedSets;
	}

	/**
	 * Returns the dimensionality of a MDX expression.
	 *
	 * @param cube the cube used to get info about the hierarchies and compute the context expression dependency
	 * @param expr the expression to obtain the dimensionality from
	 * @return the dimensionality of a MDX expression as an array of hierarchies ordinals, identifying the hierarchies
	 *         (automatically sorted in ascending order)
	 * @throws MdxException thrown if an error occurs
	 */
	protected static int[] getDimensionality(final IMdxCube cube, final IExpression expr) throws MdxException {

		// The visitor is sized by the cube's hierarchy count; the produced hierarchies are
		// ordinals into that same cube.
		IContextExpressionDependency ced = (IContextExpressionDependency) expr
				.accept(new ContextExpressionDependencyVisitor(cube.getHierarchyCount()));
		return ced.getProducedHierarchies();
	}

}
