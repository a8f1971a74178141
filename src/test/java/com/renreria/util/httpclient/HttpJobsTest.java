/*
 * Exercises HttpRequest and HttpUtil against an in-process com.sun HttpServer on a loopback port
 * that the system picks, started before each test and stopped after it. The handler echoes "METHOD
 * query body", so each assertion shows what the client really sent. A path under /missing answers
 * 404, and the query decides whether the Content-Disposition file name is quoted. One test plays
 * the server over a raw ServerSocket instead, to see whether the client closes its socket after a
 * GET.
 */
package com.renreria.util.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renreria.AppTestBase;
import com.renreria.impl.other.util.io.HttpUtil;
import com.renreria.impl.other.util.io.IoUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpRequest and HttpUtil against a server on loopback that answers "METHOD query body" (404 under /missing). */
public class HttpJobsTest extends AppTestBase {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port, and the real one is read back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(IoUtil.getBytes(exchange.getRequestBody()), "UTF-8");
            // getQuery() is null when the URL has no query, which is why POSTs to the bare url
            // echo "POST null ...".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body).getBytes("UTF-8");
            // the query "plain" gives the file name without quotes
            exchange.getResponseHeaders().add("Content-Disposition", "plain".equals(exchange.getRequestURI().getQuery())
                    ? "attachment; filename=i12.txt" : "attachment; filename=\"i12.txt\"");
            // The length is the UTF-8 byte count of the reply, so multi-byte characters are
            // counted correctly.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // url ends with "/", so tests append paths such as "x?a=1" or "missing" directly.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, and each test gets a fresh server on a new port.
        server.stop(0);
    }

    @Test
    public void httpRequestGetsPostsAndDownloads() throws Exception {
        HttpRequest http = new HttpRequest(2000, 5000);
        assertEquals("GET a=1 ", http.httpSendGet(url + "x?a=1"));
        // The form value goes out percent-encoded as UTF-8: one character becomes three escaped
        // bytes.
        assertEquals("POST null k=%E5%80%BC", http.httpSendPost(url, Collections.singletonMap("k", "值")));
        File dest = new File("target/i12-http/down.txt");
        // Deleting first means the file checked below can only come from this download.
        dest.delete();
        // "1" reports success, and the map is posted as form data, so the saved file holds the
        // echoed POST line.
        assertEquals("1", http.httpDownloadFile(url, Collections.singletonMap("k", "v"), dest.getPath()));
        assertEquals("POST null k=v", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // a file already there is replaced by the new download
        assertEquals("1", http.httpDownloadFile(url, Collections.singletonMap("k", "w"), dest.getPath()));
        assertEquals("POST null k=w", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // the reply is read in the encoding the caller names
        server.createContext("/gbk", exchange -> {
            byte[] reply = "值".getBytes("GBK");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // This context is more specific than "/", so it takes /gbk. Its bytes are GBK, and
        // decoding them as GBK gives back the same character.
        assertEquals("值", http.httpSendPost(url + "gbk", null, "GBK"));
        // an error status comes back as "fail" / "0"
        assertEquals("fail", http.httpSendGet(url + "missing"));
        assertEquals("fail", http.httpSendPost(url + "missing", null));
        // The ".2" name keeps the failed download away from the file checked above.
        assertEquals("0", http.httpDownloadFile(url + "missing", null, dest.getPath() + ".2"));
    }

    @Test
    public void httpRequestGetClosesItsConnection() throws Exception {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The GET runs on its own thread because it blocks until this thread writes the reply.
        new Thread(() -> new HttpRequest(2000, 5000).httpSendGet("http://127.0.0.1:" + listener.getLocalPort() + "/")).start();
        Socket socket = listener.accept();
        // The read timeout makes the test fail instead of hanging if the client never finishes.
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        // Reads the request line and headers up to the blank line that ends them. ISO-8859-1 maps
        // each byte to one char.
        while (!in.readLine().isEmpty()) {
        }
        // Content-Length 2 matches "ok", so the client knows the reply is complete without the
        // socket closing.
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
        // the client hangs up once it has the reply instead of keeping the connection open
        assertEquals(-1, in.read());
        socket.close();
        listener.close();
    }

    @Test
    public void httpUtilGetsPostsDownloadsAndUploads() throws Exception {
        assertEquals("GET a=1 ", new String(HttpUtil.get(url + "?a=1"), "UTF-8"));
        assertEquals("POST null x=1", new String(HttpUtil.post(url, "x=1"), "UTF-8"));
        HttpUtil.HttpDownloadFile file = HttpUtil.download(url + "?d");
        assertEquals("i12.txt", file.getFilename());
        // Length 6 is the byte count of the echo "GET d ": three letters, a space, "d" and a
        // space.
        assertEquals(Long.valueOf(6), file.getFilelength());
        // The unquoted file-name form yields the same name as the quoted one.
        assertEquals("i12.txt", HttpUtil.download(url + "?plain").getFilename());
        File up = new File("target/i12-http/up.txt");
        up.getParentFile().mkdirs();
        Files.write(up.toPath(), "i12 upload".getBytes("UTF-8"));
        String echoed = new String(IoUtil.getBytes(HttpUtil.upload(url, up.getPath())), "UTF-8");
        // The echoed body is multipart: the part header names the file by its base name, and the
        // content sits between a blank line and the next "--" boundary.
        assertTrue(echoed.contains("filename=\"up.txt\"") && echoed.contains("\r\n\r\ni12 upload\r\n--"));
        try {
            // Unlike HttpRequest, which returns "fail", HttpUtil.get reports a 404 by throwing
            // IOException.
            HttpUtil.get(url + "missing");
            fail();
        } catch (IOException expected) {
        }
    }
}
