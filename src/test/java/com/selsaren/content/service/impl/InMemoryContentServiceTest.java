package com.selsaren.content.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selsaren.content.service.IContentListener;
import com.selsaren.content.service.IContentService;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rights, prefixes and listeners of the in-memory content tree. */
public class InMemoryContentServiceTest {

	@Test
	public void testRightsPrefixAndListeners() {
		// Every call sees the user bob with ROLE_USER only.
		IContentService user = new InMemoryContentService(new ISecurityFacade() {
			public ISecurityDetails snapshotSecurityDetails() {
				return new ISecurityDetails() {
					public String getUserName() { return "bob"; }
					public Set<String> getGrantedAuthorities() { return Collections.singleton("ROLE_USER"); }
				};
			}
			public void setSecurityDetails(ISecurityDetails details) {}
			public void clearSecurityDetails() {}
		});
		// Paths given to this view sit under /pivot for the unprefixed service, as the get calls
		// on user show.
		PrefixedContentService root = new PrefixedContentService("pivot", user.withRootPrivileges());
		List<String> updates = new ArrayList<>();
		root.register("/", null, new IContentListener() {
			public void onConnection(String id) {}
			public void onDisconnection() {}
			public void onContentUpdates(List<? extends ContentUpdate> u) { u.forEach(x -> updates.add(x.toString())); }
		});
		// The entry is readable by ROLE_USER but writable only by root, as the get and put checks
		// below show.
		root.createDirectory("/shared/", IContentService.ROLE_ROOT, "ROLE_USER", true);
		root.put("/shared/a", "1", IContentService.ROLE_ROOT, "ROLE_USER", false);
		root.put("/secret", "2", IContentService.ROLE_ROOT, IContentService.ROLE_ROOT, false);
		// a sibling whose name extends the directory's sorts between it and its files
		root.put("/shared-b", "5", IContentService.ROLE_ROOT, IContentService.ROLE_ROOT, false);
		// Without a trailing slash, getFiles("/shared") still lists the directory's files, and
		// /shared-b is not among them.
		assertEquals(Set.of("/shared/a"), root.getFiles("/shared").keySet());

		assertEquals("1", user.get("/pivot/shared/a").getContent());
		// An entry the user may not read comes back as null rather than throwing.
		assertNull(user.get("/pivot/secret"));
		assertThrows(SecurityException.class, () -> user.put("/pivot/shared/b", "3", "ROLE_USER", "ROLE_USER", false));
		// Creating a path that already exists is refused, even with root privileges.
		assertThrows(IllegalArgumentException.class, () -> root.createFile("/shared/a", "4", "x", "x", false));
		// The parent of a file is its directory path with the trailing slash.
		assertEquals("/pivot/shared/", ContentServiceHelper.getParent(user.get("/pivot/shared/a").getPath()));
		root.remove("/shared/");
		assertEquals(Collections.emptyMap(), root.withRootPrivileges().getFiles("/shared"));
		// The listener sees prefixed paths, starting with the root directory /pivot/. Removing a
		// directory reports its files before the directory itself, and the refused writes report
		// nothing.
		assertEquals("[CREATE /pivot/, CREATE /pivot/shared/, CREATE /pivot/shared/a, CREATE /pivot/secret, CREATE /pivot/shared-b, DELETE /pivot/shared/a, DELETE /pivot/shared/]",
				updates.toString());
	}

}
