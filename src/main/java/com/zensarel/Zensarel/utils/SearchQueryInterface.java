/*
 * Callback contract for reporting a changed search query and the end of a search.
 */
package com.zensarel.Zensarel.utils;

public interface SearchQueryInterface {

	public void onQueryChanged(String query);

	public void onSearchDone();

}
