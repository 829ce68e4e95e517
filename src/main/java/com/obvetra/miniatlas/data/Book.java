/*
 * Immutable book row holding the numeric ID, name and speciality text that fillBooks reads.
 */
package com.obvetra.miniatlas.data;

public final class Book {
	public final int book;
	public final String name;
	public final String speciality;

	public Book(int _book, String _name, String _speciality) {
		book = _book;
		name = _name;
		speciality = _speciality;
	}
}
