package com.selsaren.store.impl;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stores of a schema (vertices, by name) and the references between them (edges, from owner
 * to target).
 *
 */
public class StoreGraph implements IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> {

	/**
	 * LinkedHashMap keeps store order. A repeated name keeps the later store at the first one's
	 * position.
	 */
	protected final Map<String, IStoreMetadata> vertices = new LinkedHashMap<>();
	protected final List<IReferenceMetadata> edges = new ArrayList<>();

	public StoreGraph(Collection<? extends IStoreMetadata> stores, Collection<? extends IReferenceMetadata> references) {
		for (IStoreMetadata s : stores) {
			vertices.put(s.getName(), s);
		}
		edges.addAll(references);
	}

	/** @return the store of that name, null if none */
	public IStoreMetadata getVertex(String name) {
		return vertices.get(name);
	}

	/** @return the names of the stores */
	public Set<String> getVertexKeys() {
		return Collections.unmodifiableSet(vertices.keySet());
	}

	/** @return the references, each once */
	public Collection<IReferenceMetadata> getSingleEdges() {
		return Collections.unmodifiableList(edges);
	}

	/** @return the references going out of a store */
	public List<IReferenceMetadata> getOutgoingEdges(String name) {
		// Scans every edge on each call.
		List<IReferenceMetadata> out = new ArrayList<>();
		for (IReferenceMetadata e : edges) {
			if (e.getOwnerStoreMetadata().getName().equals(name)) {
				out.add(e);
			}
		}
		return out;
	}

	/**
	 * @param keys some stores
	 * @return the stores from which one of them can be reached following references, the given
	 *         stores included
	 */
	public Set<String> getReachers(Collection<String> keys) {
		// The result starts with the given stores, so they are included even when no edge touches
		// them.
		Set<String> result = new LinkedHashSet<>(keys);
		Deque<String> todo = new ArrayDeque<>(keys);
		while (!todo.isEmpty()) {
			String target = todo.poll();
			for (IReferenceMetadata e : edges) {
				String owner = e.getOwnerStoreMetadata().getName();
				// add is false for a store already seen, so each store is queued at most once and
				// cycles end.
				if (e.getTargetStoreMetadata().getName().equals(target) && result.add(owner)) {
					todo.add(owner);
				}
			}
		}
		return result;
	}

	/**
	 * @param keys some stores
	 * @return the stores that can be reached from them following references, the given stores
	 *         included
	 */
	public Set<String> getReachables(Collection<String> keys) {
		Set<String> result = new LinkedHashSet<>(keys);
		Deque<String> todo = new ArrayDeque<>(keys);
		while (!todo.isEmpty()) {
			String owner = todo.poll();
			// getOutgoingEdges rescans every edge, so the cost is the number of visited stores
			// times the number of edges.
			for (IReferenceMetadata e : getOutgoingEdges(owner)) {
				String target = e.getTargetStoreMetadata().getName();
				if (result.add(target)) {
					todo.add(target);
				}
			}
		}
		return result;
	}

}
