/*
 * Turns the cell set produced by the base select executor into an XMLA multidimensional data set,
 * which is built on the first request and then reused. When the query has no slicer axis, a slicer
 * is built from the cube hierarchies that appear on no other axis. Each such hierarchy contributes
 * its default member, or a placeholder member when the cell set has no default members. The
 * statement and the cell set are then rebuilt around this slicer; otherwise the cell set is
 * wrapped unchanged.
 */
package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.xmla.IMDDataSet;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.impl.ASelectStatementExecutor;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.AMdxFixedMember;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.BasicMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.impl.AxisSpecification;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.SelectStatement;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A {@link XmlaSelectExecutor} is similar to a {@link ASelectStatementExecutor}, except that it does not return an {@link IMdxCellSet}, but a XMLA {@link IMDDataSet}.
 * <p/>
 * When the query has no Slicer axis, one is filled in {@link #getResult()} with all the hierarchies that appear on no other axis.
 */
public class XmlaSelectExecutor extends ASelectStatementExecutor<IMDDataSet> {


    /**
     * Cached result: null until the first getResult call, after which every call returns this same
     * instance.
     */
    protected IMDDataSet mdDataSet;
    
    /**
     * As a constant true, this lets the slicer-completion branch run whenever the cell set has no
     * slicer.
     */
    protected static final boolean fillSlicerAxis = true;

    public XmlaSelectExecutor(ICatalog catalog, ISelectStatement statement, String mdx, Properties properties) {
        super(catalog, statement, mdx, properties);
    }

    @Override
    public IMDDataSet getResult() {
        if (null == mdDataSet) {

            IMdxCube cube = selectResolver.getContext().getCube();

            if ((fillSlicerAxis == true) && (cellset.getSlicerAxis() == null)) {

                // Find the hierarchies in other axis so we can fill the Slicer with all the other hierarchies.
                // Let them be on their default members.
                TIntHashSet otherAxesHierarchies = new TIntHashSet();
                for (IMdxCellSetAxis axis : cellset.getAxes()) {
                    IHasDimensionality dimy = axis.getDimensionality();
                    for (int i = 0; i < dimy.getHierarchyCount(); i++) {
                        otherAxesHierarchies.add(dimy.getHierarchy(i).getOrdinal());
                    }
                }

                // fill the slicer with all missing hierarchies
                List<IMdxMember> newSlicer = new ArrayList<>();
                List<IMdxMember> defaultMembers = cellset.getDefaultMembers();
                for (int i = 0; i < cube.getHierarchyCount(); i++) {

                    // The membership test uses the loop index, so this relies on a hierarchy's
                    // ordinal equalling its index in the cube. For example, with four hierarchies
                    // and axes using ordinals 0 and 2, the slicer gets hierarchies 1 and 3, in
                    // cube order.
                    if (otherAxesHierarchies.contains(i) == false) {
                        IMdxMember o;
                        if (defaultMembers.isEmpty()) {
                            o = new EmptyMember(cube.getHierarchy(i));
                        } else {
                            // Default members are read by cube hierarchy index, so a non-empty
                            // list needs an entry for every hierarchy index reached here.
                            o = defaultMembers.get(i);
                        }
                        newSlicer.add(o);
                    }
                }

                // When every hierarchy is already on an axis, the slicer still holds one tuple,
                // the zero-hierarchy EmptyTuple, so the axis always has exactly one position.
                IIndexedSet set = newSlicer.isEmpty() ? Sets.singletonSet(EmptyTuple.INSTANCE) : Sets.singletonSet(new Tuple(newSlicer.toArray(new IMdxMember[0]), false));

                // The cast requires the singleton set returned by Sets to also implement
                // IRandomAccessSet.
                BasicMdxCellSetAxis completedSlicer = new BasicMdxCellSetAxis(IAxisName.SLICER, (IRandomAccessSet) set);
                // The rebuilt slicer specification has an empty literal as its expression and an
                // empty property list.
                AxisSpecification completedSpec = new AxisSpecification(IAxisName.SLICER, Literal.createEmptyArgument(), false, Collections.emptyList());

                // The new statement copies every clause of the original except the slicer. The new
                // cell set reuses the original axes, cell count, default members, cursor and cell
                // properties, so only the slicer differs from the base result.
                mdDataSet = new BasicMDDataSet(new MdxCellSet(cellset.getCube(), cellset.getCellCount(),
                        new SelectStatement(((ISelectStatement) statement).getWithList(),
                                ((ISelectStatement) statement).getAxes(),
                                completedSpec,
                                ((ISelectStatement) statement).getFromClause(),
                                ((ISelectStatement) statement).getCellProperties()),
                        cellset.getAxes(),
                        completedSlicer,
                        cellset.getDefaultMembers(),
                        cellset.getCellCursor(),
                        cellset.getCellProperties(),
                        cube.getVersion().getContext().get(ISubCubeProperties.class)));

            } else {
                // An existing slicer is kept as is, so the base cell set is wrapped directly.
                mdDataSet = new BasicMDDataSet(cellset);
            }
        }

        return mdDataSet;
    }

    /**
     * Shared tuple spanning zero hierarchies: getMember always throws because there is no member
     * to return, and clone returns the same instance because the tuple holds no state.
     */
    protected static final class EmptyTuple extends ATuple {
        protected static final EmptyTuple INSTANCE = new EmptyTuple();

        private EmptyTuple() {
        }

        @Override
        public IMdxMember getMember(int index) throws IllegalStateException {
            throw new IllegalStateException();
        }

        @Override
        public int getHierarchyCount() {
            return 0;
        }

        public boolean isRange() {
            return false;
        }

        @Override
        public ITuple clone() {
            return this;
        }
    }

    /**
     * Placeholder member for a hierarchy when the cell set supplies no default members; its
     * discriminator is null and it reports itself as not calculated. As an inner class, each
     * instance keeps a reference to the executor that created it.
     */
    public class EmptyMember extends AMdxFixedMember<IMdxFixedMember> {

        public EmptyMember(IMdxHierarchy dimension) {
            super(dimension);
        }

        public Object getDiscriminator() {
            return null;
        }

        public boolean isCalculated() {
            return false;
        }

    }
}
