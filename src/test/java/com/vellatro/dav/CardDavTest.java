/*
 * Tests the CardDav client against one Radicale instance shared by the class, and against an
 * in-process HttpServer that has no sync-collection report. Reading runs getSupportedReports, then
 * loadResourceUpdates with a token or null. After that, getNewResourceIterator lists card paths
 * and getEtag gives their etags, while multiget followed by loadResourceData yields VCardEntity
 * objects. Writes need enableWriteAccess first. Because the book is shared, each test uses its own
 * card names.
 */
package com.vellatro.dav;

import static com.vellatro.testing.RadicaleServer.BOOK;
import static com.vellatro.testing.RadicaleServer.PASSWORD;
import static com.vellatro.testing.RadicaleServer.card;
import static com.vellatro.testing.RadicaleServer.client;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.ServerError;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;
import com.vellatro.testing.RadicaleServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CardDav against Radicale, and its PROPFIND listing and a DELETE answered 204 against a small
 * server without sync-collection.
 */
@RunWith(RobolectricTestRunner.class)
public class CardDavTest {
	/**
	 * Cards written by one test stay on the server for the tests that run after it.
	 */
	private static RadicaleServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new RadicaleServer(false);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.stop();
	}

	/**
	 * Each call drains a fresh iterator, so the listing can be taken more than once after a single
	 * load.
	 */
	private static Set<String> listing(CardDav dav) {
		Set<String> paths = new HashSet<String>();
		for (Iterator<String> it = dav.getNewResourceIterator(); it.hasNext();) {
			paths.add(it.next());
		}
		return paths;
	}

	private static LocalEntity entity(String uid, String tel, String etag) {
		LocalEntity entity = new LocalEntity(1, uid, etag, true, false);
		entity.setContent(card(uid, "N " + uid, tel));
		return entity;
	}

	/** The server holds the card with this etag (quoted there). */
	private static void assertServerEtag(String name, String etag) throws Exception {
		// The client keeps etags unquoted, so etag abc must appear in the PROPFIND XML as >"abc"<.
		sServer.request("PROPFIND", BOOK + name, null, "Depth: 0");
		assertTrue(etag, sServer.lastBody.contains(">\"" + etag + "\"<"));
	}

	@Test
	public void checkUrlAcceptsOnlyTheAddressBook() throws Exception {
		// Only the address book URL passes; the server root and the user's own collection are
		// refused.
		assertTrue(client(sServer.bookUrl, PASSWORD).checkUrl());
		// the root is a plain collection (owner_only rights allow no plain one under alice)
		assertFalse(client(sServer.baseUrl, PASSWORD).checkUrl());
		assertFalse(client(sServer.baseUrl + "alice/", PASSWORD).checkUrl());
	}

	@Test
	public void listsCardsAndFetchesThemByMultiget() throws Exception {
		sServer.put("l1.vcf", card("uid-l1", "Lena", "111"));
		sServer.put("l2", card("uid-l2", "Lars", "222"));
		String p1 = BOOK + "l1.vcf", p2 = BOOK + "l2";
		CardDav dav = client(sServer.bookUrl, PASSWORD);
		// Reports are read before loading, and a null token asks for a full listing.
		dav.getSupportedReports();
		dav.loadResourceUpdates(null);
		String token = dav.mSyncToken;
		assertNotNull(token);
		assertTrue(listing(dav).containsAll(Arrays.asList(p1, p2)));
		// The collection's own href is not listed as a card.
		assertFalse(listing(dav).contains(BOOK));
		assertServerEtag("l1.vcf", dav.getEtag(p1));
		// The name "x" becomes bookUrl + "x.vcf".
		assertEquals(sServer.bookUrl + "x.vcf", dav.makeUrl("x"));

		assertTrue(dav.multiget(new HashSet<String>(Arrays.asList(dav.makeUrl("l1"), dav.makeUrl("l2")))));
		Map<String, VCardEntity> cards = new HashMap<String, VCardEntity>();
		// Keys are file names without .vcf, so both cards arrive as l1 and l2.
		dav.loadResourceData(cards);
		assertEquals(new HashSet<String>(Arrays.asList("l1", "l2")), cards.keySet());
		for (String path : Arrays.asList(p1, p2)) {
			// BOOK + "l1.vcf" gives "l1", and BOOK + "l2" gives "l2".
			String id = path.substring(BOOK.length(), BOOK.length() + 2);
			VCardEntity entity = cards.get(id);
			// getUid returns that key, while the card's own UID line reads uid-l1 or uid-l2.
			assertEquals(id, entity.getUid());
			assertEquals(path, entity.getUri());
			assertEquals(dav.getEtag(path), entity.getEtag());
			assertTrue(new String(entity.getContent().readAllBytes(), UTF_8).contains("UID:uid-" + id));
		}

		// with the token, a card deleted on the server is reported as removed
		sServer.request("DELETE", p1, null);
		// The saved token makes this load incremental, and the deleted path must leave the
		// listing.
		dav.loadResourceUpdates(token);
		assertFalse(listing(dav).contains(p1));
	}

	@Test
	public void writesCardsWithEtagPreconditions() throws Exception {
		CardDav dav = client(sServer.bookUrl, PASSWORD);
		dav.enableWriteAccess();
		LocalEntity w1 = entity("w1", "333", null);
		// With a null etag the card goes to BOOK + uid + ".vcf", and the entity takes the server's
		// etag.
		assertTrue(dav.createResource(w1));
		assertEquals(BOOK + "w1.vcf", w1.getSourceId());
		assertServerEtag("w1.vcf", w1.getEtag());
		// A second create onto the existing w1.vcf returns false.
		assertFalse(dav.createResource(entity("w1", "000", null)));

		String old = w1.getEtag();
		w1.setContent(card("w1", "N w1", "334"));
		assertTrue(dav.updateResource(w1));
		assertServerEtag("w1.vcf", w1.getEtag());
		// Updating with the stale etag returns false, and the stored card still holds 334.
		assertFalse(dav.updateResource(entity("w1", "999", old)));
		assertTrue(sServer.get("w1.vcf").contains("334"));
		assertTrue(dav.deleteResource(w1.getSourceId()));
		assertNull(sServer.get("w1.vcf"));

		// a card listed without .vcf is updated where it is
		sServer.put("w2", card("w2", "N w2", "444"));
		dav.getSupportedReports();
		dav.loadResourceUpdates(null);
		// This card's path has no .vcf; the update writes there and keeps that path as the source
		// id.
		LocalEntity w2 = entity("w2", "445", dav.getEtag(BOOK + "w2"));
		assertTrue(dav.updateResource(w2));
		assertEquals(BOOK + "w2", w2.getSourceId());
		assertTrue(sServer.get("w2").contains("445"));
	}

	@Test
	public void refusesWritesWithoutWriteAccessAndAWrongPassword() throws Exception {
		CardDav dav = client(sServer.bookUrl, PASSWORD);
		// Without enableWriteAccess, writes throw and r1.vcf never reaches the server.
		assertThrows(DavReadOnlyException.class, () -> dav.createResource(entity("r1", "555", null)));
		assertNull(sServer.get("r1.vcf"));
		sServer.put("r2.vcf", card("r2", "Rita", "556"));
		assertThrows(DavReadOnlyException.class, () -> dav.deleteResource(BOOK + "r2.vcf"));
		assertNotNull(sServer.get("r2.vcf"));

		CardDav wrong = client(sServer.bookUrl, "wrong");
		assertThrows(UnauthorizedException.class, () -> wrong.checkUrl());
		assertThrows(UnauthorizedException.class, () -> wrong.loadResourceUpdates(null));
	}

	private static String response(String href, String prop) {
		return "<d:response><d:href>" + href + "</d:href><d:propstat><d:prop>" + prop
				+ "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>";
	}

	@Test
	public void listsByPropfindWithoutSyncCollectionAndThrowsOnFailure() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			if ("DELETE".equals(exchange.getRequestMethod())) {
				// A length of -1 sends the 204 with no body.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			String body;
			int status = 207;
			// Every REPORT fails with 500, so listing must work by PROPFIND alone; any path under
			// /broken/ fails for every method but DELETE.
			if (exchange.getRequestURI().getPath().startsWith("/broken/") || "REPORT".equals(exchange.getRequestMethod())) {
				status = 500;
				body = "";
			} else if ("0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
				// The Depth 0 answer offers addressbook-multiget but no sync-collection report.
				body = response("/book/", "<d:supported-report-set><d:supported-report><d:report><c:addressbook-multiget/>"
						+ "</d:report></d:supported-report></d:supported-report-set>");
			} else {
				// The Depth 1 answer lists the collection, a.vcf with a quoted etag, and b with a
				// bare one.
				body = response("/book/", "") + response("/book/a.vcf", "<d:getetag>\"e1\"</d:getetag>")
						+ response("/book/b", "<d:getetag>e2</d:getetag>");
			}
			byte[] bytes = ("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:carddav\">"
					+ body + "</d:multistatus>").getBytes(UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort();
			CardDav dav = new CardDav(url + "/book/");
			dav.getSupportedReports();
			// Even with a token, the result is the full PROPFIND listing.
			dav.loadResourceUpdates("token");
			assertEquals(new HashSet<String>(Arrays.asList("/book/a.vcf", "/book/b")), listing(dav));
			// The quoted "e1" from the listing is stored as e1.
			assertEquals("e1", dav.getEtag("/book/a.vcf"));
			dav.enableWriteAccess();
			assertTrue("a 204 to DELETE is a success", dav.deleteResource("/book/a.vcf"));
			CardDav broken = new CardDav(url + "/broken/");
			// The 500 comes back as a ServerError that carries that status.
			assertEquals(500, assertThrows(ServerError.class, () -> broken.loadResourceUpdates(null)).statusCode);
		} finally {
			http.stop(0);
		}
	}
}
