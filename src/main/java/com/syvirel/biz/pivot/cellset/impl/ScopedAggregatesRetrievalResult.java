/*
 * Collects aggregate retrieval results keyed by their scope location and can turn them into one
 * scoped cell set. A dictionary maps each scope to a row, and a chunked column holds that scope's
 * result at the same row, so the two grow together. A string set gathers the measure names of
 * every result stored. addResult refuses a second result for a known scope, while
 * incorporateResult merges it into the existing one by copying. toCellSet, getResults and the
 * iteration methods then walk rows from 0 up to the scope count, in dictionary order.
 */
package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.column.IColumn;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link IScopedAggregatesRetrievalResult} implementation.
 */
public class ScopedAggregatesRetrievalResult implements IInternalScopedAggregatesRetrievalResult {

    /** Number of rows in each chunk of a {@link ChunkedColumn}. */
    public static final int CHUNK_SIZE = 1024;

    /** {@link String} names of the available measures mapping the same values as {@link #getAvailableMeasures()}. */
    protected final Set<String> measures;
    /** {@link ILocation locations} parallel to {@link #results the results}. */
    protected final IWritableDictionary<ILocation> scopes;
    /** Results. Values are parallel to {@link #scopes}. */
    protected final IColumn<IInternalAggregatesRetrievalResult> results;

    /**
     * Constructor.
     */
    public ScopedAggregatesRetrievalResult() {
        // Names are only ever added by union, never removed, so the set can list measures of
        // results that were later merged away.
        measures = new HashSet<>();
        scopes = new Dictionary<>();
        results = new ChunkedColumn<>(CHUNK_SIZE, true, null);
    }

    public Set<String> getAvailableMeasures() {
        // The wrapper is a read-only view of the live set, so callers see measures added
        // afterwards but cannot change them.
        return Collections.unmodifiableSet(measures);
    }

