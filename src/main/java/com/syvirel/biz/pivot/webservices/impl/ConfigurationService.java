/*
 * Exposes web-service and JMX operations that create, update, list and remove calculated members
 * and KPIs on the pivots, and that switch a user's display locale. MDX definition text enters
 * through executeMdxDefinitionStatement, is parsed, and is routed by statement kind to the typed
 * create, update and remove methods. Those methods confirm the pivot id through checkPivotExist
 * and then hand storage to the content service. Each operation logs a failure and rethrows it
 * wrapped in a QuartetRuntimeException with its arguments in the message. The content service must
 * be set through setContentService before the member, KPI or locale operations run.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesServer;
import com.selsaren.pivot.content.IActivePivotContentService;
import com.selsaren.pivot.content.IActivePivotContentService.IDescriptionWithPermissions;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.dto.PermissionsMapDTO;
import com.syvirel.biz.pivot.security.impl.SecurityFacadeProvider;
import com.syvirel.biz.pivot.webservices.IConfigurationService;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.types.ISingletonFactory;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.impl.BasicCreateExecutor;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;

/**
 * Published as a JAX-WS endpoint whose contract is IConfigurationService, so remote callers see
 * the operations declared on that interface.
 */
@WebService(name = "ConfigurationService", targetNamespace = "http://www.syvirel.com", endpointInterface = "com.syvirel.biz.pivot.webservices.IConfigurationService", serviceName = "ConfigurationService")
public class ConfigurationService extends AManagerService implements IConfigurationService {
	/** Logger */
	private static Logger LOGGER = MessagesServer.getLogger(ConfigurationService.class);

	/** The pivot content service */
	protected IActivePivotContentService contentService;

	/** The security facade */
	final protected ISingletonFactory<ISecurityFacade> securityFacadeProvider = new SecurityFacadeProvider();

	/**
	 * Default constructor.
	 */
	public ConfigurationService() {
		// Only runs the superclass constructor, so contentService stays null until
		// setContentService is called.
		super();
	}

	/**
	 * 
	 * @param contentService
	 *            the contentService to set
	 */
	@Override
	public void setContentService(IActivePivotContentService contentService) {
		// Holds the single content service reference through which every member, KPI and per-user
		// context value is read and written.
		this.contentService = contentService;
	}

	/**
	 * Parses one MDX definition statement and dispatches it. CREATE MEMBER and CREATE KPI go to
	 * the matching create method, UPDATE MEMBER goes to updateCalculatedMember, and DROP goes to
	 * the matching remove method. owner and reader are passed on only for create and update; drops
	 * do not use them.
	 */
	@JmxOperation(params = { "statement", "owner", "reader" }, desc = "Execute a CREATE/DROP MEMBER statement")
	@Override
	public void executeMdxDefinitionStatement(String statement, final String owner, final String reader) {
		try {
			// Parsing happens inside the try, so a syntax error is logged and wrapped like any
			// other failure below.
			final IStatement s = MdxParsingUtils.parseMdxDefinitionStatement(statement);
			switch (s.getType()) {
			case CREATE: {
				final ICreateStatement cs = (ICreateStatement) s;
				switch (cs.getDefinedType()) {
				case Member:
					// BasicCreateExecutor turns the parsed statement into a description object,
					// and the statement's cube name is used as the pivot id.
					createCalculatedMember(cs.getCubeName(), BasicCreateExecutor.createDescription(cs), owner, reader);
					return;
				case Kpi:
					createKpi(cs.getCubeName(), BasicCreateExecutor.createKpiDescription(cs), owner, reader);
					return;
				default:
					// Any other defined type after CREATE is rejected with a message-keyed error
					// carrying that type.
					throw new QuartetRuntimeException("activepivot-server", "EXC_EXPECTED_CREATE_MEMBER_OR_KPI_STATEMENT", cs.getDefinedType());
				}
			}

			case UPDATE: {
				// An UPDATE is read through the same create-statement shape, and only members may
				// be updated. asMap flattens its clauses into a property map.
				final ICreateStatement cs = (ICreateStatement) s;
				if (cs.getDefinedType() != IFormulaSpecification.DefinedType.Member) {
					throw new QuartetRuntimeException("activepivot-server", "EXC_EXPECTED_UPDATE_MEMBER_STATEMENT", cs.getDefinedType());
				}
				updateCalculatedMember(cs.getCubeName(), BasicCreateExecutor.asMap(cs), owner, reader);
				return;
			}

			case DROP:
				final IDropStatement cs = (IDropStatement) s;
				// The drop type is matched as an exact, case-sensitive string, so only "member"
				// and "kpi" are accepted. A null drop type makes the string switch throw a
				// NullPointerException, which the catch below wraps.
				switch (cs.getDropType()) {
				case "member":
					removeCalculatedMember(cs.getCubeName(), cs.getElementName());
					return;
				case "kpi":
					removeKpi(cs.getCubeName(), cs.getElementName());
					return;
				default:
					throw new QuartetRuntimeException("activepivot-server", "EXC_EXPECTED_DROP_MEMBER_OR_KPI_STATEMENT", cs.getDropType());
				}
			default:
				throw new IllegalArgumentException("Invalid type of statement: " + s.getType());
			}
		} catch (final Exception e) {
			// Failures raised inside the helper methods have already been logged and wrapped
			// there. Here they are logged again and wrapped a second time with owner, reader and
			// the raw statement text.
			final String msg = "owner= " + owner + " , reader= " + reader + " , statement= " + statement;
			// Logging ...
			LOGGER.log(Level.WARNING, msg, e);

			// ... and rethrow
			throw new QuartetRuntimeException(msg, e);
		}
	}

