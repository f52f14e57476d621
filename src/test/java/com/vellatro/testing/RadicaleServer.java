/*
 * Runs a real Radicale server as a child process and talks to it over hand-built HTTP. The
 * constructor picks a free port and writes a users file and a config into a temp dir. With tls it
 * also writes a self-signed certificate there. It then starts the process, waits for the port to
 * open and creates the address book with MKCOL. request sends one request as USER and leaves the
 * answer in lastHead and lastBody, which put, get, etag and count build on. stop ends the process
 * and deletes the temp dir.
 */
package com.vellatro.testing;

import com.vellatro.dav.CardDav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Comparator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Starts Debian's Radicale on 127.0.0.1 on a free port, with its own config, a plain htpasswd
 * file for alice and a storage folder in a temp dir, and an address book at /alice/contacts/.
 * With tls, it serves https with a self-signed certificate (certPem) made by openssl.
 */
public class RadicaleServer {
    /**
     * Written to the plain htpasswd file, and sent by both request and client.
     */
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String BOOK = "/alice/contacts/";
    public static final String BOOK_NAME = "Alice's contacts";

    public final int port;
    public final boolean tls;
    public final String baseUrl;
    public final String bookUrl;
    /**
     * Stays null unless tls is set.
     */
    public String certPem;
    /** The head and body of the last answer to request(). */
    public String lastHead, lastBody;
    private final Path mDir;
    private final Process mProcess;

