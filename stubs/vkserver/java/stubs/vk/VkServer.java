/*
 * Stand-in for VK's API server, which can't be had here; used by the start command and the tests.
 * A MockWebServer in tunnel mode: clients reach it as an HTTPS proxy (routeAndTrust sets the JVM's
 * proxy properties and trust), CONNECT to api.vk.com, oauth.vk.com, vk.com or pu.vk.com, and get a
 * certificate for those hosts signed by a CA made here. It answers the API methods (VkData), the
 * document upload URL, document and photo URLs, and plays oauth.vk.com's authorize page.
 */
package stubs.vk;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class VkServer implements Closeable {
    /** The seed that ships with the stand-in (a classpath resource). */
    public static final String DEFAULT_SEED = "/vkseed/seed.json";
    /** Every host the server answers for; all are in its certificate. */
    public static final String[] HOSTS = {"api.vk.com", "oauth.vk.com", "vk.com", "pu.vk.com"};

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer _server = new MockWebServer();
    private final HeldCertificate _ca;
    private final VkData _data;
    private final Object _uploads = new Object();

    /**
     * Starts a server with the given seed: a file path, or a classpath resource such as
     * DEFAULT_SEED.
     */
    public static VkServer start(String seed) throws Exception {
        VkServer server = new VkServer(seed);
        server._server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    private VkServer(String seed) throws Exception {
        InputStream in = new File(seed).isFile() ? new FileInputStream(seed) : VkServer.class.getResourceAsStream(seed);
        if (in == null)
            throw new IOException("No seed at " + seed);
        try (Scanner s = new Scanner(in, "UTF-8")) {
            _data = new VkData(new JSONObject(s.useDelimiter("\\A").next()));
        }
        _ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("VK stand-in CA").build();
        HeldCertificate.Builder cert = new HeldCertificate.Builder().signedBy(_ca).commonName(HOSTS[0]);
        for (String host : HOSTS)
            cert.addSubjectAlternativeName(host);
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert.build()).build();
        SERVER_LOG.setLevel(Level.WARNING);
        _server.useHttps(serverCerts.sslSocketFactory(), true);
        _server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        _server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }

            @Override
            public MockResponse peek() {
                // Without this the tunnel breaks after CONNECT.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
    }

    public int getPort() {
        return _server.getPort();
    }

    /** The server's state: documents, sent messages, the flood window. */
    public VkData data() {
        return _data;
    }

    /** While a caller holds this lock, uploads wait at the upload URL. */
    public Object uploads() {
        return _uploads;
    }

    /** The seed's signed-in user. */
    public int userId() {
        return _data.userId();
    }

    public String issueToken() {
        return _data.issueToken();
    }

    /** What oauth.vk.com/authorize redirects to: blank.html with a new token for the seed's user. */
    public String authorize() {
        return "https://oauth.vk.com/blank.html#access_token=" + issueToken() + "&expires_in=0&user_id=" + userId();
    }

    /**
     * Points this JVM at the server and makes it trust the server's CA: the http(s) proxy
     * properties, HttpsURLConnection's default socket factory and SSLContext's default (the SDK,
     * HttpURLConnection users), and the default trust store (OkHttp clients built after this).
     */
    public void routeAndTrust() throws Exception {
        String port = String.valueOf(getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(_ca.certificate()).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        SSLContext.setDefault(client.sslContext());
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("vk-stand-in-ca", _ca.certificate());
        File file = File.createTempFile("vk-stand-in-ca", ".jks");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    @Override
    public void close() throws IOException {
        if (String.valueOf(getPort()).equals(System.getProperty("https.proxyPort")))
            for (String p : new String[]{"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"})
                System.clearProperty(p);
        try {
            _server.shutdown();
        } catch (IOException e) {
            // A client still reading a file when the run ends keeps its connection; it is dropped.
        }
    }

    private MockResponse handle(RecordedRequest request) throws Exception {
        String[] line = request.getRequestLine().split(" ");
        if (line[0].equals("CONNECT"))
            return new MockResponse();
        String host = request.getHeader("Host"), target = line[1];
        if (target.startsWith("http")) {
            // A plain http request through the proxy names the whole URL.
            URI uri = URI.create(target);
            host = uri.getHost();
            target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        }
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = target.replaceFirst("\\?.*", "");
        Map<String, String> query = form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
        MockResponse response = route(request, host, path, query);
        if (request.getHandshake() == null)
            response.setHeader("Connection", "close");
        return response;
    }

    private MockResponse route(RecordedRequest request, String host, String path, Map<String, String> query) throws Exception {
        if (host.equals("api.vk.com") && path.startsWith("/method/")) {
            String type = request.getHeader("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded"))
                query.putAll(form(request.getBody().readUtf8()));
            return json(_data.call(path.substring("/method/".length()), query));
        }
        if (host.equals("oauth.vk.com") && path.equals("/authorize")) {
            String redirect = query.containsKey("redirect_uri") ? query.get("redirect_uri") : "https://oauth.vk.com/blank.html";
            String blank = authorize();
            return new MockResponse().setResponseCode(302).setHeader("Location", redirect + blank.substring(blank.indexOf('#')));
        }
        if (host.equals("oauth.vk.com") && path.equals("/blank.html"))
            return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body></body></html>");
        if (host.equals("pu.vk.com") && path.equals("/upload.php")) {
            Map.Entry<String, byte[]> file = multipartFile(request);
            synchronized (_uploads) {}
            return json(_data.upload(query.get("hash"), file == null ? null : file.getKey(), file == null ? null : file.getValue()));
        }
        byte[] bytes = _data.file(host, path);
        if (bytes == null)
            return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", _data.contentType(path)).setBody(new Buffer().write(bytes));
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The multipart form field "file" (the SDK sends it as name="file"; filename="file.ext"). */
    private static Map.Entry<String, byte[]> multipartFile(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary="))
            return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replaceFirst(";.*", "").replace("\"", "").trim();
        String body = new String(request.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find() || !m.group(1).equals("file"))
                continue;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n"))
                data = data.substring(0, data.length() - 2);
            return new AbstractMap.SimpleEntry<>(m.group(2), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return null;
    }
}
