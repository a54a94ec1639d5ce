package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IExpressionVisitor;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.impl.AxisSpecification;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.ResolvedElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves a select statement against a cube, in place: the formulas of its WITH clause are
 * added to the cube, and every name of its formulas, axes and slicer is replaced by the cube
 * element it designates.
 * <p>
 * A name that designates nothing in the cube is refused, except a single unbracketed word, kept
 * as a symbol (a flag given to a function).
 */
public class SelectStatementResolver {

	/**
	 * What a resolution knows: the cube, and the statement once resolved.
	 */
	public static class ResolutionContext {

		protected final IMdxCube cube;

		protected ISelectStatement statement;

		protected ResolutionContext(IMdxCube cube) {
			this.cube = cube;
		}

		/** @return the cube */
		public IMdxCube getCube() {
			return cube;
		}

		/** @return the resolved statement, null before the resolution */
		public ISelectStatement getStatement() {
			return statement;
		}
	}

	protected final ResolutionContext context;

	protected final Properties properties;

	/** Whether the formulas of the MDX context of the cube are resolved. */
	protected boolean contextResolved = false;

	/**
	 * @param cube the cube the statement reads
	 * @param properties properties of the query (may be null)
	 */
	public SelectStatementResolver(IMdxCube cube, Properties properties) {
		this.context = new ResolutionContext(cube);
		this.properties = properties;
	}

	/** @return the context of the resolution */
	public ResolutionContext getContext() {
		return context;
	}

	/**
	 * Resolves the statement in place.
	 *
	 * @param statement a parsed select
	 * @throws MdxException if a formula can not be placed or a name designates nothing
	 */
	public void resolve(ISelectStatement statement) throws MdxException {
		// The cube must be an MdxCube, or the cast throws ClassCastException.
		final MdxCube cube = (MdxCube) context.getCube();
		// The context formulas are resolved only on the first call. Each failure is ignored alone
		// and never retried, so one bad formula stops neither the others nor the statement.
		if (!contextResolved) {
			// The formulas of the MDX context: one that names what the cube lacks stays as it is,
			// and its cells give the error
			for (IFormulaSpecification f : cube.getContextFormulas()) {
				try {
					resolveFormula(f);
				} catch (MdxException e) {
					// left unresolved
				}
			}
			contextResolved = true;
		}
		// Every WITH formula is added before any is resolved, so a formula can name one defined
		// later in the list.
		for (IFormulaSpecification f : statement.getWithList()) {
			cube.addFormula(f);
		}
		for (IFormulaSpecification f : statement.getWithList()) {
			resolveFormula(f);
		}
		for (IAxisSpecification axis : statement.getAxes()) {
			resolveAxis((AxisSpecification) axis);
		}
		// The slicer is optional and is resolved after the axes.
		if (statement.getSlicerAxis() != null) {
			resolveAxis((AxisSpecification) statement.getSlicerAxis());
		}
		// Set only once everything has resolved; after an exception the context keeps its earlier
		// statement.
		context.statement = statement;
	}

	/**
	 * Resolves the expression and the properties of a formula in place.
	 */
	public void resolveFormula(IFormulaSpecification formula) throws MdxException {
		final FormulaSpecification f = (FormulaSpecification) formula;
		if (f.getExpression() != null) {
			f.setExpression(resolve(f.getExpression()));
		}
		// Each property is replaced in place through its map entry.
		for (Map.Entry<String, IExpression> e : f.getProperties().entrySet()) {
			e.setValue(resolve(e.getValue()));
		}
	}

	protected void resolveAxis(AxisSpecification axis) throws MdxException {
		axis.setExpression(resolve(axis.getExpression()));
		final List<IMdxMemberProperty> props = new ArrayList<>();
		for (IExpression p : axis.getPropertyExpressions()) {
			// Each property expression must be a compound identifier, or the cast throws.
			props.add(resolveMemberProperty((ICompoundIdentifier) p));
		}
		axis.setMemberProperties(props);
	}

