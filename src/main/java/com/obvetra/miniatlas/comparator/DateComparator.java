package com.obvetra.miniatlas.comparator;

import com.obvetra.miniatlas.data.RecentArticles;

import java.util.Comparator;

/**
 * @brief Compares recent articles by last view date
 */
public class DateComparator implements Comparator<RecentArticles> {

    /**
     * Orders recent articles by their last view date, most recent first.
     *
     * @param f
     *            The first recent article
     * @param s
     *            The second recent article
     *
     * @return a negative value if the first was viewed later than the second,
     *         zero if both share the same date, a positive value otherwise.
     */
    public int compare(RecentArticles f, RecentArticles s) {
        // The arguments are swapped so that later dates sort first. Both dates must be non-null,
        // because Date.compareTo throws on null.
        return s.getLastViewDate().compareTo(f.getLastViewDate());
    }

}
