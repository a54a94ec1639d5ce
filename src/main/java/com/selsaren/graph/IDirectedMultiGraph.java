package com.selsaren.graph;

import java.util.Collection;
import java.util.Set;

/**
 * Directed graph that can hold several edges between the same two vertices.
 *
 * @param <K> the type of the keys of the vertices
 * @param <V> the type of the vertices
 * @param <E> the type of the edges
 */
public interface IDirectedMultiGraph<K, V, E> {

	/**
	 * @param key the key of a vertex
	 * @return the vertex, null if there is none with that key
	 */
	V getVertex(K key);

	/**
	 * @return the keys of all the vertices
	 */
	Set<K> getVertexKeys();

	/**
	 * @return all the edges
	 */
	Collection<E> getSingleEdges();

	/**
	 * @param key the key of a vertex
	 * @return the edges leaving that vertex
	 */
	Collection<E> getOutgoingEdges(K key);

	/**
	 * @param keys keys of vertices
	 * @return the keys of the vertices from which one of the given vertices can be reached
	 *         following the edges, the given keys included
	 */
	Set<K> getReachers(Collection<K> keys);

}
