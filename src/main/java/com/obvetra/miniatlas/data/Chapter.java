/*
 * Immutable chapter row holding its book number, chapter number, name, and the chapter table's
 * Profesional value kept as text.
 */
package com.obvetra.miniatlas.data;

public final class Chapter {
	public final int book;
	public final int chapter;
	public final String name;
	public final String profesional;

	public Chapter(int _book, int _chapter, String _name, String _profesional) {
		book = _book;
		chapter = _chapter;
		name = _name;
		profesional = _profesional;
	}
}
