package com.selsaren.pivot.content.impl;

import com.activeviam.lic.impl.Licensing;
import com.selsaren.content.service.IContentEntry;
import com.selsaren.content.service.IContentService;
import com.selsaren.content.service.IPrefixedContentService;
import com.selsaren.content.service.impl.ContentServiceHelper;
import com.selsaren.content.service.impl.PrefixedContentService;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.pivot.content.IActivePivotContentService;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IMdxElementDescription;
import com.syvirel.biz.pivot.definitions.impl.AResourceDeserializer;
import com.syvirel.biz.pivot.definitions.impl.DescriptionUtil;
import com.syvirel.biz.pivot.security.IPivotEntitlement;
import com.syvirel.biz.pivot.security.impl.PivotEntitlement;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.serialization.IJaxbSerializer;
import com.syvirel.fwk.serialization.ISerializer;
import com.syvirel.fwk.serialization.SerializerException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.QfsCollections;
import com.syvirel.pivot.mdx.impl.MdxUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Implementation of {@link IActivePivotContentService} over an {@link IContentService} with
 * permissions.
 */
public class ActivePivotContentService implements IActivePivotContentService {

	public static final String SEPARATOR = String.valueOf('/');

	/** Default name of the prefix of all these objects */
	public static final String PREFIX = "pivot";
	public static final String VERSION_KEY = "apcs_version";
	public static final int VERSION = 3;

	// Layout below the prefix:
	// |- apcs_version <-- version of the stored data
	// |- config
	// | |-- <resource> <-- content of a description
	// |- entitlements
	// | |-- cv <-- container for context values
	// | | |- <pivot> or _global_
	// | | | |- <role>
	// | | | | |- <context interface simple name>
	// | |-- cm <-- container for calculated members
	// | | |- <pivot>
	// | | | |- <unique name>
	// | |-- kpi <-- container for kpis
	// | | |- <pivot>
	// | | | |- <unique name>

	/**
	 * Directory where all the application configuration is stored.
	 */
	public static final String DIRECTORY_CONFIG = SEPARATOR + "config" + SEPARATOR;
	public static final String DIRECTORY_ROLES = SEPARATOR + "entitlements" + SEPARATOR;
	public static final String DIRECTORY_CONTEXT_VALUES = DIRECTORY_ROLES + "cv" + SEPARATOR;
	public static final String DIRECTORY_CALCULATED_MEMBERS = DIRECTORY_ROLES + "cm" + SEPARATOR;
	public static final String DIRECTORY_KPIS = DIRECTORY_ROLES + "kpi" + SEPARATOR;

	public static final String ALL_PIVOTS = "_global_";

	/** The underlying prefixed content service */
	protected final PrefixedContentService underlying;

	/**
	 *
	 * Constructor.
	 *
	 * @param underlying used by the service
	 */
	public ActivePivotContentService(IContentService underlying) {
		this(underlying, PREFIX);
	}

	/**
	 * Constructor
	 *
	 * @param underlying (inner) used by the service
	 * @param prefix prefix of all the paths handled by this service
	 */
	public ActivePivotContentService(IContentService underlying, String prefix) {
		if (null == prefix) {
			throw new IllegalArgumentException("The prefix is null");
		}

		this.underlying = new PrefixedContentService(prefix, underlying);
	}

	/**
	 *
	 * Constructor used to implement {@link #withRootPrivileges()}
	 *
	 * @param unused only distinguishes this constructor from the public ones
	 * @param underlying used by the service
	 */
	protected ActivePivotContentService(Void unused, PrefixedContentService underlying) {
		this.underlying = underlying;
	}