	/**
	 * Update a calculated member based on properties.
	 * 
	 * @param updateProperties
	 *            the properties to set on the existing member, including its name
	 */
	protected void updateCalculatedMember(String pivotId, Map<String, String> updateProperties, String owner, String reader) {
		// Rewrites an existing member by building a new description from its current one and
		// overlaying each supplied property, so properties missing from the map keep their old
		// values. For example, a map holding "name" plus one other key changes only that other
		// property.
		try {
			checkPivotExist(pivotId);

			final String uniqueName = updateProperties.get("name");
			// lookup the existing member
			final IDescriptionWithPermissions<ICalculatedMemberDescription> h = this.contentService.getCalculatedMember(pivotId, uniqueName);
			if (h == null) {
				// Updating a member that does not exist is an error, not an implicit create.
				throw new QuartetRuntimeException("activepivot-server", "EXC_CALCULATED_MEMBER_DOES_NOT_EXIST", uniqueName);
			}
			final ICalculatedMemberDescription desc = h.getDescription();
			final CalculatedMemberDescription newDesc = new CalculatedMemberDescription(desc);
			for (final Map.Entry<String, String> entry : updateProperties.entrySet()) {
				newDesc.setProperty(entry.getKey(), entry.getValue());
			}
			// The merged description is stored with putMdxElement under the given owner and
			// reader, whereas creation uses createMdxElement.
			this.contentService.putMdxElement(pivotId, newDesc, owner, reader);
		} catch (final RuntimeException e) {
			// Logging ...
			final String desc = new CalculatedMemberDescription(updateProperties).toString();
			// The logged text is built from the requested properties, not from the stored member,
			// so it shows what the caller tried to set.
			LOGGER.log(Level.WARNING, desc, e);

			// ... and rethrow
			throw new QuartetRuntimeException(pivotId + ", " + owner + ", " + reader + ", " + desc, e);
		}
	}

	/**
	 * Create a new calculated member.
	 * 
	 * @param description
	 *            the description
	 */
	@Override
	public void createCalculatedMember(final String pivotId, final ICalculatedMemberDescription description, final String owner, final String reader) {
		try {
			checkPivotExist(pivotId);
			this.contentService.createMdxElement(pivotId, description, owner, reader);
		} catch (final RuntimeException e) {
			final String msg = "pivot= " + pivotId + " , owner= " + owner + " , reader= " + reader + " , statement= " + description;

			// Logging ...
			LOGGER.log(Level.WARNING, msg, e);

			// ... and rethrow
			throw new QuartetRuntimeException(msg, e);
		}
	}

	@JmxOperation(params = { "pivotId", "uniqueName", "expression", "owner", "reader" }, desc = "")
	public void createCalculatedMember(final String pivotId, final String uniqueName, final String expression, final String owner, final String reader) {
		// Convenience JMX form that builds a description from only a unique name and an
		// expression. It reuses the typed overload, including its pivot check and error wrapping.
		createCalculatedMember(pivotId, new CalculatedMemberDescription(uniqueName, expression), owner, reader);
	}

	/**
	 * Remove a calculated member.
	 */
	@JmxOperation(params = { "pivotId", "uniqueName" }, desc = "Remove a calculated member")
	@Override
	public void removeCalculatedMember(String pivotId, String uniqueName) {
		try {
			checkPivotExist(pivotId);
			this.contentService.removeCalculatedMember(pivotId, uniqueName);
		} catch (final RuntimeException e) {
			final String msg = "pivotId= " + pivotId + " , uniqueName= " + uniqueName;

			// Logging...
			LOGGER.log(Level.WARNING, msg, e);

			// ... and rethrow
			throw new QuartetRuntimeException(msg, e);
		}
	}

	/**
	 * Check that the specified pivot exist.
	 * 
	 * @param pivotId
	 *            the pivot ID
	 */
	protected void checkPivotExist(final String pivotId) {
		// A pivot exists when its id is a key in the manager's active pivot map. Every create,
		// update and remove calls this check before touching the content service.
		if (!this.manager.getActivePivots().containsKey(pivotId)) {
			throw new QuartetRuntimeException("activepivot-server", "EXC_MISSING_PIVOT_ID", pivotId);
		}
	}

