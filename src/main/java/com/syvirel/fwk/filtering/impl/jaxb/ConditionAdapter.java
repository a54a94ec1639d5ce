/*
 * Converts between runtime conditions and their XML DTOs in both directions. marshal chooses a DTO
 * class from the condition's kind and type string, recursing through marshalArray for children and
 * through itself for wrapped sub-conditions; types without a built-in DTO go into plugin DTOs
 * keyed by the type string. unmarshal delegates to the DTO, which rebuilds its own subtree.
 */
package com.syvirel.fwk.filtering.impl.jaxb;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMatchingCondition;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter for interface ICondition
 *
 */
public class ConditionAdapter extends XmlAdapter<ConditionDTO, ICondition> {

	/**
	 * Constructor
	 */
	public ConditionAdapter() {
		super();
	}

	@Override
	public ConditionDTO marshal(ICondition v) throws Exception {
		// A null condition maps to a null DTO, so null children stay null in the marshalled array.
		if(v == null) {
			return null;
		} else if(v instanceof ILogicalCondition) {
			ILogicalCondition lc = (ILogicalCondition)v;
			// Type strings are compared case-sensitively; anything unmatched falls through to the
			// plugin branch.
			if(lc.getType().equals("AND")) {
				AndConditionDTO dto = new AndConditionDTO();
				dto.conditions = marshalArray(lc.getConditions());
				return dto;
			} else if(lc.getType().equals("OR")) {
				OrConditionDTO dto = new OrConditionDTO();
				dto.conditions = marshalArray(lc.getConditions());
				return dto;
			} else if(lc.getType().equals("NOT")) {
				NotConditionDTO dto = new NotConditionDTO();
				dto.conditions = marshalArray(lc.getConditions());
				return dto;
			} else {
				// Other logical types keep their children and store the type string as pluginKey,
				// so unmarshalling resolves it again through the registry.
				PluginLogicalConditionDTO dto = new PluginLogicalConditionDTO();
				dto.conditions = marshalArray(lc.getConditions());
				dto.pluginKey = lc.getType();
				return dto;
			}
		} else if(v instanceof IMatchingCondition) {
			IMatchingCondition mc = (IMatchingCondition)v;
			if(mc.getType().equals("EQUAL")) {
				EqualConditionDTO dto = new EqualConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else if(mc.getType().equals("GREATER")) {
				GreaterConditionDTO dto = new GreaterConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else if(mc.getType().equals("GREATEREQUAL")) {
				GreaterEqualConditionDTO dto = new GreaterEqualConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else if(mc.getType().equals("LOWER")) {
				LowerConditionDTO dto = new LowerConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else if(mc.getType().equals("LOWEREQUAL")) {
				LowerEqualConditionDTO dto = new LowerEqualConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else if(mc.getType().equals("IN")) {
				InConditionDTO dto = new InConditionDTO();
				List<InConditionElementDTO> values = new ArrayList<InConditionElementDTO>();
				// The cast requires a Collection parameter; each member becomes its own element
				// DTO, so a parameter holding 1 and 2 yields two element entries.
				for (Object val : (Collection<?>) mc.getMatchingParameter()) {
					InConditionElementDTO vdto = new InConditionElementDTO();
					vdto.value = val;
					values.add(vdto);
				}
				dto.values = values.toArray(new InConditionElementDTO[values.size()]);
				return dto;
			} else if(mc.getType().equals("LIKE")) {
				LikeConditionDTO dto = new LikeConditionDTO();
				dto.value = mc.getMatchingParameter();
				return dto;
			} else {
				PluginMatchingConditionDTO dto = new PluginMatchingConditionDTO();
				dto.value = mc.getMatchingParameter();
				dto.pluginKey = mc.getType();
				return dto;
			}
		} else if(v instanceof ISubCondition) {
			// The inner condition is marshalled first and the accessor's expression is then
			// stamped onto that DTO, which only works when the inner result is a SubConditionDTO.
			ISubCondition subCondition = (ISubCondition)v;
			ConditionDTO dto = marshal(subCondition.getCondition());
			if(dto instanceof SubConditionDTO) {
				IAccessor acc = subCondition.getAccessor();
				if(acc instanceof ISingleAccessor) {
					((SubConditionDTO)dto).expression = (((ISingleAccessor)subCondition.getAccessor()).getProperty().getExpression());
					return dto;
				} else if(acc instanceof IMultipleAccessor) {
					IProperty[] properties = ((IMultipleAccessor)subCondition.getAccessor()).getProperties();
					// Properties are joined with commas, e.g. a and b give "a,b", which
					// SubConditionDTO splits back into a multiple accessor.
					StringBuilder sb = new StringBuilder();
					for(int i = 0 ; i < properties.length ; i++) {
						if(i != 0) {
							sb.append(",");
						}
						sb.append(properties[i].getExpression());
					}
					((SubConditionDTO) dto).expression = (sb.toString());
					return dto;
				}
			}
		}
		
		// Reached for unknown condition kinds, for sub-conditions whose inner DTO is null or not a
		// SubConditionDTO, and for other accessor types.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Children are marshalled in order, so position i in the result matches position i in the
	 * input.
	 */
	protected ConditionDTO[] marshalArray(ICondition[] array) throws Exception {
		ConditionDTO[] dtoArray = new ConditionDTO[array.length];
		for(int i = 0 ; i < array.length ; i++) {
			dtoArray[i] = marshal(array[i]); 
		}
		return dtoArray;
	}

	@Override
	public ICondition unmarshal(ConditionDTO v) throws Exception {
		return v.createCondition();
	}

}
