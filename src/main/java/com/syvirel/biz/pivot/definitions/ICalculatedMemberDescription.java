package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Map;

/**
 * Definition of a member of a {@link IMemberDefinition dynamic/calculated measure}.
 * Defines all the attributes and properties of the dynamic/calculated member.
 */
public interface ICalculatedMemberDescription extends IClone<ICalculatedMemberDescription>, IDescription, IMdxElementDescription {

	/**
	 * @param uniqueName of the dynamic or calculated member.
	 */
	void setUniqueName(String uniqueName) throws IllegalArgumentException;

	/**
	 * @return the actual formula that the member will aggregate or return.
	 * */
	String getExpression();

	/**
	 * @param formula that the member will aggregate or return
	 * */
	void setExpression(String formula);

	/**
	 * @return the color expression (BackColor)
	 */
	String getBackColorExpression();

	/**
	 * @param backColorExpression backColorExpression
	 */
	void setBackColorExpression(String backColorExpression);

	/**
	 * Return the caption for the calculated or dynamic member. Depending on the returned value:<br>
	 * + null, the caption is non-specified
	 * + empty string, caption is the same as the measure name.
	 * + not empty, the actual caption.
	 *
	 * @return The actual caption.
	 */
	String getCaption();

	/**
	 * @param caption caption
	 */
	void setCaption(String caption);

	/**
	 * @return The description for the calculated or dynamic member.
	 */
	String getDescription();

	/**
	 * @param description description
	 */
	void setDescription(String description);

	/**
	 * @return Define the cell's font style. Combination = + Bold...
	 */
	String getFontFlagsExpression();

	/**
	 * @param fontFlagsExpression fontFlagsExpression
	 */
	void setFontFlagsExpression(String fontFlagsExpression);

	/**
	 * @return The name of the Font with which to display the cell's text.
	 */
	String getFontNameExpression();

	/**
	 * @param fontNameExpression fontNameExpression
	 */
	void setFontNameExpression(String fontNameExpression);

	/**
	 * @return value from 0-255
	 */
	String getFontSizeExpression();

	/**
	 * @param fontSizeExpression fontSizeExpression
	 */
	void setFontSizeExpression(String fontSizeExpression);

	/**
	 * @return ForeColor
	 */
	String getForeColorExpression();

	/**
	 * @param foreColorExpression foreColorExpression
	 */
	void setForeColorExpression(String foreColorExpression);

	/**
	 * @return The display format of the value
	 */
	String getFormatStringExpression();

	/**
	 * @param formatStringExpression formatStringExpression
	 */
	void setFormatStringExpression(String formatStringExpression);

	/**
	 * @return The solveOrder for the calculated or dynamic member.
	 */
	Integer getSolveOrder();

	/**
	 * @param solveOrder solveOrder
	 */
	void setSolveOrder(Integer solveOrder);

	/**
	 * @return determines whether the calculated or dynamic is visible in the Cube Explorer
	 */
	Boolean isVisible();

	/**
	 * @param visible visible
	 */
	void setVisible(Boolean visible);

	/**
	 * @return Specify values for optional CellProperty values in Analysis Services.
	 */
	String getCompanion();

	/**
	 * @param companion companion
	 */
	void setCompanion(String companion);

	/**
	 * @return Specifies an identifier for sub-measure organization within a measure group.
	 */
	String getFolder();

	/**
	 * @param folder folder
	 */
	void setFolder(String folder);

	/**
	 * @return additional properties
	 */
	Map<String, String> getAdditionalProperties();

	/**
	 * @param additionalProperties additionalProperties
	 */
	void setAdditionalProperties(Map<String, String> additionalProperties);
}