	/**
	 * A property of the DIMENSION PROPERTIES clause: an intrinsic property, alone or after a
	 * level (<code>[dimension].[hierarchy].[level].[MEMBER_CAPTION]</code>).
	 */
	protected IMdxMemberProperty resolveMemberProperty(ICompoundIdentifier id) throws MdxException {
		final List<String> parts = id.getParts();
		// The last part must be an intrinsic property even when a level comes before it.
		final String name = parts.get(parts.size() - 1);
		final IMdxMemberProperty intrinsic = MdxMemberProperties.getProperty(name);
		if (intrinsic == null) {
			throw new MdxException("Unknown member property " + id + " in the cube " + context.getCube().getName());
		}
		if (parts.size() == 1) {
			return intrinsic;
		}
		// The prefix must designate a level; an unknown member or any other element is refused.
		final IMdxOlapElement el = OlapElementLookup.get(context.getCube(), parts.subList(0, parts.size() - 1));
		if (!(el instanceof IMdxLevel)) {
			throw new MdxException("Unknown level for the member property " + id + " in the cube " + context.getCube().getName());
		}
		return new LevelProperty((IMdxLevel) el, intrinsic);
	}

	/**
	 * @param e a parsed expression
	 * @return the expression where each name is replaced by the element it designates
	 * @throws MdxException if a name designates nothing
	 */
	public IExpression resolve(IExpression e) throws MdxException {
		// The visitor cannot throw a checked exception, so the first failure is kept and thrown
		// after the whole walk. Later failures are dropped. Arguments already replaced stay
		// replaced in the call even when it fails.
		final MdxException[] failure = new MdxException[1];
		final IExpression r = e.accept(new IExpressionVisitor<IExpression>() {

			@Override
			public IExpression visit(Literal literal) {
				return literal;
			}

			@Override
			public IExpression visit(CompoundIdentifier identifier) {
				final IMdxOlapElement el = OlapElementLookup.get(context.getCube(), identifier.getParts());
				// An unknown member is not null, so a name within an existing hierarchy always
				// resolves; only a null lookup reaches the symbol or the error.
				if (el != null) {
					return new ResolvedElement(el, identifier);
				}
				// One unbracketed word becomes a symbol; the same word in brackets is refused.
				if (identifier.getParts().size() == 1 && !identifier.isQuoted(0)) {
					return Literal.createSymbol(identifier.getParts().get(0));
				}
				if (failure[0] == null) {
					failure[0] = new MdxException("The MDX element " + identifier + " can not be found in the cube "
							+ context.getCube().getName());
				}
				return identifier;
			}

			@Override
			public IExpression visit(FunctionCall call) {
				// Arguments are replaced in place, and the same call object is returned.
				for (int i = 0; i < call.getArgumentCount(); i++) {
					call.setArgument(i, call.getArgument(i).accept(this));
				}
				return call;
			}

			@Override
			public IExpression visit(ResolvedElement element) {
				return element;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return r;
	}

	/**
	 * An intrinsic property asked for the members of one level.
	 */
	protected static class LevelProperty implements IMdxMemberProperty {

		protected final IMdxLevel level;

		protected final IMdxMemberProperty property;

		protected LevelProperty(IMdxLevel level, IMdxMemberProperty property) {
			this.level = level;
			this.property = property;
		}

		@Override
		public String getName() {
			return property.getName();
		}

		@Override
		public String getUniqueName() {
			return level.getUniqueName() + "." + CompoundIdentifier.quote(property.getName());
		}

		@Override
		public IMdxLevel getLevel() {
			return level;
		}

		@Override
		public Object getValue(com.syvirel.pivot.mdx.meta.IMdxMember member) {
			return property.getValue(member);
		}

		@Override
		public String toString() {
			return getUniqueName();
		}
	}

}