	@Override
	public void init() {
		// The underlying service must be ready before the version key is read.
		underlying.init();

		// Check version

		final IContentEntry vEntry = underlying.get(VERSION_KEY);
		// A missing version key marks a fresh store; it is written owned and readable only by
		// root.
		if (null == vEntry) {
			underlying.put(VERSION_KEY, String.valueOf(VERSION), IContentService.ROLE_ROOT, IContentService.ROLE_ROOT, false);
		} else if (!String.valueOf(VERSION).equals(vEntry.getContent())) {
			String versionKey = underlying.getPrefix() + VERSION_KEY;

			throw new QuartetRuntimeException(
					"activepivot-server",
					"ERR_CS_INVALID_DB_VERSION",
					VERSION,
					versionKey,
					vEntry.getContent());
		}

		// Check that we have these directories since the beginning
		//
		// Other directories (such as pivots) are created lazily

		for (String directory : Arrays.asList(
				DIRECTORY_CONFIG,
				DIRECTORY_CONTEXT_VALUES,
				DIRECTORY_CALCULATED_MEMBERS,
				DIRECTORY_KPIS)) {

			if (!underlying.exists(directory)) {
				underlying.createDirectory(
						directory,
						IContentService.ROLE_ROOT,
						IContentService.ROLE_ROOT,
						true);
			}
		}
	}

	@Override
	public ActivePivotContentService withRootPrivileges() {
		// The null argument only picks the protected constructor that wraps an already prefixed
		// service.
		return new ActivePivotContentService(null, (PrefixedContentService) underlying.withRootPrivileges());
	}

	@Override
	public <D extends IDescription> D getDescription(String resource) {
		// Referenced resources are resolved through this service, so included descriptions are
		// read from the config directory too.
		return (D) DescriptionUtil.resolve(resource, new AResourceDeserializer(getSerializer()) {

			@Override
			public String resolveResource(String resourceName) {
				return getDescriptionAsString(resourceName);
			}
		});
	}

	@Override
	public String getDescriptionAsString(String resourceName) {
		final IContentEntry entry = underlying.get(DIRECTORY_CONFIG + resourceName);

		// A missing description is an error here, not a null result.
		if (null == entry) {
			throw new QuartetRuntimeException(MessageUtil.formMessage("activepivot-server", "ERR_CS_CANNOT_FIND", resourceName));
		}

		return entry.getContent();
	}

	@Override
	public void setDescription(String resource, String description, String owner, String reader) throws IllegalArgumentException {
		// Check the validity of the description
		try {
			// The description is parsed only to reject malformed content before anything is
			// stored.
			getSerializer().deserialize(description);
		} catch (SerializerException e) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_INVALID_DESCRIPTION", resource), e);
		}

		final String file = DIRECTORY_CONFIG + resource;
		createDirectoryIfNotExist(
				ContentServiceHelper.getParent(file),
				owner,
				reader,
				DIRECTORY_CONFIG);

