package org.elneno.search;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONValue;

/**
 * Provider for DeepSeek's standalone web search/fetch tool endpoints
 * (`/v1/tools/search`, `/v1/tools/fetch`). These are tool endpoints,
 * not chat-completion calls, and are authorized with a DeepSeek API key.
 */
public class DeepSeekWebSearcher implements WebSearcher {

	protected static final Log log = LogFactory.getLog(DeepSeekWebSearcher.class);

	protected String fieldApiKey;
	protected String fieldEndpoint = "https://api.deepseek.com/v1/tools/search";
	protected String fieldFetchEndpoint = "https://api.deepseek.com/v1/tools/fetch";

	@Override
	public String getProviderId() {
		return "deepseek";
	}

	@Override
	public String getApiKey() {
		return fieldApiKey;
	}

	@Override
	public void setApiKey(String apiKey) {
		this.fieldApiKey = apiKey;
	}

	public String getEndpoint() {
		return fieldEndpoint;
	}

	public void setEndpoint(String endpoint) {
		this.fieldEndpoint = endpoint;
	}

	public String getFetchEndpoint() {
		return fieldFetchEndpoint;
	}

	public void setFetchEndpoint(String fetchEndpoint) {
		this.fieldFetchEndpoint = fetchEndpoint;
	}

	@Override
	public List<Map<String, Object>> search(String query, int maxResults) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("query", query);
		// Clamps the requested count to 1..50, so 0 or a negative value asks for 1 hit and 100
		// asks for 50.
		body.put("count", Math.max(1, Math.min(50, maxResults)));
		// Full page content is not requested with the hits; use `fetch`
		// for the page body of a single URL.
		body.put("need_content", Boolean.FALSE);

		Map<?, ?> root = (Map<?, ?>) JSONValue.parse(post(fieldEndpoint, JSONValue.toJSONString(body)));
		List<Map<String, Object>> out = new ArrayList<>();
		// A null parse result or a missing or non-list "results" field yields an empty list rather
		// than an error.
		Object hits = root == null ? null : root.get("results");
		if (hits instanceof List) {
			for (Object rowObj : (List<?>) hits) {
				Map<?, ?> row = (Map<?, ?>) rowObj;
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("title", row.get("title"));
				item.put("url", row.get("url"));
				// Prefer `summary` over `content` as the hit's content.
				Object summary = row.get("summary");
				Object content = row.get("content");
				// Only a null summary falls back to content, so an empty-string summary still
				// wins.
				item.put("content", summary != null ? summary : content);
				// The summary and other provider-specific signals are
				// also kept as their own fields.
				item.put("summary", summary);
				item.put("date", row.get("date"));
				item.put("site", row.get("site_name"));
				item.put("authority", row.get("authority"));
				item.put("score", row.get("rerank_score"));
				out.add(item);
			}
		}
		return out;
	}

	/**
	 * Reads a page through DeepSeek's web-page fetch endpoint
	 * (`/v1/tools/fetch`) and returns its content, prefixed with a
	 * markdown title line when a title is present. Returns null when the
	 * response has no content or the endpoint answers with a non-200
	 * status.
	 */
	@Override
	public String fetch(String url) throws Exception {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("url", url);

		// Only the IllegalStateException that post throws on a non-200 status becomes null here;
		// timeouts, I/O failures and interrupts from the send still propagate to the caller.
		try {
			Map<?, ?> result = (Map<?, ?>) JSONValue.parse(post(fieldFetchEndpoint, JSONValue.toJSONString(body)));
			if (result == null) {
				return null;
			}
			Object content = result.get("content");
			if (content == null || String.valueOf(content).trim().isEmpty()) {
				return null;
			}
			Object titleObj = result.get("title");
			StringBuilder sb = new StringBuilder();
			// A blank title adds no heading; otherwise the result starts with "# Title" and a
			// blank line, then the content.
			if (titleObj != null && !String.valueOf(titleObj).trim().isEmpty()) {
				sb.append("# ").append(titleObj).append("\n\n");
			}
			sb.append(content);
			return sb.toString();
		} catch (IllegalStateException e) {
			// HTTP errors are logged at info level and treated as no content.
			log.info("DeepSeek fetch gave up on " + url + ": " + e.getMessage());
			return null;
		}
	}

	protected String post(String endpoint, String json) throws Exception {
		// Each call builds its own client: 10 seconds to connect, and up to 120 seconds for the
		// whole request.
		HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

		HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint)).timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/json").header("Authorization", "Bearer " + fieldApiKey)
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();

		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			// The response body goes into the message, so fetch logs the provider's error text
			// along with the URL.
			throw new IllegalStateException("DeepSeek returned HTTP " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}

}
