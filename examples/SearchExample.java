/*
 * Builds a DeepSeekWebSearcher from the command-line base URL and key, then searches for the
 * remaining arguments joined by spaces. It prints up to ten hits, then fetches the first hit's url
 * and prints its markdown.
 */
import java.util.List;
import java.util.Map;

import org.elneno.search.DeepSeekWebSearcher;

/** Searches, then fetches the first hit. Args: BASE_URL API_KEY QUERY... */
public class SearchExample {

	public static void main(String[] args) throws Exception {
		DeepSeekWebSearcher searcher = new DeepSeekWebSearcher();
		searcher.setApiKey(args[1]);
		searcher.setEndpoint(args[0] + "/v1/tools/search");
		searcher.setFetchEndpoint(args[0] + "/v1/tools/fetch");
		List<Map<String, Object>> hits = searcher.search(String.join(" ", List.of(args).subList(2, args.length)), 10);
		for (Map<String, Object> hit : hits) {
			System.out.println(hit.get("title") + " " + hit.get("url") + " " + hit.get("score") + "\n  " + hit.get("summary"));
		}
		// With no hits, page is the fixed message and is never null, so only a null from fetch
		// reaches the second message.
		String page = hits.isEmpty() ? "No hit." : searcher.fetch((String) hits.get(0).get("url"));
		System.out.println(page == null ? "The first hit has no content." : page);
	}

}