		underlying.put(file, description, owner, reader, false);
	}

	@Override
	public void removeAllDescriptions() {
		// The check avoids failing when the config directory is absent.
		if (underlying.exists(DIRECTORY_CONFIG)) {
			underlying.cleanDirectory(DIRECTORY_CONFIG);
		}
	}

	// CONTEXT VALUES

	@Override
	public Map<String, Map<String, List<IContextValue>>> getPivotContextValues() {
		return getContextValues(null, null, false);
	}

	/**
	 * @param pivotId null to fetch all context values
	 * @param role optional
	 * @param global if true, pivotId MUST be null
	 * @return all context values
	 */
	Map<String, Map<String, List<IContextValue>>> getContextValues(String pivotId, String role, boolean global) {
		final Map<String, Map<String, List<IContextValue>>> r = new HashMap<>();

		String directory;
		if (global) {
			// Global values have no pivot, so a pivot id here is a caller error.
			if (null != pivotId) {
				throw new IllegalStateException("When global is true, the pivotId must be null: " + pivotId);
			}
			directory = toPivotContextValuesDirectory(null);
		} else if (null == pivotId) {
			directory = DIRECTORY_CONTEXT_VALUES;
		} else {
			directory = toPivotContextValuesDirectory(pivotId);
		}

		// Only context-value files inside the chosen directory are scanned; the map built here is
		// keyed first by reader role, then by the pivot folder name taken from the path.
		for (IContentEntry entry : underlying.getFiles(directory).values()) {
			final String id = getPivotFromCVKey(entry.getPath());
			// Global entries live under the _global_ folder, so they are dropped unless global
			// values were asked for; this keeps per-pivot results free of global ones.
			if (!global && ALL_PIVOTS.equals(id)) {
				continue;
			}

			final String readerRole = entry.getReader();
			// A null role keeps every entry; otherwise only files whose reader equals the role are
			// kept, so one role's values never leak into another's map.
			if (!(null == role || role.equals(readerRole))) {
				continue;
			}

			IContextValue cv = null;
			try {
				cv = (IContextValue) getSerializer().deserialize(entry.getContent());
			} catch (SerializerException | RuntimeException e) {
				String msg;
				if (null == pivotId) {
					msg = MessageUtil.formMessage(
							"activepivot-server",
							"ERR_CS_DESERIALIZE_CV_WITH_PATH",
							entry.getPath(),
							entry.getContent());
				} else {
					msg = MessageUtil.formMessage(
							"activepivot-server",
							"ERR_CS_DESERIALIZE_CV_WITH_PATH_CUBE",
							pivotId,
							entry.getPath(),
							entry.getContent());
				}
				throw new QuartetRuntimeException(msg, e);
			}

			Map<String, List<IContextValue>> map = r.get(readerRole);
			if (null == map) {
				map = new HashMap<>();
				r.put(readerRole, map);
			}

			List<IContextValue> contextValues = map.get(id);
			if (null == contextValues) {
				contextValues = new ArrayList<>();
				map.put(id, contextValues);
			}

			contextValues.add(cv);
		}

		return r;
	}

	@Override
	public Map<String, List<IContextValue>> getGlobalContextValues() {
		return getGlobalContextValues(null);
	}

	/**
	 *
	 * @param role optional to fetch context values for only one role
	 * @return context values for a given role
	 */
	protected Map<String, List<IContextValue>> getGlobalContextValues(String role) {
		final Map<String, Map<String, List<IContextValue>>> mapMap = getContextValues(null, role, true);

		// Flattens the role map into role to global list; a role with no _global_ entry gets a
		// null list.
		return QfsCollections.reduce(
				mapMap.entrySet(),
				new Function<IPair<Map.Entry<String, Map<String, List<IContextValue>>>, Map<String, List<IContextValue>>>, Void>() {

					@Override
					public Void apply(IPair<Map.Entry<String, Map<String, List<IContextValue>>>, Map<String, List<IContextValue>>> p) {
						final Map<String, List<IContextValue>> r = p.getRight();

						final String role = p.getLeft().getKey();
						final List<IContextValue> cv = p.getLeft().getValue().get(ALL_PIVOTS);
						r.put(role, cv);
						return null;
					}
				},
				new HashMap<>());
	}

	@Override
	public IPivotEntitlement getEntitlement(String role, String pivotId) {
		// Entitlements are per pivot; global values alone are read through getGlobalContextValues.
		if (pivotId == null) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_NULL_PIVOT_ID"));
		}

		// Fetch content holding context values

		final Map<String, List<IContextValue>> pivotMap = getContextValues(pivotId, role, false).get(role);
		// Global values are fetched for the same role, so the result map has one inner entry keyed
		// _global_ at most; the first inner value is that list.
		final Map<String, List<IContextValue>> globalMap = getContextValues(null, role, true).get(role);

		List<IContextValue> pivotEnt = null != pivotMap
				? pivotMap.get(pivotId)
				: null;
		List<IContextValue> globalEnt = null != globalMap && !globalMap.isEmpty()
				? globalMap.values().iterator().next()
				: null;

		// Consolidate context values for each role

		if (null == pivotEnt) {
			pivotEnt = Collections.emptyList();
		}
		if (null == globalEnt) {
			globalEnt = Collections.emptyList();
		}

		final Map<Class<? extends IContextValue>, IContextValue> mergingMap = new HashMap<>();

		// Global values are added first and pivot values second, so a pivot value of the same
		// context interface is merged after the global one in the shared map.
		for (IContextValue value : globalEnt) {
			ContextUtils.addToContext(value.getContextInterface(), value, mergingMap, mergingMap);
		}

		for (IContextValue value : pivotEnt) {
			ContextUtils.addToContext(value.getContextInterface(), value, mergingMap, mergingMap);
		}

		// CALCULATED MEMBERS

		{
			final String cmDirectory = toPivotCalculatedMemberDirectory(pivotId);
			for (IContentEntry entry : underlying.getFiles(cmDirectory).values()) {
				// Only files whose reader is exactly the role are used; other readers are skipped.
				if (!entry.getReader().equals(role)) {
					continue;
				}

				ICalculatedMemberDescription desc;
				try {
					desc = (ICalculatedMemberDescription) getSerializer().deserialize(entry.getContent());
				} catch (SerializerException | RuntimeException e) {
					throw new QuartetRuntimeException(
								MessageUtil.formMessage(
									"activepivot-server",
									"ERR_CS_DESERIALIZE_CM",
									pivotId,
									entry.getContent()),
							e);
				}

				// Calculated members and KPIs share one IMdxContext, created on the first MDX
				// element found; a context value already stored for IMdxContext is reused and
				// extended.
				IMdxContext o = (IMdxContext) mergingMap.get(IMdxContext.class);
				if (null == o) {
					// First MDX entry!
					o = new MdxContext();
					mergingMap.put(IMdxContext.class, o);
				}

				MdxContextUtil.addCalculatedMember(o, desc);
			}
		}

		// KPIS

		{
			final String kpiDirectory = toKpiDirectory(pivotId);

			for (IContentEntry entry : underlying.getFiles(kpiDirectory).values()) {
				if (!entry.getReader().equals(role)) {
					continue;
				}

				IKpiDescription desc;
				try {
					desc = (IKpiDescription) getSerializer().deserialize(entry.getContent());
				} catch (SerializerException | RuntimeException e) {
					throw new QuartetRuntimeException(
								MessageUtil.formMessage(
									"activepivot-server",
									"ERR_CS_DESERIALIZE_KPI",
									pivotId,
									entry.getContent()),
							e);
				}

				IMdxContext o = (IMdxContext) mergingMap.get(IMdxContext.class);
				if (null == o) {
					// First MDX entry!
					o = new MdxContext();
					mergingMap.put(IMdxContext.class, o);
				}

				MdxContextUtil.addKpi(o, desc);
			}
		}

		// Creates the Entitlement

		if (mergingMap.isEmpty()) {
			// An empty merging map means the role has no context value, calculated member or KPI
			// for this pivot, and then no entitlement is returned at all.
			return null;
		} else {
			final PivotEntitlement entitlement = new PivotEntitlement(pivotId);
			entitlement.setContexts(new ArrayList<IContextValue>(mergingMap.values()));
			return entitlement;
		}
	}

	@Override
	public void setContextValue(String owner, String role, String pivotId, IContextValue contextValue) {
		final StringWriter writer = new StringWriter();
		// Serialization runs before any directory is created, so a bad value leaves the store
		// unchanged.
		try {
			getSerializer().serialize(contextValue, writer);
		} catch (SerializerException e) {
			String msg;
			if (null == pivotId) {
				msg = MessageUtil.formMessage(
						"activepivot-server",
						"ERR_CS_SERIALIZE_CV",
						role,
						contextValue);
			} else {
				msg = MessageUtil.formMessage(
						"activepivot-server",
						"ERR_CS_SERIALIZE_CV",
						pivotId,
						role,
						contextValue);
			}
			throw new QuartetRuntimeException(msg, e);
		}

		final String pivotFolder = toPivotContextValuesDirectory(pivotId);
		// The pivot folder inherits the permissions of the context values directory.
		createDirectoryIfNotExist(pivotFolder, null, null, DIRECTORY_CONTEXT_VALUES);

		final String file = toContextValueKey(role, pivotId, contextValue.getContextInterface());
		// The key is built from the same pivot folder, so it must lie inside it.
		assert file.startsWith(pivotFolder) : pivotFolder + " , " + file;

		createDirectoryIfNotExist(
				ContentServiceHelper.getParent(file),
				owner,
				role,
				pivotFolder);

		underlying.put(file, writer.toString(), owner, role, false);
	}

	@Override
	public <T extends IContextValue> T getContextValue(String role, String pivotId, Class<T> contextValueInterface) {
		final String key = toContextValueKey(role, pivotId, contextValueInterface);
		final IContentEntry strCV = underlying.get(key);
		if (null == strCV) {
			return null;
		}

		try {
			final T cv = (T) getSerializer().deserialize(strCV.getContent());
			// A stored value of another type than the one asked for is reported as an error, not
			// returned.
			if (null == cv || contextValueInterface.isInstance(cv)) {
				return cv;
			} else {
				throw new QuartetRuntimeException("Invalid class: "
						+ cv.getClass().getSimpleName()
						+ " (expected "
						+ contextValueInterface.getSimpleName()
						+ ")");
			}
		}

		catch (SerializerException | RuntimeException e) {
			String msg;
			if (null == pivotId) {
				msg = MessageUtil.formMessage(
						"activepivot-server",
						"ERR_CS_DESERIALIZE_CV_WITH_CUBE_ROLE",
						role,
						strCV);
			} else {
				msg = MessageUtil.formMessage(
						"activepivot-server",
						"ERR_CS_DESERIALIZE_CV_WITH_ROLE",
						pivotId,
						role,
						strCV);
			}
			throw new QuartetRuntimeException(msg, e);
		}
	}

	@Override
	public void removeContextValue(String role, String pivotId, Class<? extends IContextValue> contextValueInterface) {
		try {
			underlying.remove(toContextValueKey(role, pivotId, contextValueInterface));
		} catch (NotFoundException e) {
			// The context value did not exist: nothing to remove
		}
	}

	@Override
	public void removeAllContextValues() {
		underlying.cleanDirectory(DIRECTORY_CONTEXT_VALUES);
	}

	@Override
	public void changeContextValuesDirectoryPermissions(String owner, String reader) {
		underlying.changePermissions(DIRECTORY_CONTEXT_VALUES, owner, reader);
	}

	// CALCULATED MEMBER AND KPIS

	@Override
	public void createMdxElement(String pivotId, IMdxElementDescription desc, String owner, String reader) throws ConflictException {
		createOrPutMdxElement(pivotId, desc, owner, reader, true);
	}

	@Override
	public void putMdxElement(String pivotId, IMdxElementDescription desc, String owner, String reader) {
		createOrPutMdxElement(pivotId, desc, owner, reader, false);
	}

	/**
	 *
	 * @param pivotId cube receiving the calculated member or the KPI
	 * @param desc description
	 * @param owner owner of the stored file
	 * @param reader reader of the stored file
	 * @param noUpdate true to fail if the resource exists
	 */
	protected void createOrPutMdxElement(String pivotId, IMdxElementDescription desc, String owner, String reader, boolean noUpdate) throws ConflictException {
		String ancestor;
		if (desc instanceof IKpiDescription) {
			ancestor = DIRECTORY_KPIS;
			// Adding KPIs needs a license flag; calculated members do not.
			if (!Licensing.getLicense().getActiveMonitorlEnabled()) {
				throw new UnsupportedOperationException("The current license does not enable to dynamically add a new KPI: " + desc);
			}
		} else {
			ancestor = DIRECTORY_CALCULATED_MEMBERS;
		}

		// The MDX is validated before storage so an invalid element is never written.
		validateMdxDefinition(desc);

		final StringWriter writer = new StringWriter();
		try {
			getSerializer().serialize(desc, writer);
		} catch (SerializerException e) {
			throw new QuartetRuntimeException(
					MessageUtil.formMessage(
							"activepivot-server",
							"ERR_CS_SERIALIZE_MDX_DESC",
							pivotId,
							desc),
					e);
		}

		final String file = toMdxElementKey(pivotId, desc);
		createDirectoryIfNotExist(
				ContentServiceHelper.getParent(file),
				null,
				null,
				ancestor);

		// Creation fails if the file exists; put overwrites it.
		if (noUpdate) {
			underlying.createFile(file, writer.toString(), owner, reader, false);
		} else {
			underlying.put(file, writer.toString(), owner, reader, false);
		}
	}

	// CALCULATED MEMBER

	@Override
	public IDescriptionWithPermissions<ICalculatedMemberDescription> getCalculatedMember(String pivotId, String uniqueName) {
		final String file = toCalculatedMemberKey(pivotId, uniqueName);
		final IContentEntry entry = underlying.get(file);
		if (null == entry) {
			return null;
		}

		try {
			ICalculatedMemberDescription desc = (ICalculatedMemberDescription) getSerializer().deserialize(entry.getContent());
			return new DescriptionWithPermissions<>(desc, entry.getOwner(), entry.getReader());
		} catch (SerializerException | RuntimeException e) {
			throw new QuartetRuntimeException(
						MessageUtil.formMessage(
							"activepivot-server",
							"ERR_CS_DESERIALIZE_CM",
							pivotId,
							entry.getContent()),
					e);
		}
	}

	@Override
	public List<IDescriptionWithPermissions<ICalculatedMemberDescription>> getCalculatedMembers(String pivotId) {
		String d = toPivotCalculatedMemberDirectory(pivotId);
		return getMdxElements(pivotId, d, ICalculatedMemberDescription.class);
	}

	protected <D extends IMdxElementDescription> List<IDescriptionWithPermissions<D>> getMdxElements(
			String pivotId,
			String directory,
			Class<D> clazz) {

		Collection<IContentEntry> calculatedMembers = underlying.getFiles(directory).values();
		// An empty directory returns a shared empty list with no deserialization.
		if (calculatedMembers.isEmpty()) {
			return Collections.emptyList();
		} else {
			final List<IDescriptionWithPermissions<D>> r = new ArrayList<>(calculatedMembers.size());

			for (IContentEntry entry : calculatedMembers) {
				try {
					final D desc = (D) getSerializer().deserialize(entry.getContent());
					// A null description is kept; only a description of the wrong type fails.
					if (null != desc && !clazz.isInstance(desc)) {
						throw new QuartetRuntimeException("Invalid class: "
								+ desc.getClass().getSimpleName()
								+ " (expected "
								+ clazz.getSimpleName()
								+ ")");
					}
					r.add(new DescriptionWithPermissions<>(desc, entry.getOwner(), entry.getReader()));
				} catch (SerializerException | RuntimeException e) {
					throw new QuartetRuntimeException(
								MessageUtil.formMessage(
										"activepivot-server",
										"ERR_CS_DESERIALIZE_MDX_DESC",
										pivotId,
										entry.getContent()),
							e);
				}
			}

			return r;
		}
	}

	@Override
	public void removeCalculatedMember(String pivotId, String uniqueName) {
		underlying.remove(toCalculatedMemberKey(pivotId, uniqueName));
	}

	@Override
	public void changeCalculatedMemberPermissions(String pivotId, String uniqueName, String owner, String reader) throws NotFoundException {
		String file = toCalculatedMemberKey(pivotId, uniqueName);
		underlying.changePermissions(file, owner, reader);
	}

	@Override
	public void changeCalculatedMembersDirectoryPermissions(String owner, String reader) {
		underlying.changePermissions(DIRECTORY_CALCULATED_MEMBERS, owner, reader);
	}

	@Override
	public void changeKpiDirectoryPermissions(String owner, String reader) {
		underlying.changePermissions(DIRECTORY_KPIS, owner, reader);
	}

	// KPI

	@Override
	public IDescriptionWithPermissions<IKpiDescription> getKpi(String pivotId, String uniqueName) {
		final String file = toKpiKey(pivotId, uniqueName);
		final IContentEntry entry = underlying.get(file);
		if (null == entry) {
			return null;
		}

		try {
			IKpiDescription desc = (IKpiDescription) getSerializer().deserialize(entry.getContent());
			return new DescriptionWithPermissions<>(desc, entry.getOwner(), entry.getReader());
		} catch (SerializerException | RuntimeException e) {
			throw new QuartetRuntimeException(
						MessageUtil.formMessage(
							"activepivot-server",
							"ERR_CS_DESERIALIZE_KPI",
							pivotId,
							entry.getContent()),
					e);
		}
	}

	@Override
	public List<IDescriptionWithPermissions<IKpiDescription>> getKpis(String pivotId) {
		return getMdxElements(
				pivotId,
				toKpiDirectory(pivotId),
				IKpiDescription.class);
	}

	@Override
	public void changeKpiPermissions(String pivotId, String name, String owner, String reader) throws NotFoundException {
		String file = toKpiKey(pivotId, name);
		underlying.changePermissions(file, owner, reader);
	}

	@Override
	public void removeKpi(String pivotId, String uniqueName) {
		underlying.remove(toKpiKey(pivotId, uniqueName));
	}

	@Override
	public void close() {
		// Nothing to close
	}

	// HELPERS

	/**
	 *
	 * @return the serializer used in this content service
	 */
	protected ISerializer getSerializer() {
		// A new instance is created on each call
		return Registry.create(IJaxbSerializer.class);
	}

	protected String toContextValueKey(String role, String pivotId, Class<? extends IContextValue> contextValueInterface) {
		return toContextValuesDirectory(pivotId, role) + contextValueInterface.getSimpleName();
	}

	protected String toContextValuesDirectory(String pivotId, String role) {
		// A role containing the separator would add an extra path level and break the layout
		// role/interface, so it is rejected.
		if (role.contains(SEPARATOR)) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_INVALID_ROLE_SEP", role));
		} else {
			return toPivotContextValuesDirectory(pivotId) + role + SEPARATOR;
		}
	}

	/**
	 *
	 * @param pivotId null for global
	 * @return the directory holding the context values of the pivot
	 */
	protected String toPivotContextValuesDirectory(String pivotId) {
		// A null pivot id maps to the global folder; a pivot really named _global_ is refused so
		// it cannot be mixed with global values.
		if (null == pivotId) {
			pivotId = ALL_PIVOTS;
		} else if (pivotId.equals(ALL_PIVOTS)) {
			throw new IllegalArgumentException("A pivot cannot be called " + ALL_PIVOTS);
		}

		// A separator in the pivot id would nest folders and break getPivotFromCVKey, which reads
		// only one path segment.
		if (pivotId.contains(SEPARATOR)) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_INVALID_ROLE_SEP", pivotId));
		} else {
			return DIRECTORY_CONTEXT_VALUES + pivotId + SEPARATOR;
		}
	}

	/**
	 *
	 * @param s content service key for a resource in the context values folder
	 */
	protected String getPivotFromCVKey(String s) {
		return getFolderNameFromPath(s, DIRECTORY_CONTEXT_VALUES);
	}

	/**
	 * Extracts the name of the sub-directory from a path and the name of a parent.
	 *
	 * @param path to extract the sub-directory
	 * @param uniqueName name of the parent ancestor directory
	 * @return the children of the parent
	 */
	private static String getFolderNameFromPath(String path, String uniqueName) {
		final int from = uniqueName.length();
		// The folder name is the segment right after the parent prefix: for
		// "/entitlements/cv/p1/role/X" and parent "/entitlements/cv/" this returns "p1".
		final int k = path.indexOf(SEPARATOR, from);
		// A path with no separator after the parent prefix has no sub-directory, so it is
		// rejected.
		if (k < 0) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_INVALID_PATH", path));
		} else {
			return path.substring(from, k);
		}
	}

	/**
	 *
	 * @param pivotId the pivot id
	 * @param desc MDX (calculated member or Kpi) description
	 * @return the file where the Mdx description will be stored
	 */
	protected String toMdxElementKey(String pivotId, IMdxElementDescription desc) {
		final String uniqueName = desc.getUniqueName();

		if (desc instanceof ICalculatedMemberDescription) {
			return toCalculatedMemberKey(pivotId, uniqueName);
		} else if (desc instanceof IKpiDescription) {
			return toKpiKey(pivotId, uniqueName);
		} else {
			throw new IllegalArgumentException(MessageUtil.formMessage(
					"activepivot-server",
					"ERR_CS_UNSUPPORTED_DESC",
					desc.getClass().getSimpleName()));
		}
	}

	/**
	 * @param pivotId the pivot id
	 * @param uniqueName unique name of the calculated member
	 * @return the file of the calculated member
	 */
	protected String toCalculatedMemberKey(String pivotId, String uniqueName) {
		// Removes the SEPARATOR from the UniqueName
		return toPivotCalculatedMemberDirectory(pivotId) + uniqueName.replace(SEPARATOR, "");
	}

	/**
	 *
	 * @param pivotId the pivot id
	 * @param name name of the kpi
	 * @return the file of the kpi
	 */
	protected String toKpiKey(String pivotId, String name) {
		// Removes the SEPARATOR from the UniqueName
		return toKpiDirectory(pivotId) + name.replace(SEPARATOR, "");
	}

	/**
	 *
	 * @param pivotId the pivot id
	 * @return the directory for the calculated members of a pivot
	 */
	protected String toPivotCalculatedMemberDirectory(String pivotId) {
		return toPivotDirectory(DIRECTORY_CALCULATED_MEMBERS, pivotId);
	}

	/**
	 *
	 * @param pivotId the pivot id
	 * @return the directory for the kpis of a pivot
	 */
	protected String toKpiDirectory(String pivotId) {
		return toPivotDirectory(DIRECTORY_KPIS, pivotId);
	}

	private static String toPivotDirectory(String parent, String pivotId) {
		// Calculated members and KPIs always belong to one pivot: null and _global_ are both
		// refused here.
		if (null == pivotId) {
			throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-server", "ERR_CS_NULL_PIVOT_ID"));
		} else if (pivotId.equals(ALL_PIVOTS)) {
			throw new IllegalArgumentException("A pivot cannot be called " + ALL_PIVOTS);
		} else {
			return parent + pivotId + SEPARATOR;
		}
	}

	/**
	 *
	 * @param s content service key for a resource in the calculated members folder
	 */
	protected String getPivotFromCalculatedMemberKey(String s) {
		return getFolderNameFromPath(s, DIRECTORY_CALCULATED_MEMBERS);
	}

	/**
	 *
	 * Creates a directory and all its parents if not already existing, with the provided permissions
	 * or, if they are not both provided, with those of the closest existing ancestor.
	 *
	 * @param d the directory to create
	 * @param owner owner of the directory, optional
	 * @param reader reader of the directory, optional
	 * @param requiredExistingAncestor null to create all the missing parents, or a non-null string to
	 *            throw an exception if this directory does not exist.
	 */
	protected void createDirectoryIfNotExist(String d, String owner, String reader, String requiredExistingAncestor) {
		// Existence checks and ancestor reads run with root privileges so that a caller without
		// read rights on a parent can still find the closest existing directory.
		final PrefixedContentService service = (PrefixedContentService) underlying.withRootPrivileges();

		String existingAncestor = d;
		// Walks up one parent at a time until an existing directory is found; for
		// "/entitlements/cm/p1/" this stops at "/entitlements/cm/" when p1 is new.
		while (!service.exists(existingAncestor)) {
			if (ContentServiceHelper.arePathsEqual(IContentService.ROOT_DIRECTORY, existingAncestor)) {
				throw new IllegalStateException("The root directory does not exist");
			} else if (null != requiredExistingAncestor && ContentServiceHelper.arePathsEqual(existingAncestor, requiredExistingAncestor)) {
				throw new IllegalStateException("The ActivePivot content server was not initiliazed. A directory does not exist: "
						+ requiredExistingAncestor);
			} else {
				existingAncestor = ContentServiceHelper.getParent(existingAncestor);
			}
		}

		if (existingAncestor.equals(d)) {
			// Already existing
			return;
		}

		// Creates the directory from its ancestor with the correct permissions

		if (null != owner && null != reader) {
			// With both permissions given, the directory is created through the caller's own
			// service, so the caller's rights apply.
			underlying.createDirectory(d, owner, reader, true);
		} else {
			final IContentEntry ancestor = service.get(existingAncestor);
			// Missing permissions are inherited from the closest existing ancestor, and creation
			// is done with root privileges.
			service.createDirectory(d, ancestor.getOwner(), ancestor.getReader(), true);
		}
	}

	/**
	 *
	 * @throws IllegalArgumentException if the MDX expression is invalid. See also {@link MdxUtil#validate(ICalculatedMemberDescription)}
	 * @param desc the calculated member or kpi description
	 */
	protected void validateMdxDefinition(IMdxElementDescription desc) {
		if (desc instanceof ICalculatedMemberDescription) {
			MdxUtil.validate((ICalculatedMemberDescription) desc);
		} else if (desc instanceof IKpiDescription) {
			MdxUtil.validate((IKpiDescription) desc);
		} else {
			throw new IllegalArgumentException(MessageUtil.formMessage(
					"activepivot-server",
					"ERR_CS_UNSUPPORTED_DESC",
					desc.getClass().getSimpleName()));
		}
	}

	@Override
	public IPrefixedContentService getContentService() {
		return this.underlying;
	}
}
