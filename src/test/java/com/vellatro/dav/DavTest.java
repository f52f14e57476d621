/*
 * Tests the Dav client's own calls and how it builds requests and reads responses. Collection
 * name, principal lookup and certificate reading run against Radicale, with a second instance
 * serving https for the certificate check. Built request bodies are parsed back with a
 * namespace-aware DOM parser. A canned 207 answer goes straight to handleResponse without any
 * network. The last test fills a listener's accept queue so that an https connect gets no answer
 * and must stop at its connection timeout.
 */
package com.vellatro.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.dav.methods.CardDavReportAddressBookMultiget;
import com.vellatro.dav.methods.DavPropFind;
import com.vellatro.dav.methods.DavRequestBase;
import com.vellatro.dav.multistatus.DavAddressBookHomeSet;
import com.vellatro.dav.multistatus.DavStringProperty;
import com.vellatro.testing.RadicaleServer;
import com.vellatro.utils.StringUtils;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The Dav client's own calls against Radicale, and the request bodies its serializer writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DavTest {
    private static RadicaleServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new RadicaleServer(false);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
    }

    @Test
    public void collectionNameIsTheDisplayName() throws Exception {
        // The display name given when MKCOL created the book is what getCollectionName returns.
        assertEquals(RadicaleServer.BOOK_NAME, RadicaleServer.client(sServer.bookUrl, RadicaleServer.PASSWORD).getCollectionName());
    }

    @Test
    public void principalIsFoundOnlyWithTheRightPassword() throws Exception {
        // The cast picks the List overload; the only principal found is /alice/.
        Set<String> principals = RadicaleServer.client(sServer.baseUrl, RadicaleServer.PASSWORD).getCurrentUserPrincipal((java.util.List<String>) null);
        assertEquals(Collections.singleton("/alice/"), principals);
        // A wrong password may either yield an empty set or throw UnauthorizedException; the test
        // accepts both.
        try {
            assertTrue(RadicaleServer.client(sServer.baseUrl, "wrong").getCurrentUserPrincipal((java.util.List<String>) null).isEmpty());
        } catch (UnauthorizedException expected) {
        }
    }

    @Test
    public void serverCertificateIsReadThoughNotTrusted() throws Exception {
        // This test starts its own server with a self-signed certificate and stops it in finally.
        RadicaleServer tls = new RadicaleServer(true);
        try {
            Dav dav = RadicaleServer.client(tls.baseUrl, RadicaleServer.PASSWORD);
            // The certificate the server presents equals the one parsed from its PEM.
            assertEquals(StringUtils.x509CertificateFromString(tls.certPem), dav.getServerCertificate("/"));
            // A normal request to the same server must then end in SSLException.
            try {
                dav.getCollectionName();
                fail("an untrusted certificate was accepted");
            } catch (javax.net.ssl.SSLException expected) {
            }
        } finally {
            tls.stop();
        }
    }

    /**
     * Requires the exact UTF-8 XML declaration at the start of the serialized entity, then returns
     * the parsed root element.
     */
    private static Element body(DavRequestBase request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without this, DOM leaves getNamespaceURI and getLocalName null, and assertNode could not
        // check them.
        factory.setNamespaceAware(true);
        String xml = EntityUtils.toString(request.getEntity());
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    private static void assertNode(org.w3c.dom.Node node, String namespace, String name) {
        assertEquals(namespace, node.getNamespaceURI());
        assertEquals(name, node.getLocalName());
    }

    @Test
    public void requestBodiesAreNamespaceCorrectInBothCallOrders() throws Exception {
        // PROPFIND builds its tree first and registers no namespace, yet asks for a CardDAV one.
        DavPropFind propFind = new DavPropFind(URI.create(sServer.bookUrl));
        propFind.requestProperty(new DavStringProperty("address-data", "urn:ietf:params:xml:ns:carddav"));
        Element root = body(propFind);
        assertNode(root, "DAV:", "propfind");
        assertNode(root.getFirstChild(), "DAV:", "prop");
        assertNode(root.getFirstChild().getFirstChild(), "urn:ietf:params:xml:ns:carddav", "address-data");

        // The multiget adds its children after serialize(); href text must come back unescaped.
        CardDavReportAddressBookMultiget multiget = new CardDavReportAddressBookMultiget(URI.create(sServer.bookUrl));
        // getetag is in the DAV: namespace while the root is CardDAV, so the body mixes both
        // namespaces.
        multiget.requestProperty(new DavStringProperty("getetag"));
        // The & must be escaped in the XML yet read back as a plain &, and the full URL is cut
        // down to its path.
        multiget.addUrls(Collections.singleton(sServer.bookUrl + "a&b.vcf"));
        root = body(multiget);
        assertNode(root, "urn:ietf:params:xml:ns:carddav", "addressbook-multiget");
        assertNode(root.getFirstChild(), "DAV:", "prop");
        assertNode(root.getFirstChild().getFirstChild(), "DAV:", "getetag");
        // The prop element comes first and hrefs follow it, so the one href is the last child.
        assertNode(root.getLastChild(), "DAV:", "href");
        assertEquals("/alice/contacts/a&b.vcf", root.getLastChild().getTextContent());
    }

    /** A PROPFIND answer with one response holding the given property elements. */
    private static boolean parse(DavPropFind propFind, String props) throws Exception {
        // An in-memory 207 answer for /alice/, which handleResponse parses as it would a server's
        // answer.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 207, "Multi-Status");
        response.setEntity(new StringEntity("<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:carddav\">"
                + "<d:response><d:href>/alice/</d:href><d:propstat><d:prop>" + props
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>", "UTF-8"));
        return propFind.handleResponse(response);
    }

    @Test
    public void parsedPropertiesKeepTheirValues() throws Exception {
        // The same property instances registered here receive the parsed values.
        DavPropFind propFind = new DavPropFind(URI.create(sServer.baseUrl + "alice/"));
        DavAddressBookHomeSet home = new DavAddressBookHomeSet();
        DavStringProperty name = new DavStringProperty("displayname");
        DavStringProperty color = new DavStringProperty("calendar-color");
        propFind.requestProperty(home);
        propFind.requestProperty(name);
        propFind.requestProperty(color);
        assertTrue(parse(propFind, "<c:addressbook-home-set>https://127.0.0.1/alice/</c:addressbook-home-set>"
                + "<d:displayname>Book</d:displayname><d:calendar-color/>"));
        // The home set URL is kept exactly as written.
        assertEquals(Collections.singleton("https://127.0.0.1/alice/"), home.getAddressBookHomeSet());
        assertEquals("Book", name.getValue());
        assertFalse(name.isNull());
        // The empty calendar-color element leaves that property null, unlike displayname, which
        // holds text.
        assertTrue(color.isNull());
    }

    @Test
    public void httpsConnectGivesUpAtTheConnectionTimeout() throws Exception {
        // A listener whose accept queue is full drops further handshakes, as a silent host does.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Every opened socket is kept so the queue stays full, and all of them are closed in
        // finally.
        List<Socket> queued = new ArrayList<Socket>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The backlog is 1, and accept is never called.
        try (ServerSocket full = new ServerSocket(0, 1, loopback)) {
            // Makes up to 20 connects; the first one that times out after 500 ms shows the queue
            // is full.
            for (int i = 0; i < 20; i++) {
                Socket socket = new Socket();
                queued.add(socket);
                try {
                    socket.connect(new InetSocketAddress(loopback, full.getLocalPort()), 500);
                } catch (SocketTimeoutException queueIsFull) {
                    break;
                }
            }
            HttpParams params = new BasicHttpParams();
            // The connect below must give up after this 1000 ms.
            HttpConnectionParams.setConnectionTimeout(params, 1000);
            // SSLSocketFactory is this package's class, given a DavX509TrustManager made from
            // null.
            SSLSocketFactory factory = new SSLSocketFactory(new DavX509TrustManager(null));
            // Runs on another thread so the wait stays bounded at 20 seconds even if the timeout
            // is not applied.
            Future<Socket> connect = executor.submit(
                    () -> factory.connectSocket(null, loopback.getHostAddress(), full.getLocalPort(), null, 0, params));
            ExecutionException e = assertThrows(ExecutionException.class, () -> connect.get(20, TimeUnit.SECONDS));
            // SocketTimeoutException is a kind of InterruptedIOException, so a connect timeout
            // passes this check.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InterruptedIOException);
        } finally {
            // shutdownNow interrupts the connect if it is still running.
            executor.shutdownNow();
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }
}