	@Override
	public PermissionsMapDTO getCalculatedMembers(String pivotId) {
		// Failures here are logged only at FINE level and are rewrapped with just the pivot id as
		// the message.
		try {
			// Unlike the create and remove paths, listing does not call checkPivotExist, so an
			// unknown id is left to the content service.
			final List<IDescriptionWithPermissions<ICalculatedMemberDescription>> elements = this.contentService.getCalculatedMembers(pivotId);

			// The map is presized to the element count and keyed by member unique name, each key
			// mapping to an (owner, reader) pair. For example, members A (u1, r1) and B (u2, r2)
			// give {A=(u1,r1), B=(u2,r2)}. If two descriptions share a unique name, the later one
			// in the list wins.
			final Map<String, IPair<String, String>> permissions = new HashMap<String, IPair<String, String>>(
					elements.size());

			for (final IDescriptionWithPermissions<ICalculatedMemberDescription> h : elements) {
				final ICalculatedMemberDescription desc = h.getDescription();
				permissions.put(desc.getUniqueName(), new Pair<String, String>(h.getOwner(), h.getReader()));
			}

			return new PermissionsMapDTO(permissions);
		} catch (RuntimeException e) {
			// Logging...
			LOGGER.log(Level.FINE, "error", e);
			// ... and rethrow
			throw new QuartetRuntimeException(pivotId, e);
		}
	}

	@Override
	public void createKpi(String pivotId, IKpiDescription description, String owner, String reader) {
		try {
			checkPivotExist(pivotId);
			// KPIs are stored through the same createMdxElement call as members. Any exception,
			// checked or unchecked, is wrapped.
			this.contentService.createMdxElement(pivotId, description, owner, reader);
		} catch (Exception e) {
			// Logging...
			LOGGER.log(Level.WARNING, description.toString(), e);
			// ... and rethrow
			throw new QuartetRuntimeException("Failed to " + "update context after adding KPI " + description, e);
		}
	}

	@Override
	public PermissionsMapDTO getKpis(String pivotId) {
		try {
			// Mirrors getCalculatedMembers, keyed by KPI unique name, with the same FINE-level
			// logging and no pivot check.
			final List<IDescriptionWithPermissions<IKpiDescription>> elements = this.contentService.getKpis(pivotId);
			final Map<String, IPair<String, String>> permissions = new HashMap<String, IPair<String, String>>(
					elements.size());
			for (final IDescriptionWithPermissions<IKpiDescription> h : elements) {
				final IKpiDescription kpi = h.getDescription();
				permissions.put(kpi.getUniqueName(), new Pair<String, String>(h.getOwner(), h.getReader()));
			}
			return new PermissionsMapDTO(permissions);
		} catch (RuntimeException e) {
			// Logging...
			LOGGER.log(Level.FINE, "error", e);
			// ... and rethrow
			throw new QuartetRuntimeException(pivotId, e);
		}
	}

	/**
	 * Remove a KPI.
	 * 
	 * @param name
	 *            the name of the KPI to remove
	 */
	@JmxOperation(params = { "pivotId", "name" }, desc = "Removes a KPI from a pivot")
	@Override
	public void removeKpi(String pivotId, String name) {
		try {
			checkPivotExist(pivotId);
			// Runs the same pivot check as member removal before asking the content service to
			// drop the KPI by name.
			this.contentService.removeKpi(pivotId, name);
		} catch (Exception e) {
			// Logging...
			LOGGER.log(Level.WARNING, name, e);
			// ... and rethrow
			throw new QuartetRuntimeException("Failed to " + "update context after removing KPI " + name, e);
		}
	}

	/**
	 * Sets the security facade used by this service to identify the current user.
	 */
	@Override
	public void setSecurityFacade(ISecurityFacade securityFacade) {
		((SecurityFacadeProvider) this.securityFacadeProvider).setSecurityFacade(securityFacade);
	}

	/**
	 * Returns the security facade of this service.
	 */
	public ISecurityFacade getSecurityFacade() {
		// Delegates to the provider's create() on every call rather than caching the returned
		// facade.
		return this.securityFacadeProvider.create();
	}

	@Override
	public void changeLocale(String locale) {
		// Identifies the caller from a snapshot of the current security details. Its user name
		// keys the context value that is read and written below.
		ISecurityDetails details = getSecurityFacade().snapshotSecurityDetails();
		final String username = details.getUserName();
		final IMdxContext previous = (IMdxContext) this.contentService.getContextValue(username, null,
				IMdxContext.class);
		// The fresh context receives every entry of the previous one, if there is one, so this
		// method changes only the cube formatter and carries the user's other settings over.
		final MdxContext ctx = new MdxContext();

		if (null != previous) {
			ctx.putAll(previous);
		}

		// The locale is valid only if the registered cube formatter factory plugin resolves it to
		// a factory. Otherwise the error lists the plugin's available values.
		final ICubeFormatterFactory factory = Registry.getPlugin(ICubeFormatterFactory.class).valueOf(locale);
		if (factory == null) {
            throw new BadArgumentException(
                    MessageUtil.formMessage("activepivot-server", "EXC_INVALID_LOCALE", locale, Registry.getPlugin(ICubeFormatterFactory.class).values()));
		}
		// The context keeps the locale string itself; the resolved factory serves here only for
		// validation.
		ctx.setCubeFormatter(locale);

		// Store the updated context as the user's context value, with root privileges
		this.contentService.withRootPrivileges().setContextValue(username, username, null, ctx);
	}

}
