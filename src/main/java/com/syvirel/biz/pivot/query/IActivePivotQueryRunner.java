package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.query.QueryException;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Simple, helpful interface to query data from an ActivePivot.
 * { @link IActivePivotQueryRunner} simplifies the creation of queries (<code>GetAggregatesQuery</code>,
 * <code>DrillthroughQuery</code> and <code>DrillthroughHeaderQuery</code>) by providing {@link Builder}
 * methods in the spirit of the DSL pattern.
 *
 * The resulting queries can be executed either on a {@link IActivePivot} or a {@link IMultiVersionActivePivot}. The
 * later one will execute the query on the most up-to-date version of the pivot.
 *
 */
public interface IActivePivotQueryRunner {

    /**
     * Builder parameter to specify the targeted {ActivePivot}'s version or just a specific
     * {@link IMultiVersionActivePivot}.
     */
    public interface IHasPivot extends INeedCoordinates {
        /**
         * Set the coordinate to measure "All-All-All...".
         */
        public INeedMeasures withDefaultCoordinates();
    }

    /**
     * {@link Builder} interface for pivot coordinates (location's dimensions).
     */
    public interface INeedCoordinates {
        /**
         * Set a given dimension to a measure member.
         *
         * @param dimension the measure hierarchy's name
         * @param member the measure hierarchy member
         * @return the modified {@link Builder} object.
         */
        public IHasCoordinates withCoordinate(String dimension, Object member);

        /**
         * Sets a dimension to its wildCard location, using its default hierarchy.
         *
         * @param dimension The name of the dimension
         * @return the modified {@link Builder} object.
         */
        public IHasCoordinates withWildcardCoordinate(String dimension);
    }

    /**
     * {@link Builder} interface for pivot coordinates (location's dimensions) and Pivot measure selection in one command.
     */
    public interface IHasCoordinates extends INeedCoordinates, INeedMeasures {
        // Nothing to do here.
    }

    /**
     * {@link Builder} interface for pivot measures.
     */
    public interface INeedMeasures {
        /**
         * Build a query to retrieve the specified pivot measures (equivalent to the "SELECT MEASURES" clause
         * in a mdx query).
         *
         * @param measures Measures to be requested by the query.
         * @return the modified {@link Builder} object.
         */
        public ICanRun forMeasures(String... measures);
    }

    /**
     * {@link Builder} interface for query timeout and Context values,
     * and for running the query on a pivot version or multiversion pivot.
     * <p>
     * This is not the real builder, so apart from executing the existing query, no other operation is possible.
     */
    public interface ICanRun {
        /**
         * Set the maximum time that the query can take before it is automatically cancelled.
         *
         * @param timeLimit The time limit in seconds
         * @return the modified {@link Builder} object.
         */
        public ICanRun withTimeLimit(int timeLimit);

        /**
         * Add a new context value to the query.
         *
         * @param contextClass The context that the value will be stored
         * @param value The value
         * @param <T> The type of the context
         * @return the modified {@link Builder} object.
         */
        public <T extends IContextValue> ICanRun withContextValue(
            Class<T> contextClass,
            T value);

        /**
         * Execute the built query on the given version of the targeted pivot.
         *
         * @param pivotVersion The version on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting CellSet.
         */
        public ICellSet run(IActivePivotVersion pivotVersion) throws QueryException;

        /**
         * Execute the built query on the given version of the targeted pivot.
         *
         * @param pivotVersion The version on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return A CompletionStage that provides the resulting CellSet.
         */
        public CompletionStage<ICellSet> runAsync(IActivePivotVersion pivotVersion) throws QueryException;

        /**
         * Execute the expected {@link com.syvirel.biz.pivot.query.aggregates.GetAggregatesQuery} on the most up-to-date version
         * of the given pivot.
         *
         * @param pivot The pivot on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting CellSet.
         */
        public default ICellSet run(IMultiVersionActivePivot pivot) throws QueryException {
            // Resolves the latest version once, at call time, so the whole query reads one
            // consistent snapshot even if newer versions are committed while it runs.
            return run(pivot.getMostRecentVersion());
        }

        /**
         * Execute the expected {@link com.syvirel.biz.pivot.query.GetDrillthroughQuery} on the given pivot version.
         *
         * @param pivotVersion The version on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting list of {@link IDrillthroughRow}
         */
        public List<IDrillthroughRow> runDrillthrough(IActivePivotVersion pivotVersion) throws QueryException;

        /**
         * Execute the expected {@link com.syvirel.biz.pivot.query.GetDrillthroughQuery} on the most up-to-date version
         * of the given pivot.
         *
         * @param pivot The pivot on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting  list of {@link IDrillthroughRow}
         */
        public default List<IDrillthroughRow> runDrillthrough(IMultiVersionActivePivot pivot) throws QueryException {
            // Same rule as run: the most recent version is taken once and every row comes from
            // that single version.
            return runDrillthrough(pivot.getMostRecentVersion());
        }

        /**
         * Execute the expected {@link com.syvirel.biz.pivot.query.GetDrillthroughHeadersQuery} on the given pivot version.
         *
         * @param pivotVersion The version on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting list of {@link IDrillthroughHeader}
         */
        public List<IDrillthroughHeader> runDrillthroughHeader(IActivePivotVersion pivotVersion) throws QueryException;

        /**
         * Execute the expected {@link com.syvirel.biz.pivot.query.GetDrillthroughHeadersQuery} on the most up-to-date version
         * of the given pivot.
         *
         * @param pivot The pivot on which the query will be executed
         * @throws QueryException in case something went wrong while executing the query
         * @return The resulting  list of {@link IDrillthroughHeader}
         */
        public default List<IDrillthroughHeader> runDrillthroughHeader(IMultiVersionActivePivot pivot) throws QueryException {
            // Headers are computed on the most recent version at call time; a later call may see a
            // newer version with different headers.
            return runDrillthroughHeader(pivot.getMostRecentVersion());
        }

    }
}
