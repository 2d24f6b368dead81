package com.brarovia.tad.tools.qml.parser.ast;

/**
 * A read-only sequence of elements.
 */
public interface ReadIterable<T> extends Iterable<T> {

	int size();

	/**
	 * The first element; the sequence must not be empty.
	 */
	T getFirst();
}