    public RadicaleServer(boolean tls) throws Exception {
        this.tls = tls;
        mDir = Files.createTempDirectory("radicale");
        // Binding port 0 finds a free port, and the socket is closed at once so Radicale can take
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        baseUrl = (tls ? "https" : "http") + "://127.0.0.1:" + port + "/";
        bookUrl = baseUrl + BOOK.substring(1);
        Files.write(mDir.resolve("users"), (USER + ":" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        String config = "[server]\nhosts = 127.0.0.1:" + port + "\n";
        if (tls) {
            // Makes an unencrypted key and a self-signed certificate whose subjectAltName is the
            // loopback IP.
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
                    "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", file("key.pem"), "-out", file("cert.pem"));
            certPem = new String(Files.readAllBytes(mDir.resolve("cert.pem")), StandardCharsets.US_ASCII);
            config += "ssl = True\ncertificate = " + file("cert.pem") + "\nkey = " + file("key.pem") + "\n";
        }
        // Storage sits in the temp dir, so each server starts with no collections.
        config += "[auth]\ntype = htpasswd\nhtpasswd_filename = " + file("users") + "\nhtpasswd_encryption = plain\ndelay = 0\n"
                + "[storage]\nfilesystem_folder = " + file("collections") + "\n[rights]\ntype = owner_only\n"
                + "[logging]\nlevel = warning\n";
        Files.write(mDir.resolve("config"), config.getBytes(StandardCharsets.UTF_8));
        // stdout and stderr go to one log file, which log() returns when startup fails.
        mProcess = new ProcessBuilder("radicale", "--config", file("config")).redirectErrorStream(true)
                .redirectOutput(mDir.resolve("log").toFile()).start();
        // Polls the port every 100 ms, giving up after 30 seconds or as soon as the process has
        // exited.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !mProcess.isAlive()) {
                    throw new IOException("radicale did not start: " + log());
                }
                Thread.sleep(100);
            }
        }
        // Creates BOOK as a collection that is also a CardDAV addressbook, with BOOK_NAME as its
        // display name.
        int status = request("MKCOL", BOOK, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop>"
                + "<D:resourcetype><D:collection/><C:addressbook/></D:resourcetype>"
                + "<D:displayname>" + BOOK_NAME.replace("'", "&apos;") + "</D:displayname>"
                + "</D:prop></D:set></D:mkcol>");
        // Any status other than 201 fails the constructor, with the answer's body in the message.
        if (status != 201) {
            throw new IOException("MKCOL answered " + status + ": " + lastBody);
        }
    }

    private String file(String name) {
        return mDir.resolve(name).toString();
    }

    private void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(mDir.resolve("run.log").toFile()).start();
        // A nonzero exit code becomes an IOException.
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed");
        }
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(mDir.resolve("log")), StandardCharsets.UTF_8);
    }

    /**
     * Sends one request as alice over a fresh connection and returns the status; the body of the
     * answer is left in lastBody.
     */
    public int request(String method, String path, String body, String... headers) throws Exception {
        // A null body sends Content-Length 0 and no Content-Type.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                + "Authorization: Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8))
                + "\r\nConnection: close\r\nContent-Length: " + content.length + "\r\n");
        if (body != null) {
            // A body starting with BEGIN:VCARD goes as text/vcard; any other body goes as XML.
            head.append(body.startsWith("BEGIN:VCARD") ? "Content-Type: text/vcard; charset=utf-8\r\n" : "Content-Type: application/xml; charset=utf-8\r\n");
        }
        for (String h : headers) {
            head.append(h).append("\r\n");
        }
        head.append("\r\n");
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            String text = answer.toString("UTF-8");
            // Splits at the first blank line; if there is none, all of the text is the head and
            // the body is empty.
            int split = text.indexOf("\r\n\r\n");
            lastHead = split < 0 ? text : text.substring(0, split);
            lastBody = split < 0 ? "" : text.substring(split + 4);
            // In "HTTP/1.1 201 Created", the 201 sits at characters 9 to 11.
            return Integer.parseInt(text.substring(9, 12));
        }
    }

    /** Puts a card at BOOK + name; returns the status. */
    public int put(String name, String vcard) throws Exception {
        return request("PUT", BOOK + name, vcard);
    }

    /** The card stored at BOOK + name, or null when there is none. */
    public String get(String name) throws Exception {
        // Any status other than 200 yields null.
        return request("GET", BOOK + name, null) == 200 ? lastBody : null;
    }

    /** The unquoted ETag of the card at BOOK + name. */
    public String etag(String name) throws Exception {
        request("HEAD", BOOK + name, null);
        // Matches case-insensitively after a line break and skips an optional quote, so ETag:
        // "abc" gives abc.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\r\netag: *\"?([^\"\r]*)").matcher(lastHead);
        return m.find() ? m.group(1) : null;
    }

    /** How many cards the address book holds. */
    public int count() throws Exception {
        request("PROPFIND", BOOK, null, "Depth: 1");
        // The collection's own href also splits the body: the book plus 3 cards give 4 hrefs, 5
        // pieces, and a result of 3.
        return lastBody.split("<href>" + BOOK, -1).length - 2;
    }

    private Socket open() throws Exception {
        if (!tls) {
            return new Socket("127.0.0.1", port);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Checks no chain at all, so the self-signed certificate is accepted for these raw
        // requests.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context.getSocketFactory().createSocket("127.0.0.1", port);
    }

    public void stop() throws IOException {
        // Waits for the process to exit before deleting its files; an interrupt is set again on
        // the thread.
        mProcess.destroy();
        try {
            mProcess.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (java.util.stream.Stream<Path> files = Files.walk(mDir)) {
            // Files.walk lists each directory before its contents, so reverse order empties a
            // directory before deleting it.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** The project's CardDAV client for a URL of this server, as alice with the given password. */
    public static CardDav client(String url, String password) {
        CardDav dav = new CardDav(url);
        dav.setCredentials(USER, password);
        return dav;
    }

    /** A minimal vCard 3.0 card. */
    public static String card(String uid, String name, String tel) {
        // Lines end in CRLF, and name fills both FN and N, with the other N fields left empty.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:" + uid + "\r\nFN:" + name + "\r\nN:" + name + ";;;;\r\nTEL;TYPE=CELL:" + tel
                + "\r\nEND:VCARD\r\n";
    }
}
