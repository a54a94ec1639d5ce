package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.pivot.mdx.IExecutor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification.DefinedType;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Executes CREATE MEMBER, CREATE SET and CREATE KPI: the element is added to the MDX context of
 * the cube, for the session when a session is given, for the cube otherwise.
 */
public class BasicCreateExecutor implements IExecutor<Object> {

	protected final ICatalog catalog;

	protected final ICreateStatement statement;

	protected final String mdx;

	protected final IContextValueManager contextValueManager;

	protected final String sessionId;

	protected final Properties properties;

	/**
	 * @param catalog the cubes
	 * @param statement the create statement
	 * @param mdx its text
	 * @param contextValueManager the manager of the session context values (null to change the
	 *        context of the cube itself)
	 * @param sessionId the session the element is created for
	 * @param properties properties of the query (may be null)
	 */
	public BasicCreateExecutor(ICatalog catalog, ICreateStatement statement, String mdx,
			IContextValueManager contextValueManager, String sessionId, Properties properties) {
		this.catalog = catalog;
		this.statement = statement;
		this.mdx = mdx;
		this.contextValueManager = contextValueManager;
		this.sessionId = sessionId;
		this.properties = properties;
	}

	@Override
	public void execute() throws MdxException {
		final IMultiVersionActivePivot pivot = MdxUtil.getPivot(catalog, statement.getCubeName());
		// Checks that the formula places the element in the cube
		if (statement.getDefinedType() == DefinedType.Member) {
			// Only members are validated, and before any context is touched, so a rejected member
			// changes nothing.
			MdxUtil.validate(createDescription(statement));
		}
		final IMdxContext ctx;
		if (contextValueManager != null && sessionId != null) {
			// For a session, a fresh context holds only the new element, and it is handed to the
			// manager below.
			ctx = new MdxContext();
		} else {
			final IMdxContext current = pivot.getContext().get(IMdxContext.class);
			// For the cube, the existing context is changed in place, or a new one is made when
			// the cube has none.
			ctx = current != null ? current : new MdxContext();
		}
		try {
			switch (statement.getDefinedType()) {
			case Member:
				MdxContextUtil.addCalculatedMember(ctx, createDescription(statement));
				break;
			case Set:
				MdxContextUtil.addNamedSet(ctx, createNamedSetDescription(statement));
				break;
			case Kpi:
				MdxContextUtil.addKpi(ctx, createKpiDescription(statement));
				break;
			default:
				throw new MdxException("Can not create a " + statement.getDefinedType());
			}
		} catch (RuntimeException e) {
			// Turns runtime failures from building the description into MdxException, for instance
			// a SOLVE_ORDER that is not an integer.
			throw new MdxException("Invalid statement " + mdx + ": " + e.getMessage(), e);
		}
		if (contextValueManager != null && sessionId != null) {
			contextValueManager.setSessionContextValues(sessionId, pivot.getId(), ctx);
		} else {
			// Stored back so that a context created above is kept by the cube.
			pivot.getContext().set(IMdxContext.class, ctx);
		}
	}

	@Override
	public Object getResult() {
		return null;
	}

	/**
	 * @param e an expression of the statement
	 * @return the text to keep: the value of a string, the MDX of any other expression
	 */
	protected static String text(IExpression e) {
		if (e == null) {
			return null;
		}
		// A string literal gives its value without quotes. Any other expression gives its MDX
		// text.
		if (e instanceof Literal && ((Literal) e).getType() == Literal.Type.STRING) {
			return (String) ((Literal) e).getValue();
		}
		return e.toString();
	}

