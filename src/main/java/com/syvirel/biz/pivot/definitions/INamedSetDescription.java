package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Description of a named set.
 */
public interface INamedSetDescription extends IDescription, IClone<INamedSetDescription> {
	/**
	 * @return the name of the named set. 
	 */
	public String getUniqueName();
	/**
	 * @param uniqueName the name of the named set. 
	 * @throws IllegalArgumentException name is not formed as "NAMED_SET.some_name" 
	 */
	public void setUniqueName(String uniqueName) throws IllegalArgumentException;
	
	/**
	 * @return the MDX set expression
	 */
	public String getExpression();
	/**
	 * @param expression the MDX set expression.
	 */
	public void setExpression(String expression);
	
	/**
	 * @return the caption
	 */
	public String getCaption();
	/**
	 * @param caption the caption
	 */
	public void setCaption(String caption);
	
	/**
	 * @return the set description
	 */
	public String getDescription();
	/**
	 * @param description the set description
	 */
	public void setDescription(String description);
	
	/**
	 * @return the folder
	 */
	public String getFolder();
	/**
	 * @param parentFolder the folder
	 */
	public void setFolder(String parentFolder);
	
	/**
	 * @return the additional properties map
	 */
	public Map<String, String> getAdditionalProperties();	
	/**
	 * @param additionalProperties the additional properties map
	 */
	public void setAdditionalProperties(Map<String, String> additionalProperties);
	
	
}
