package com.selsaren.content.service.impl;

import com.selsaren.content.service.IContentEntry;
import com.selsaren.content.service.IContentListener;
import com.selsaren.content.service.IContentService;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * A content service holding its tree in memory.
 * <p>
 * Rights: a user may read an entry when he has its reader or owner role (or his name is one of
 * them), change or remove it when he has its owner role, and create an entry in a directory he
 * may change. {@link IContentService#ROLE_ROOT} and the root view have every right. Without a
 * security facade, every view has root privileges.
 *
 */
public class InMemoryContentService implements IContentService {

	/** The tree and the listeners, shared by the views of the same content */
	protected static class Tree {
		/**
		 * Keys are normalized paths without a trailing separator, so a range of keys finds
		 * everything below a directory. The stored entry keeps its display path.
		 */
		protected final TreeMap<String, ContentEntry> entries = new TreeMap<>();
		/**
		 * Insertion order, so listeners are notified in the order they registered.
		 */
		protected final Map<String, Registration> listeners = new LinkedHashMap<>();
		/**
		 * Registration ids count from 1 and are shared by every view of the tree.
		 */
		protected final AtomicLong ids = new AtomicLong();
	}

	/** A registered listener */
	protected static class Registration {
		protected final String path;
		protected final Pattern filter;
		protected final IContentListener listener;

		protected Registration(String path, Pattern filter, IContentListener listener) {
			this.path = path;
			this.filter = filter;
			this.listener = listener;
		}
	}

	protected final Tree tree;
	protected final ISecurityFacade securityFacade;
	protected final boolean rootPrivileges;

	/**
	 * @param securityFacade gives the user of each call; null for a service with root privileges
	 */
	public InMemoryContentService(ISecurityFacade securityFacade) {
		this(new Tree(), securityFacade, securityFacade == null);
		// The root is owned and read by ROLE_ROOT only, so only root privileges can create entries
		// directly under it.
		tree.entries.put(ROOT_DIRECTORY, new ContentEntry(ROOT_DIRECTORY, null, ROLE_ROOT, ROLE_ROOT, true, System.currentTimeMillis()));
	}

	protected InMemoryContentService(Tree tree, ISecurityFacade securityFacade, boolean rootPrivileges) {
		this.tree = tree;
		this.securityFacade = securityFacade;
		this.rootPrivileges = rootPrivileges;
	}

	@Override
	public void init() {
		// The tree is ready once built
	}

	@Override
	public IContentService withRootPrivileges() {
		// Shares the tree and the listeners; only the rights differ.
		return new InMemoryContentService(tree, securityFacade, true);
	}

	/** @return the roles and name of the current user, null for root privileges */
	protected Set<String> roles() {
		if (rootPrivileges) {
			return null;
		}
		// Asked on each call, before the tree lock is taken, so the rights are those of the caller
		// at that moment.
		ISecurityDetails details = securityFacade.snapshotSecurityDetails();
		Set<String> roles = new HashSet<>();
		// With no details the set stays empty and grants nothing.
		if (details != null) {
			roles.add(details.getUserName());
			if (details.getGrantedAuthorities() != null) {
				roles.addAll(details.getGrantedAuthorities());
			}
		}
		// ROLE_ROOT, held as a role or as the user name, gives root privileges. Null makes every
		// check pass.
		return roles.contains(ROLE_ROOT) ? null : roles;
	}

	/**
	 * The owner may always read, whatever the reader role.
	 */
	protected static boolean canRead(Set<String> roles, ContentEntry e) {
		return roles == null || roles.contains(e.getReader()) || roles.contains(e.getOwner());
	}

	/**
	 * Only the owner role may change an entry; the reader role gives no write right.
	 */
	protected static boolean canWrite(Set<String> roles, ContentEntry e) {
		return roles == null || roles.contains(e.getOwner());
	}

	protected static String display(String path, boolean directory) {
		// A directory path gets a trailing separator ("/a" gives "/a/"), but the root stays "/".
		return directory && !ROOT_DIRECTORY.equals(path) ? path + ContentServiceHelper.SEPARATOR : path;
	}

	@Override
	public IContentEntry get(String path) {
		Set<String> roles = roles();
		synchronized (tree) {
			ContentEntry e = tree.entries.get(ContentServiceHelper.normalize(path));
			// An entry the user may not read looks the same as a missing one.
			return e != null && canRead(roles, e) ? e : null;
		}
	}

	@Override
	public boolean exists(String path) {
		synchronized (tree) {
			// No rights are checked, so this also sees entries that get hides.
			return tree.entries.containsKey(ContentServiceHelper.normalize(path));
		}
	}

	@Override
	public Map<String, IContentEntry> getFiles(String directory) {
		Set<String> roles = roles();
		String dir = ContentServiceHelper.normalize(directory);
		Map<String, IContentEntry> files = new LinkedHashMap<>();
		synchronized (tree) {
			// Files at any depth, in path order. Only each file's own roles count, so an
			// unreadable directory does not hide readable files below it.
			for (ContentEntry e : below(dir).values()) {
				if (!e.isDirectory() && canRead(roles, e)) {
					files.put(e.getPath(), e);
				}
			}
		}
		return files;
	}

	/** @return the entries directly in a directory */
	protected List<ContentEntry> children(String dir) {
		List<ContentEntry> result = new ArrayList<>();
		for (Map.Entry<String, ContentEntry> e : below(dir).entrySet()) {
			if (ContentServiceHelper.arePathsEqual(ContentServiceHelper.getParent(e.getKey()), dir)) {
				result.add(e.getValue());
			}
		}
		return result;
	}

	/**
	 * @return the entries below a normalized directory, at any depth: their paths start with the
	 *         directory and a separator, so they sort between that prefix and the prefix whose last
	 *         character follows the separator (a sibling such as {@code /a-b} of {@code /a} sorts
	 *         between {@code /a} and {@code /a/b}, outside that range)
	 */
	protected SortedMap<String, ContentEntry> below(String dir) {
		String prefix = ROOT_DIRECTORY.equals(dir) ? dir : dir + ContentServiceHelper.SEPARATOR;
		// For "/a" the range is "/a/" to "/a0", since '0' follows '/'. So "/a/x" falls inside and
		// "/a-b" outside. For the root the range "/" to "0" holds every other key.
		String end = prefix.substring(0, prefix.length() - 1) + (char) (ContentServiceHelper.SEPARATOR.charAt(0) + 1);
		// Both bounds are exclusive, so the directory itself is left out. The result is a live
		// view of the tree.
		return tree.entries.subMap(prefix, false, end, false);
	}

	/** Checks that the parent of a new entry exists (creating it when recursive) and may be changed */
	protected void prepareParent(Set<String> roles, String path, String owner, String reader, boolean recursive, List<ContentUpdate> updates) {
		// The parent of "/a/b" is "/a/", normalized to the key "/a".
		String parent = ContentServiceHelper.normalize(ContentServiceHelper.getParent(path));
		ContentEntry p = tree.entries.get(parent);
		if (p == null) {
			if (!recursive) {
				throw new IllegalArgumentException("The directory " + parent + " does not exist");
			}
			// Ancestors are created from the highest down, so their updates come first. They take
			// the owner and reader of the new entry. The write check falls on the nearest existing
			// ancestor.
			prepareParent(roles, parent, owner, reader, true, updates);
			p = new ContentEntry(display(parent, true), null, owner, reader, true, System.currentTimeMillis());
			tree.entries.put(parent, p);
			updates.add(new ContentUpdate(p.getPath(), ContentUpdate.Type.CREATE, p));
			return;
		}
		if (!p.isDirectory()) {
			throw new IllegalArgumentException(parent + " is a file, not a directory");
		}
		if (!canWrite(roles, p)) {
			throw new SecurityException("The directory " + parent + " cannot be changed by this user");
		}
	}

	@Override
	public void put(String path, String content, String owner, String reader, boolean recursive) {
		write(path, content, owner, reader, recursive, false);
	}

	@Override
	public void createFile(String path, String content, String owner, String reader, boolean recursive) {
		write(path, content, owner, reader, recursive, true);
	}

	/**
	 * The whole check-and-put runs under the lock. Listeners are called only after it is released.
	 */
	protected void write(String path, String content, String owner, String reader, boolean recursive, boolean mustBeNew) {
		Set<String> roles = roles();
		String p = ContentServiceHelper.normalize(path);
		List<ContentUpdate> updates = new ArrayList<>();
		synchronized (tree) {
			ContentEntry existing = tree.entries.get(p);
			if (existing != null) {
				if (mustBeNew) {
					throw new IllegalArgumentException("The entry " + p + " already exists");
				}
				if (existing.isDirectory()) {
					throw new IllegalArgumentException(p + " is a directory");
				}
				if (!canWrite(roles, existing)) {
					throw new SecurityException("The file " + p + " cannot be changed by this user");
				}
			} else {
				// Only a new entry needs its parent; a replaced file keeps its place.
				prepareParent(roles, p, owner, reader, recursive, updates);
			}
			ContentEntry e = new ContentEntry(p, content, owner, reader, false, System.currentTimeMillis());
			tree.entries.put(p, e);
			// CREATE when no entry existed, else UPDATE. Any parent directories made on the way
			// are listed before it.
			updates.add(new ContentUpdate(p, existing == null ? ContentUpdate.Type.CREATE : ContentUpdate.Type.UPDATE, e));
		}
		notifyListeners(updates);
	}

	@Override
	public void createDirectory(String path, String owner, String reader, boolean recursive) {
		Set<String> roles = roles();
		String p = ContentServiceHelper.normalize(path);
		List<ContentUpdate> updates = new ArrayList<>();
		synchronized (tree) {
			if (tree.entries.containsKey(p)) {
				throw new IllegalArgumentException("The entry " + p + " already exists");
			}
			prepareParent(roles, p, owner, reader, recursive, updates);
			ContentEntry e = new ContentEntry(display(p, true), null, owner, reader, true, System.currentTimeMillis());
			tree.entries.put(p, e);
			updates.add(new ContentUpdate(e.getPath(), ContentUpdate.Type.CREATE, e));
		}
		notifyListeners(updates);
	}

	@Override
	public void remove(String path) {
		Set<String> roles = roles();
		String p = ContentServiceHelper.normalize(path);
		// Refused before the lock. The root can still be emptied with cleanDirectory.
		if (ROOT_DIRECTORY.equals(p)) {
			throw new IllegalArgumentException("The root directory cannot be removed");
		}
		List<ContentUpdate> updates = new ArrayList<>();
		synchronized (tree) {
			ContentEntry e = tree.entries.get(p);
			if (e == null) {
				// A missing entry is no error and notifies no one. Rights are checked on the entry
				// only, not on what lies below it.
				return;
			}
			if (!canWrite(roles, e)) {
				throw new SecurityException("The entry " + p + " cannot be removed by this user");
			}
			removeUnder(p, updates);
			tree.entries.remove(p);
			// Updates for the descendants come first and the entry's own comes last.
			updates.add(new ContentUpdate(e.getPath(), ContentUpdate.Type.DELETE, null));
		}
		notifyListeners(updates);
	}

	/** Removes the entries under a directory */
	protected void removeUnder(String dir, List<ContentUpdate> updates) {
		// The keys are copied first, because the range is a view of the map being changed.
		List<String> under = new ArrayList<>(below(dir).keySet());
		for (String key : under) {
			updates.add(new ContentUpdate(tree.entries.remove(key).getPath(), ContentUpdate.Type.DELETE, null));
		}
	}

	@Override
	public void cleanDirectory(String directory) {
		Set<String> roles = roles();
		String d = ContentServiceHelper.normalize(directory);
		List<ContentUpdate> updates = new ArrayList<>();
		synchronized (tree) {
			ContentEntry e = tree.entries.get(d);
			// Unlike remove, a missing directory or a file here is an error.
			if (e == null || !e.isDirectory()) {
				throw new IllegalArgumentException("The directory " + d + " does not exist");
			}
			if (!canWrite(roles, e)) {
				throw new SecurityException("The directory " + d + " cannot be changed by this user");
			}
			removeUnder(d, updates);
		}
		notifyListeners(updates);
	}

	@Override
	public void changePermissions(String path, String owner, String reader) {
		Set<String> roles = roles();
		String p = ContentServiceHelper.normalize(path);
		List<ContentUpdate> updates = new ArrayList<>();
		synchronized (tree) {
			ContentEntry e = tree.entries.get(p);
			if (e == null) {
				throw new IllegalArgumentException("The entry " + p + " does not exist");
			}
			if (!canWrite(roles, e)) {
				throw new SecurityException("The entry " + p + " cannot be changed by this user");
			}
			// Path, content and directory flag are kept; only the roles and the timestamp change.
			// Nothing below the entry changes.
			ContentEntry changed = new ContentEntry(e.getPath(), e.getContent(), owner, reader, e.isDirectory(), System.currentTimeMillis());
			tree.entries.put(p, changed);
			updates.add(new ContentUpdate(changed.getPath(), ContentUpdate.Type.UPDATE, changed));
		}
		notifyListeners(updates);
	}

	@Override
	public String register(String path, String filter, IContentListener listener) {
		String id;
		synchronized (tree) {
			id = String.valueOf(tree.ids.incrementAndGet());
			tree.listeners.put(id, new Registration(ContentServiceHelper.normalize(path), filter == null ? null : Pattern.compile(filter), listener));
		}
		// Called outside the lock, after the registration is in place, so a change made meanwhile
		// may reach the listener before this call.
		listener.onConnection(id);
		return id;
	}

	@Override
	public void unregister(String id, boolean notify) {
		Registration r;
		synchronized (tree) {
			r = tree.listeners.remove(id);
		}
		// An unknown or already removed id does nothing.
		if (r != null && notify) {
			r.listener.onDisconnection();
		}
	}

	/** Gives each listener the changes under its path */
	protected void notifyListeners(List<ContentUpdate> updates) {
		if (updates.isEmpty()) {
			return;
		}
		List<Registration> registrations;
		synchronized (tree) {
			// Copied under the lock and called outside it. A listener unregistered meanwhile may
			// still get this batch.
			registrations = new ArrayList<>(tree.listeners.values());
		}
		for (Registration r : registrations) {
			List<ContentUpdate> seen = new ArrayList<>();
			for (ContentUpdate u : updates) {
				// The filter must match the whole path, including a directory's trailing
				// separator. Updates keep their order.
				if (ContentServiceHelper.isUnder(u.getPath(), r.path) && (r.filter == null || r.filter.matcher(u.getPath()).matches())) {
					seen.add(u);
				}
			}
			if (!seen.isEmpty()) {
				r.listener.onContentUpdates(Collections.unmodifiableList(seen));
			}
		}
	}

}
