/*
 * Describes a provider that both searches and reads pages: search returns hits as maps with fixed
 * key names, fetch returns markdown or null, and both may throw.
 */
package org.elneno.search;

import java.util.List;
import java.util.Map;

/**
 * A web-search provider for LLM apps and agents: searches the web and
 * reads single pages, authorized with the provider's API key.
 */
public interface WebSearcher {

	/** The provider's short id, such as "deepseek". */
	String getProviderId();

	String getApiKey();

	void setApiKey(String apiKey);

	/**
	 * Searches the web and returns at most maxResults hits, each a map of
	 * title, url, content, summary, date, site, authority and score.
	 */
	List<Map<String, Object>> search(String query, int maxResults) throws Exception;

	/**
	 * Reads one page and returns it as markdown, or null when there is
	 * no content.
	 */
	String fetch(String url) throws Exception;

}
