package com.solvelin.stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The content server stand-in's rules, asked the way the app asks: .example hosts through the proxy properties. */
public class ContentServerTest {
	private static final String BASE = "http://api.example";
	private static String cookie; // Set-Cookie of the last answer

	@BeforeClass
	public static void startServer() throws IOException {
		ContentServer.start();
	}

	private static String call(String url, String post, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (post != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes(UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		cookie = c.getHeaderField("Set-Cookie");
		byte[] body = c.getInputStream().readAllBytes();
		assertEquals(c.getContentLength(), body.length);
		return new String(body, UTF_8);
	}

	private static List<String> values(String xml, String tag) {
		List<String> out = new ArrayList<>();
		for (Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml); m.find(); )
			out.add(m.group(1));
		return out;
	}

	private static List<String> articles(String query, String tag) throws IOException {
		return values(call(BASE + "/content/" + query, null), tag);
	}

	private static String hash(String password) throws Exception { // as the app computes Unum
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(UTF_8))).toString(16);
	}

	private static String login(String name, String password) throws Exception {
		return call("http://api.newsportal.example/user/login?username=" + name, null, "Unum", hash(password));
	}

	@Test
	public void listsPageByItemPerPageAndEndWithAShortPage() throws IOException {
		String init = call(BASE + "/init/?deviceType=1&version=8", null);
		int n = Integer.parseInt(init.replaceAll(".*\"item_per_page\":(\\d+).*", "$1"));
		List<String> page1 = articles("articles/0?page=1&lang=zh-TW", "id"), page2 = articles("articles/0?page=2&lang=zh-TW", "id");
		assertEquals(n, page1.size());
		assertTrue(page2.size() > 0 && page2.size() < n);
		HashSet<String> ids = new HashSet<>(page1);
		ids.addAll(page2);
		assertEquals(page1.size() + page2.size(), ids.size());
		List<String> dates = articles("articles/0?page=1&lang=zh-TW", "pub_date");
		dates.addAll(articles("articles/0?page=2&lang=zh-TW", "pub_date"));
		List<String> newestFirst = new ArrayList<>(dates);
		newestFirst.sort(Collections.reverseOrder());
		assertEquals(newestFirst, dates);
		// the menu's "all" entry (2) holds the articles of its items 21 and 22
		List<String> all = articles("articles/2?page=1&lang=zh-TW", "id");
		assertEquals(all.size(), articles("articles/21?page=1&lang=zh-TW", "id").size() + articles("articles/22?page=1&lang=zh-TW", "id").size());
		assertTrue(all.containsAll(articles("articles/21?page=1&lang=zh-TW", "id")));
		// authors page by 20; unknown ids give an empty list
		assertEquals(20, values(call(BASE + "/users/list/0?page=1&lang=zh-TW", null), "id").size());
		assertEquals(4, values(call(BASE + "/users/list/0?page=2&lang=zh-TW", null), "id").size());
		assertEquals(List.of("503"), values(call(BASE + "/users/list/0?lang=zh-TW&id=503", null), "id"));
		assertEquals(0, articles("articles/999?page=1&lang=zh-TW", "id").size());
		assertEquals(0, articles("article/999999?lang=zh-TW", "id").size());
	}

	@Test
	public void regionAndKeywordFilter() throws IOException {
		List<String> china = articles("articles/0?page=1&lang=zh-TW&region=2", "author_id");
		assertEquals(9, china.size()); // authors 507-512 are region 2
		for (String author : china)
			assertTrue(author, author.compareTo("507") >= 0 && author.compareTo("512") <= 0);
		List<String> chinaOversea = articles("articles/0?page=1&lang=zh-TW&region=2,4", "author_id");
		assertEquals(16, chinaOversea.size());
		assertTrue(chinaOversea.containsAll(china));
		assertEquals(0, articles("articles/0?page=1&lang=zh-TW&region=", "id").size());
		// search: a page of 3 or fewer is the last one, so it is not empty and the pages before hold 4 or more
		List<String> chip = articles("search/?keyword=chip&lang=zh-TW&type=article&page=1", "name");
		List<String> last = articles("search/?keyword=chip&lang=zh-TW&type=article&page=2", "name");
		assertTrue(chip.size() >= 4 && last.size() >= 1 && last.size() <= 3);
		chip.addAll(last);
		assertEquals(6, chip.size());
		for (String title : chip)
			assertTrue(title, title.toLowerCase().contains("chip"));
		assertEquals(List.of("Memory chip prices climb again"), articles("search/?keyword=chip+prices&lang=zh-TW&type=article&page=1", "name"));
	}

	@Test
	public void loginNeedsTheRightHashAndSetsTheSessionCookie() throws Exception {
		assertNotEquals("1", login("alice", "alice12"));
		assertNull(cookie);
		assertEquals("1", login("alice", "alice123"));
		String session = cookie;
		assertFalse(session.contains("HttpOnly"));
		String decoded = URLDecoder.decode(session, "UTF-8");
		String[] expected = {"username", "alice", "userid", "42", "lastmodified_subscription", ".+", "lastmodified_bookmark", ".+",
				"servertime", "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"};
		for (int i = 0; i < expected.length; i += 2) // the app's own pattern
			assertTrue(expected[i], decoded.replaceAll(".*\"" + expected[i] + "\".[^\"]*\"(.[^\"]*)\".*", "$1").matches(expected[i + 1]));
		session = session.substring(0, session.indexOf(';'));
		assertEquals("1", call("http://api.newsportal.example/user/check_login", null, "Cookie", session));
		call("http://api.newsportal.example/user/logout", null, "Cookie", session);
		assertEquals("0", call("http://api.newsportal.example/user/check_login", null, "Cookie", session));
	}

	private static String delta(String key, String item, String time, String deleted) { // escaped as the app does
		return ("delta=[{\"UserID\":\"43\",\"" + key + "\":\"" + item + "\",\"LastModified\":\"" + time + "\",\"Deleted\":\"" + deleted + "\"}]")
				.replace("\"", "%22").replace(" ", "%20");
	}

	@Test
	public void syncMergesNewestWinsAndPullsRowsChangedSince() throws Exception {
		assertEquals("1", login("bob", "bob123")); // later requests carry no cookie: the last login is the user
		String commit = "http://app.newsfeed.example/user/syn_bookmark_commit";
		String get = "http://app.newsfeed.example/user/syn_bookmark_get?lang=zh-TW&since=";
		assertEquals("1", call(commit, delta("ArticleID", "100005", "2040-01-01 10:00:00", "0")));
		String rows = call(get + "2040-01-01%2009:59:59", null);
		assertTrue(rows, rows.contains("{\"UserID\":\"43\",\"ArticleID\":\"100005\",\"LastModified\":\"2040-01-01 10:00:00\",\"Deleted\":\"0\""));
		assertTrue(rows, rows.matches(".*\"pub_date\":\"[-0-9]{10} [:0-9]{8} \\+0800\".*"));
		assertEquals("0", call(get + "2040-01-01%2010:00:00", null));
		assertEquals("0", call(commit, delta("ArticleID", "100005", "2039-12-31 00:00:00", "1"))); // older: ignored
		assertEquals("1", call(commit, delta("ArticleID", "100005", "2040-01-02 00:00:00", "1")));
		assertTrue(call(get + "2040-01-01%2010:00:00", null).contains("\"Deleted\":\"1\""));
		// subscriptions: the same rule, and the newsfeed follows them
		assertEquals("1", call(BASE + "/user/syn_sub_commit", delta("SubscribeUserID", "502", "2040-01-01 10:00:00", "0")));
		assertTrue(call(BASE + "/user/syn_sub_get?since=2040-01-01%2009:59:59", null).contains("\"SubscribeUserID\":\"502\""));
		assertTrue(call("http://app.newsfeed.example/user/newsfeed?page=1&lang=zh-TW", null).contains("\"author_id\":\"502\""));
		call("http://api.newsportal.example/user/logout", null);
		assertEquals("-1", call(BASE + "/user/syn_sub_get?since=2013-05-02%2000:00:00", null));
		assertFalse(call(commit, delta("ArticleID", "100005", "2041-01-01 00:00:00", "0")).matches("-?\\d+"));
	}
}
