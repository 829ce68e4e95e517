/*
 * Serializable pair of an article and the time it was last viewed. setLastViewDate resets that
 * time to the current moment, and DateComparator uses the date to sort newest first.
 */
package com.obvetra.miniatlas.data;

import java.io.Serializable;
import java.util.Date;

public class RecentArticles implements Serializable{

	private Article mArticle;
	private Date mLastViewDate;

	public RecentArticles(Article article, Date lastViewDate) {
		mArticle = article;
		mLastViewDate = lastViewDate;
	}

	public Article getArticle() {
		return mArticle;
	}

	public Date getLastViewDate() {
		return mLastViewDate;
	}

	public void setLastViewDate() {
		mLastViewDate = new Date();
	}

}
