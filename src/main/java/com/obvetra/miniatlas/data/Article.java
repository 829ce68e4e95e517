/*
 * Immutable record for one atlas page, identified by its chapter and page numbers. Equality,
 * hashing and ordering use only those two numbers, so two articles with different text but the
 * same chapter and page count as the same item in sets, maps and the contains checks in
 * MiniAtlasDB.findArticles.
 */
package com.obvetra.miniatlas.data;

import java.io.Serializable;

public final class Article implements Comparable<Article>, Serializable {

	/**
     *
     * Enumeration for the content format of an article
     *
     */
	public static enum articleType {
		/**
		 * The numeric suffixes match the format codes that fillArticles maps from the database: 0,
		 * 2, 3 and 5.
		 */
		IMAGE_0, VIDEO_2, PDF_3, LINK_5
	};

	public final articleType format;
	public final String title;
	public final String text;
	public final String references;
	public final String partialLink;
	public final int chapter;
	public final int page;

	public Article(int _chapter, int _page, articleType _format,
			String _title, String _text, String _references, String _partialLink) {
		chapter = _chapter;
		page = _page;
		format = _format;
		title = _title;
		text = _text;
		references = _references;
		partialLink = _partialLink;

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + chapter;
		result = prime * result + page;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Article other = (Article) obj;
		if (chapter != other.chapter)
			return false;
		if (page != other.page)
			return false;
		return true;
	}

	@Override
	public int compareTo(Article another) {

		// Orders by chapter first, then by page. For example, chapter 2 page 7 against chapter 2
		// page 3 gives 0 for the chapter, then 4, so the result is positive.
		int comp = this.chapter - another.chapter;
		if (comp == 0)
			comp = this.page - another.page;

		return comp;
	}
}