	/**
	 * @param cs a CREATE (or UPDATE) MEMBER statement
	 * @return the description of the calculated member
	 */
	public static ICalculatedMemberDescription createDescription(ICreateStatement cs) {
		final CalculatedMemberDescription desc = new CalculatedMemberDescription();
		final IFormulaSpecification f = cs.getFormula();
		desc.setUniqueName(f.getName().toString());
		if (f.getExpression() != null) {
			desc.setExpression(f.getExpression().toString());
		}
		// Keeps the unrecognised properties in statement order.
		final Map<String, String> additional = new LinkedHashMap<>();
		for (Map.Entry<String, IExpression> e : f.getProperties().entrySet()) {
			final IExpression v = e.getValue();
			// Keys are matched case-sensitively against these upper-case names.
			switch (e.getKey()) {
			case "FORMAT_STRING":
				desc.setFormatStringExpression(v.toString());
				break;
			case "FORE_COLOR":
				desc.setForeColorExpression(v.toString());
				break;
			case "BACK_COLOR":
				desc.setBackColorExpression(v.toString());
				break;
			case "FONT_NAME":
				desc.setFontNameExpression(v.toString());
				break;
			case "FONT_SIZE":
				desc.setFontSizeExpression(v.toString());
				break;
			case "FONT_FLAGS":
				desc.setFontFlagsExpression(v.toString());
				break;
			case "CAPTION":
				desc.setCaption(text(v));
				break;
			case "DESCRIPTION":
				desc.setDescription(text(v));
				break;
			case "SOLVE_ORDER":
				// Throws NumberFormatException on text that is not an integer.
				desc.setSolveOrder(Integer.valueOf(text(v)));
				break;
			case "VISIBLE":
				// Visible unless the text is "0" or "false" in any case, so "no" stays visible.
				desc.setVisible(!"0".equals(text(v)) && !"false".equalsIgnoreCase(text(v)));
				break;
			case "DISPLAY_FOLDER":
				desc.setFolder(text(v));
				break;
			case "COMPANION":
				desc.setCompanion(text(v));
				break;
			default:
				additional.put(e.getKey(), text(v));
			}
		}
		if (!additional.isEmpty()) {
			desc.setAdditionalProperties(additional);
		}
		return desc;
	}

	/**
	 * @param cs a CREATE SET statement
	 * @return the description of the named set
	 */
	public static INamedSetDescription createNamedSetDescription(ICreateStatement cs) {
		final IFormulaSpecification f = cs.getFormula();
		final NamedSetDescription desc = new NamedSetDescription(f.getName().toString(), f.getExpression().toString());
		final Map<String, String> additional = new HashMap<>();
		for (Map.Entry<String, IExpression> e : f.getProperties().entrySet()) {
			switch (e.getKey()) {
			case "CAPTION":
				desc.setCaption(text(e.getValue()));
				break;
			case "DESCRIPTION":
				desc.setDescription(text(e.getValue()));
				break;
			case "DISPLAY_FOLDER":
				desc.setFolder(text(e.getValue()));
				break;
			default:
				additional.put(e.getKey(), text(e.getValue()));
			}
		}
		if (!additional.isEmpty()) {
			desc.setAdditionalProperties(additional);
		}
		return desc;
	}

	/**
	 * @param cs a CREATE KPI statement: its expression is the value, its properties (GOAL,
	 *        STATUS, TREND, WEIGHT, CAPTION ...) the other parts
	 * @return the description of the KPI
	 */
	public static IKpiDescription createKpiDescription(ICreateStatement cs) {
		final IFormulaSpecification f = cs.getFormula();
		// The KPI is named by the last part of the formula name only.
		final KpiDescription desc = new KpiDescription(f.getName().getParts().get(f.getName().getParts().size() - 1),
				text(f.getExpression()));
		for (Map.Entry<String, IExpression> e : f.getProperties().entrySet()) {
			for (KpiDescription.KpiProperty p : KpiDescription.KpiProperty.values()) {
				// Strips the prefix and suffix, so "ASSOCIATED_GOAL" and "GOAL_KPI" both match
				// GOAL. Properties that match no KpiProperty are dropped.
				final String key = e.getKey().replace("ASSOCIATED_", "").replace("_KPI", "");
				if (p.name().equals(key) || p.getName().equalsIgnoreCase(key)) {
					desc.set(p, text(e.getValue()));
				}
			}
		}
		return desc;
	}

	/**
	 * @param cs an UPDATE MEMBER statement
	 * @return the properties it gives, as a calculated member keeps them in a context
	 */
	public static Map<String, String> asMap(ICreateStatement cs) {
		// Built through createDescription, so the same property rules apply.
		return CalculatedMemberDescription.asMap(createDescription(cs));
	}

}
