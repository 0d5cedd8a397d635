// A stand-in for DeepSeek's /v1/tools/search and /v1/tools/fetch, not DeepSeek's service: it searches
// the .html pages of PAGES_DIR, serves them at /pages/NAME and fetches http pages. Args: PORT API_KEY PAGES_DIR
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

import com.sun.net.httpserver.*;

import org.json.simple.JSONValue;

public class DeepSeekToolsStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		// Many threads, so that fetch may read this server's own pages.
		server.setExecutor(Executors.newCachedThreadPool());
		List<Map<String, Object>> pages = new ArrayList<>();
		for (File file : new File(args[2]).listFiles((dir, name) -> name.endsWith(".html"))) {
			String html = Files.readString(file.toPath()), path = "/pages/" + file.getName();
			pages.add(Map.of("title", title(html), "content", text(html), "url", "http://127.0.0.1:" + args[0] + path,
					"date", String.format("%tF", file.lastModified()), "site_name", "127.0.0.1"));
			server.createContext(path, ex -> answer(ex, 200, html));
		}
		for (String tool : List.of("search", "fetch")) {
			server.createContext("/v1/tools/" + tool, ex -> {
				if (!("Bearer " + args[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					answer(ex, 401, "invalid API key");
					return;
				}
				Map<?, ?> request = (Map<?, ?>) JSONValue.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				try {
					answer(ex, 200, JSONValue.toJSONString(tool.equals("fetch") ? fetch(request) : search(pages, request)));
				} catch (Exception e) {
					answer(ex, 502, "cannot fetch: " + e);
				}
			});
		}
		server.start();
	}

	/** Scores each page by how often the query's words occur in it, best first. */
	static Map<String, Object> search(List<Map<String, Object>> pages, Map<?, ?> request) {
		Pattern words = Pattern.compile("(?i)\\b(" + String.valueOf(request.get("query")).replaceAll("\\W+", " ").trim().replace(' ', '|') + ")\\b");
		List<Map<String, Object>> hits = new ArrayList<>();
		for (Map<String, Object> page : pages) {
			String text = (String) page.get("content");
			Matcher m = words.matcher(page.get("title") + " " + text);
			double score = 0;
			while (m.find()) {
				score++;
			}
			int at = m.reset(text).find() ? m.start() : 0;
			if (score > 0) {
				Map<String, Object> hit = new LinkedHashMap<>(page);
				hit.put("summary", text.substring(Math.max(0, at - 60), Math.min(text.length(), at + 140)));
				hit.put("rerank_score", score);
				if (!Boolean.TRUE.equals(request.get("need_content"))) {
					hit.remove("content");
				}
				hits.add(hit);
			}
		}
		hits.sort(Comparator.comparing(hit -> -(Double) hit.get("rerank_score")));
		hits = hits.subList(0, Math.min(hits.size(), ((Number) request.get("count")).intValue()));
		double best = hits.isEmpty() ? 1 : (Double) hits.get(0).get("rerank_score");
		for (Map<String, Object> hit : hits) {
			hit.put("rerank_score", (Double) hit.get("rerank_score") / best);
		}
		return Map.of("results", hits);
	}

	static Map<String, Object> fetch(Map<?, ?> request) throws Exception {
		HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create((String) request.get("url"))).build(),
				HttpResponse.BodyHandlers.ofString());
		if (page.statusCode() != 200) {
			throw new IOException("HTTP " + page.statusCode());
		}
		return Map.of("title", title(page.body()), "content", text(page.body()));
	}

	static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static String title(String html) {
		Matcher m = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
		return m.find() ? m.group(1).trim() : "";
	}

	static String text(String html) {
		return html.replaceAll("(?is)<title>.*?</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

}
