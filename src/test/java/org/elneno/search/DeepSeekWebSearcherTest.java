/*
 * Runs DeepSeekWebSearcher against a local HttpServer whose handler records each request's body
 * and Authorization header and replies with the status and body last set through answer; posted
 * reads one field of the recorded JSON.
 */
package org.elneno.search;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DeepSeekWebSearcherTest {

	DeepSeekWebSearcher fieldSearcher = new DeepSeekWebSearcher();
	int fieldStatus;
	String fieldAnswer, fieldPosted, fieldAuthorization;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build both
		// endpoints.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches both the search and fetch paths.
		server.createContext("/", ex -> {
			fieldPosted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			fieldAuthorization = ex.getRequestHeaders().getFirst("Authorization");
			byte[] out = fieldAnswer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(fieldStatus, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		fieldSearcher.setEndpoint(base + "/v1/tools/search");
		fieldSearcher.setFetchEndpoint(base + "/v1/tools/fetch");
		fieldSearcher.setApiKey("k1");
	}

	DeepSeekWebSearcher answer(int status, String json) {
		fieldStatus = status;
		// Single quotes become double quotes so JSON can be written inside Java strings unescaped;
		// a reply can therefore never hold an apostrophe.
		fieldAnswer = json.replace('\'', '"');
		return fieldSearcher;
	}

	Object posted(String key) {
		return ((Map<?, ?>) JSONValue.parse(fieldPosted)).get(key);
	}

	@Test
	public void searchMapsHits() throws Exception {
		List<Map<String, Object>> hits = answer(200, "{'results':[{'title':'A','url':'u','summary':'s','content':'c',"
				+ "'date':'d','site_name':'n','authority':2,'rerank_score':0.5},{}]}").search("q", 5);
		assertEquals(2, hits.size());
		// The hit's content is taken from summary, not content, site from site_name and score from
		// rerank_score; the empty second result still yields a hit.
		assertEquals("{title=A, url=u, content=s, summary=s, date=d, site=n, authority=2, score=0.5}",
				hits.get(0).toString());
		assertEquals("q", posted("query"));
	}

	@Test
	public void fetchGivesMarkdown() throws Exception {
		assertEquals("# T\n\nbody", answer(200, "{'title':'T','content':'body'}").fetch("u"));
		assertEquals("u", posted("url"));
	}

	@Test
	public void searchRequestClampsCountAndSendsKey() throws Exception {
		answer(200, "{}").search("q", 0);
		// json-simple parses JSON integers as Long, so count is compared with 1L; a count of 0 is
		// raised to 1 and 100 lowered to 50.
		assertEquals(1L, posted("count"));
		fieldSearcher.search("q", 100);
		assertEquals(50L, posted("count"));
		assertEquals(false, posted("need_content"));
		assertEquals("Bearer k1", fieldAuthorization);
	}

	@Test
	public void searchResponseRules() throws Exception {
		List<Map<String, Object>> hits = answer(200, "{'results':[{'summary':'','content':'c'},{'content':'c'}]}")
				.search("q", 5);
		// An empty summary stays empty, while a missing one falls back to content.
		assertEquals("", hits.get(0).get("content"));
		assertEquals("c", hits.get(1).get("content"));
		assertTrue(answer(200, "{}").search("q", 5).isEmpty());
		assertTrue(answer(200, "{'results':'x'}").search("q", 5).isEmpty());
	}

	@Test
	public void errorsAndBlanks() throws Exception {
		IllegalStateException e = assertThrows(IllegalStateException.class,
				() -> answer(401, "bad key").search("q", 5));
		assertEquals("DeepSeek returned HTTP 401: bad key", e.getMessage());
		// The server still answers 401 here, yet fetch gives null where search threw.
		assertNull(fieldSearcher.fetch("u"));
		assertNull(answer(200, "{'title':'T','content':' '}").fetch("u"));
		assertEquals("body", answer(200, "{'title':' ','content':'body'}").fetch("u"));
	}

}