    public boolean isEmpty() {
        final IColumn<IInternalAggregatesRetrievalResult> results = this.results;
        // Scans the whole column capacity rather than the scope count, so unwritten rows read as
        // null and are skipped; with nothing added the answer is true.
        final int numResults = results.getCapacity();
        for (int r = 0; r < numResults; r++) {
            final IInternalAggregatesRetrievalResult result = results.read(r);
            if (result != null && !result.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void addResult(IAggregatesRetrievalResult result)
            throws IllegalStateException {
        // A null result is ignored before the scope dictionary is touched, so no empty row is
        // created.
        if (result == null) {
            return;
        }

        // map returns the existing row for a known scope. Only a new scope gets the row equal to
        // the size before mapping, so any smaller row means the scope was already added.
        final int previousScopesSize = scopes.size();
        final int row = scopes.map(result.getScope());
        // With scopes A and B stored (size 2), adding A again maps to row 0, which is below 2, so
        // it throws; a new scope C maps to row 2 and is stored.
        if (row < previousScopesSize) {
            throw new IllegalStateException("A result already existed for the scope " + result.getScope() + ": " + results.read(row));
        }
        storeResult(row, result);

        // Names are added only after the result is stored, so a refused duplicate contributes no
        // measures.
        measures.addAll(result.getMeasures());
    }

    /**
     * Stores a result.
     *
     * @param row The row where to store the new result.
     * @param result The result to store.
     */
    protected void storeResult(int row, IAggregatesRetrievalResult result) {
        // New rows always equal the previous scope count, so the column grows one row at a time
        // and stays at least as large as the scope count.
        if (row >= results.getCapacity()) {
            results.ensureCapacity(row + 1);
        }
        // The cast requires the result to also be an internal result, otherwise a
        // ClassCastException is thrown.
        results.write(row, (IInternalAggregatesRetrievalResult) result);
    }

    public void incorporateResult(IAggregatesRetrievalResult resultToIncorporate)
            throws IllegalStateException {
        if (resultToIncorporate == null) {
            return;
        }

        final ILocation scopeToIncorporate = resultToIncorporate.getScope();
        final int previousScopesSize = scopes.size();
        final int row = scopes.map(scopeToIncorporate);
        // The stored result is replaced by whatever mergeByCopying returns, so the same row keeps
        // pointing at the combined result.
        if (row < previousScopesSize) {
            // the result for this scope already existed
            final IInternalAggregatesRetrievalResult oldResult = results.read(row);
            final IInternalAggregatesRetrievalResult combinedResult = oldResult.mergeByCopying(resultToIncorporate);
            results.write(row, combinedResult);
        } else {
            storeResult(row, resultToIncorporate);
        }

        measures.addAll(resultToIncorporate.getMeasures());
    }

    public void incorporateResults(IScopedAggregatesRetrievalResult resultsToIncorporate) {
        if (resultsToIncorporate != null) {
            // Each result goes through incorporateResult, so scopes present in both sets are
            // merged instead of throwing as addResult would.
            resultsToIncorporate.forEachResult(new IForEachResultProcedure() {
                @Override
                public void execute(IAggregatesRetrievalResult result) {
                    ScopedAggregatesRetrievalResult.this.incorporateResult(result);
                }
            });
        }
    }

    @Override
    public IScopedCellSet toCellSet(IMeasuresProvider measuresProvider) {
        // Doubling uses a left shift: results with upper bounds 300 and 900 give max(1024, 600,
        // 1800) = 1800 rows per chunk.
        int chunkSize = CHUNK_SIZE;
        {
            // Choose a chunk size of at least CHUNK_SIZE rows and twice the largest row id upper bound of the results
            final int numScopes = scopes.size();
            for (int i = 0; i < numScopes; i++) {
                final int numRows = results.read(i).getRowIdUpperBound();
                chunkSize = Math.max(chunkSize, numRows << 1);
            }
        }

        final List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>(this.measures.size());
        for (String measure : this.measures) {
            final IMeasureMember measureMember = measuresProvider.getMeasure(measure);
            // Names that the provider does not resolve to an aggregated measure, null included,
            // get no column in the store.
            if (measureMember instanceof IAggregatedMeasure) {
                measures.add((IAggregatedMeasure<?, ?>) measureMember);
            }
        }
        final IAggregateStore store = new AggregateStore(measures, chunkSize, true);
        final IScopedCellSet cellSet = new ScopedCellSet(store);

        final Collection<String> allMeasureNames = measuresProvider.getAllMeasureNames();
        // Every result is cut down to the provider's measure names before copying, so measures the
        // provider does not know are not copied into the cell set.
        final String[] restrictedMeasureNames = allMeasureNames.toArray(new String[allMeasureNames.size()]);

        final IColumn<IInternalAggregatesRetrievalResult> results = this.results;
        final int numScopes = scopes.size();
        // All results are copied, in scope order, into the one shared cell set.
        for (int i = 0; i < numScopes; i++) {
            results.read(i)
            .restrictToMeasures(restrictedMeasureNames)
            .copyInCellSet(cellSet);
        }

        return cellSet;
    }

    @Override
    public IInternalAggregatesRetrievalResult getResult(ILocation scope) {
        final int locIdx = scopes.getPosition(scope);
        // A negative position means the scope was never added, so null is returned.
        return locIdx >= 0 ? results.read(locIdx) : null;
    }

    @Override
    public ScopedAggregatesRetrievalResult getResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
        final IWritableDictionary<ILocation> locations = new Dictionary<>((long) CHUNK_SIZE);
        final IColumn<Set<IMeasureMember>> measures = new ChunkedColumn<>(CHUNK_SIZE, true, null);

        // Aggregate the descriptions to identify the set of returned measures by location
        for (IAggregatesRetrievalDescription desc : retrievalDescriptions) {
            // Two descriptions with the same location map to the same row and their measures are
            // unioned into one set.
            int row = locations.map(desc.getLocation());
            if (row >= measures.getCapacity()) {
                measures.ensureCapacity(row + 1);
            }
            Set<IMeasureMember> locMeasures = measures.read(row);
            if (locMeasures == null) {
                locMeasures = new HashSet<>();
                measures.write(row, locMeasures);
            }
            locMeasures.addAll(desc.getMeasures());
        }

        // Build the scoped result
        final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
        final int numLocations = locations.size();
        for (int l = 0; l < numLocations; l++) {
            final ILocation location = locations.read(l);
            final Set<IMeasureMember> locMeasures = measures.read(l);

            final int locIdx = scopes.getPosition(location);
            // Locations without a stored result are left out, and each kept result is restricted
            // to the measures requested for its location; this object itself is not changed.
            if (locIdx >= 0 && locIdx < results.getCapacity()) {
                final IAggregatesRetrievalResult retrResult = results.read(locIdx);
                if (retrResult != null) {
                    scopedResult.addResult(retrResult.restrictToMeasures(locMeasures));
                }
            }
        }
        return scopedResult;
    }

    @Override
    public void forEachResult(IForEachResultProcedure procedure) {
        final IColumn<IInternalAggregatesRetrievalResult> results = this.results;
        final int numScopes = scopes.size();
        for (int i = 0; i < numScopes; i++) {
            // Every row is visited in order; execute returns nothing, so the walk cannot stop
            // early.
            procedure.execute(results.read(i));
        }
    }

    @Override
    public void forEachInternalResult(IForEachInternalResultProcedure procedure) {
        final IColumn<IInternalAggregatesRetrievalResult> results = this.results;
        final int numScopes = scopes.size();
        for (int i = 0; i < numScopes; i++) {
            // Same walk as forEachResult, handing each row's result to the internal procedure.
            procedure.execute(results.read(i));
        }
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();

        // Produces one "Scope=... : {result}" block per scope, with a newline between blocks and
        // none after the last.
        final int size = scopes.size();
        for (int row = 0; row < size; row++) {
            final ILocation location = scopes.read(row);
            b.append("Scope=").append(location).append(" : {\n");
            final IAggregatesRetrievalResult retrievalResult = results.read(row);
            b.append(retrievalResult);
            b.append('}');

            if (row < size - 1) {
                b.append('\n');
            }
        }

        return b.toString();
    }

}
