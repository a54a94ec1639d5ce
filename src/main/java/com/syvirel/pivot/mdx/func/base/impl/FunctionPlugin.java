package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.types.impl.Plugin;
import com.syvirel.pivot.mdx.eval.impl.MdxEvaluator;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunction;

import java.util.Collections;
import java.util.List;

/**
 * The MDX functions and operators {@link MdxEvaluator} evaluates; the operators are listed as
 * hidden.
 */
@QuartetPlugin(intf = IFunction.class, description = "MDX functions")
public class FunctionPlugin extends Plugin<IFunction> {

	/**
	 * Needed because Plugin is serializable.
	 */
	private static final long serialVersionUID = 4433960812722569214L;

	/**
	 * The alias list shared by every function that has no other name.
	 */
	protected static final List<String> NONE = Collections.emptyList();

	public FunctionPlugin() {
		super();
		// The "*" alias lets the cross-join operator resolve to this function.
		add(new MdxFunction("CrossJoin", "Returns the cross product of sets.", Collections.singletonList("*"),
				new MdxFunction.Definition(FunctionCategory.Set, "Set1, Set2")));
		// Three forms: the hierarchy and level forms give a set, while the string form gives a
		// single member.
		add(new MdxFunction("Members", "Returns the members of a hierarchy or a level, or the member of a unique name.", NONE,
				new MdxFunction.Definition(FunctionCategory.Set, "Hierarchy"),
				new MdxFunction.Definition(FunctionCategory.Set, "Level"),
				new MdxFunction.Definition(FunctionCategory.Member, "String")));
		add(property("AllMembers", "Returns the members of a hierarchy or a level, calculated members included.",
				FunctionCategory.Set, "Hierarchy"));
		add(property("Children", "Returns the children of a member.", FunctionCategory.Set, "Member"));
		add(property("Parent", "Returns the parent of a member.", FunctionCategory.Member, "Member"));
		add(property("CurrentMember", "Returns the current member of a hierarchy.", FunctionCategory.Member, "Hierarchy"));
		add(property("DefaultMember", "Returns the default member of a hierarchy.", FunctionCategory.Member, "Hierarchy"));
		add(property("FirstChild", "Returns the first child of a member.", FunctionCategory.Member, "Member"));
		add(property("LastChild", "Returns the last child of a member.", FunctionCategory.Member, "Member"));
		add(property("PrevMember", "Returns the member before a member on its level.", FunctionCategory.Member, "Member"));
		add(property("NextMember", "Returns the member after a member on its level.", FunctionCategory.Member, "Member"));
		add(property("Name", "Returns the name of an element.", FunctionCategory.String, "Member"));
		add(property("UniqueName", "Returns the unique name of an element.", FunctionCategory.String, "Member"));
		add(property("Caption", "Returns the caption of a member.", FunctionCategory.String, "Member"));
		add(property("Value", "Returns the value of a member or a tuple.", FunctionCategory.Numeric, "Member"));
		add(property("Ordinal", "Returns the ordinal of a level.", FunctionCategory.Numeric, "Level"));
		add(property("Count", "Returns the number of tuples of a set.", FunctionCategory.Numeric, "Set"));
		// Each operator is registered under its symbol as name and key, in the hidden category, so
		// it is known to evaluation but marked hidden in listings.
		for (String op : new String[] { "+", "-", "/", "||", "=", "<>", "<", ">", "<=", ">=", "AND", "OR", "XOR", "NOT", "IS",
				":", "{}", "()", "CASE" }) {
			add(new MdxFunction(op, "Operator " + op, NONE,
					new MdxFunction.Definition(FunctionCategory.Hidden, "Value1, Value2")));
		}
	}

	/**
	 * A function with no aliases and a single form whose parameter signature is the target kind.
	 */
	protected static MdxFunction property(String name, String description, FunctionCategory category, String target) {
		return new MdxFunction(name, description, NONE, new MdxFunction.Definition(category, target));
	}

}
