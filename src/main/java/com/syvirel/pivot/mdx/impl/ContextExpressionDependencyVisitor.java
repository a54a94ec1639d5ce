package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.ResolvedElement;

import java.util.BitSet;

/**
 * Finds, on a resolved expression, the hierarchies of the tuples it produces and the hierarchies
 * whose current member it reads.
 */
public class ContextExpressionDependencyVisitor implements IExpressionVisitor<IContextExpressionDependency> {

	/** Number of hierarchies of the cube. */
	protected final int hierarchyCount;

	/**
	 * @param hierarchyCount number of hierarchies of the cube
	 */
	public ContextExpressionDependencyVisitor(int hierarchyCount) {
		this.hierarchyCount = hierarchyCount;
	}

	/**
	 * Hierarchies produced and read, as bit sets of ordinals.
	 */
	protected static class Dependency implements IContextExpressionDependency {

		protected final BitSet produced = new BitSet();

		protected final BitSet read = new BitSet();

		@Override
		public int[] getProducedHierarchies() {
			return produced.stream().toArray();
		}

		@Override
		public int[] getContextDependencies() {
			return read.stream().toArray();
		}

		/**
		 * Merges both sets of d into this one and returns this, so several results can be chained
		 * into one.
		 */
		protected Dependency add(IContextExpressionDependency d) {
			for (int i : d.getProducedHierarchies()) {
				produced.set(i);
			}
			for (int i : d.getContextDependencies()) {
				read.set(i);
			}
			return this;
		}
	}

	@Override
	public IContextExpressionDependency visit(Literal literal) {
		return new Dependency();
	}

	@Override
	public IContextExpressionDependency visit(CompoundIdentifier identifier) {
		return new Dependency();
	}

	@Override
	public IContextExpressionDependency visit(ResolvedElement element) {
		final Dependency d = new Dependency();
		final IMdxOlapElement el = element.getElement();
		if (el instanceof IMdxNamedSet) {
			final IExpression e = ((IMdxNamedSet) el).getFormula().getExpression();
			// A named set depends on what its formula depends on; a formula with no expression
			// adds nothing.
			return e == null ? d : e.accept(this);
		}
		final IMdxHierarchy h = hierarchyOf(el);
		// An element whose hierarchy is at or past hierarchyCount adds nothing to either set.
		if (h != null && h.getOrdinal() < hierarchyCount) {
			d.produced.set(h.getOrdinal());
			if (el instanceof IMdxHierarchy || el instanceof IMdxDimension) {
				// a hierarchy alone stands for its current member
				d.read.set(h.getOrdinal());
			}
		}
		return d;
	}

	/**
	 * Gives null for any element other than a member, level, hierarchy or dimension, so such an
	 * element adds nothing.
	 */
	protected static IMdxHierarchy hierarchyOf(IMdxOlapElement el) {
		if (el instanceof IMdxMember) {
			return ((IMdxMember) el).getHierarchy();
		}
		if (el instanceof IMdxLevel) {
			return ((IMdxLevel) el).getHierarchy();
		}
		if (el instanceof IMdxHierarchy) {
			return (IMdxHierarchy) el;
		}
		if (el instanceof IMdxDimension) {
			return ((IMdxDimension) el).getDefaultHierarchy();
		}
		return null;
	}

	@Override
	public IContextExpressionDependency visit(FunctionCall call) {
		final Dependency d = new Dependency();
		if (call.getSyntax() == FunctionCall.Syntax.Braces) {
			// all the tuples of a set have the same hierarchies: the first element gives them
			for (IExpression a : call.getArguments()) {
				final IContextExpressionDependency ad = a.accept(this);
				// Only the first argument that produces something sets the produced hierarchies;
				// later ones add only what they read. Example: {[A].[x], [B].CurrentMember}
				// produces {A} and reads {B}. An argument that produces nothing, such as a
				// literal, leaves the next one to set them.
				if (d.produced.isEmpty()) {
					d.add(ad);
				} else {
					for (int i : ad.getContextDependencies()) {
						d.read.set(i);
					}
				}
			}
			return d;
		}
		// Each hierarchy the argument produces is both produced and read; what the argument itself
		// reads is not kept.
		if (call.getSyntax() == FunctionCall.Syntax.Property && call.is("CurrentMember")) {
			final IContextExpressionDependency ad = call.getArgument(0).accept(this);
			for (int i : ad.getProducedHierarchies()) {
				d.produced.set(i);
				d.read.set(i);
			}
			return d;
		}
		// Any other function is the union of its arguments.
		for (IExpression a : call.getArguments()) {
			d.add(a.accept(this));
		}
		return d;
	}

}
