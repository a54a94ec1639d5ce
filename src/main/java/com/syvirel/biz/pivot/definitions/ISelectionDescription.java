package com.syvirel.biz.pivot.definitions;

import com.selsaren.store.selection.ISelectionField;

import java.util.List;

/**
 * Description of a {@link Selection}.
 */
public interface ISelectionDescription extends IDescription {

	/**
	 * 
	 * @return The id of the base store
	 */
	public String getBaseStore();

	/**
	 * Sets the id of the base store at the top of the selection.
	 * 
	 * @param baseStore the id of the base store
	 */
	public void setBaseStore(String baseStore);

	/**
	 * 
	 * @return the selection field descriptions as defined by the user
	 */
	public ISelectionFieldsDescription getSelectionFields();

	/**
	 * Sets the selection fields at the top of the selection.
	 * 
	 * @param fields
	 *            The fields
	 */
	public void setSelectionFields(ISelectionFieldsDescription fields);

	/**
	 * Gets the list of selection fields as registered with the Activepivot
	 * Manager. This methods does not return the list as it is provided by the
	 * user in this interface; it is a safe and reliable method to retrieve all
	 * required informations at once for each field.
	 * 
	 * @return The list of selection fields that are currently registered in a
	 *         safe and reliable fashion.
	 */
	public List<ISelectionField> getFields();

}
