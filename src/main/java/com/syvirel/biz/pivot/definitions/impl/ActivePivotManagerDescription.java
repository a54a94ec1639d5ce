package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IActivePivotManagerDescription}: the schemas of a manager and
 * the catalogs that show its cubes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "managerDescription")
@XmlType(name = "managerDescription")
public class ActivePivotManagerDescription implements IActivePivotManagerDescription {
	private static final long serialVersionUID = 3391224233394497092L;

	/** The name of the manager. */
	@XmlAttribute(name = "name")
	protected String name;

	/** The schemas. */
	@XmlElementWrapper(name = "schemas")
	@XmlElement(name = "schema", type = ActivePivotSchemaInstanceDescription.class)
	protected List<IActivePivotSchemaInstanceDescription> schemas = new ArrayList<IActivePivotSchemaInstanceDescription>();

	/** The catalogs. */
	@XmlElementWrapper(name = "catalogs")
	@XmlElement(name = "catalog", type = CatalogDescription.class)
	protected List<ICatalogDescription> catalogs = new ArrayList<ICatalogDescription>();

	/** Builds an empty description. */
	public ActivePivotManagerDescription() {
	}

	/**
	 * Builds the description of a manager.
	 *
	 * @param name the name of the manager
	 */
	public ActivePivotManagerDescription(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** @param name the name of the manager */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setSchemas(List<? extends IActivePivotSchemaInstanceDescription> pivotIdList) {
		// The list is copied, so later changes to the argument do not reach this description. Null
		// becomes an empty list.
		this.schemas = pivotIdList == null ? new ArrayList<IActivePivotSchemaInstanceDescription>()
				: new ArrayList<IActivePivotSchemaInstanceDescription>(pivotIdList);
	}

	@Override
	public List<? extends IActivePivotSchemaInstanceDescription> getSchemas() {
		// This returns the live list, so changes made through it change this description.
		return schemas;
	}

	@Override
	public void setCatalogs(List<? extends ICatalogDescription> catalogs) {
		this.catalogs = catalogs == null ? new ArrayList<ICatalogDescription>() : new ArrayList<ICatalogDescription>(catalogs);
	}

	@Override
	public List<? extends ICatalogDescription> getCatalogs() {
		return catalogs;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// Each schema validates itself before its id is checked, so its own errors come first.
		// HashSet.add returns false for the second schema with a given id; two null ids also count
		// as a duplicate.
		final Set<String> schemaIds = new HashSet<String>();
		for (IActivePivotSchemaInstanceDescription schema : schemas) {
			schema.validate(arguments);
			if (!schemaIds.add(schema.getId())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two schemas have the id " + schema.getId() + ".");
			}
		}
		// Catalog ids are checked separately from schema ids, so a catalog may share an id with a
		// schema.
		final Set<String> catalogIds = new HashSet<String>();
		for (ICatalogDescription catalog : catalogs) {
			catalog.validate(arguments);
			if (!catalogIds.add(catalog.getId())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two catalogs have the id " + catalog.getId() + ".");
			}
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		final List<IUnresolvedImport> imports = new ArrayList<IUnresolvedImport>();
		// Only the schemas contribute imports; the catalogs add none.
		for (IActivePivotSchemaInstanceDescription schema : schemas) {
			imports.addAll(schema.getUnresolvedImports());
		}
		return imports;
	}

	@Override
	public ActivePivotManagerDescription clone() {
		// The clone is built through the constructor rather than super.clone, so it starts with
		// its own empty lists. Each schema and catalog is then cloned one by one.
		final ActivePivotManagerDescription clone = new ActivePivotManagerDescription(name);
		for (IActivePivotSchemaInstanceDescription schema : schemas) {
			clone.schemas.add(schema.clone());
		}
		for (ICatalogDescription catalog : catalogs) {
			clone.catalogs.add(catalog.clone());
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", schemas=" + schemas + ", catalogs=" + catalogs + "]";
	}
}
