// A STAND-IN for the ZBP mailbox service, not the service itself: it takes what the ZBP client
// sends, checks it as far as the client's side of the exchange lets it, keeps and prints it.
// JDK only, one file. Listens on 127.0.0.1:PORT (0 picks a free port):
//   java stubs/ZBPStandInServer.java PORT                          http; client certificate in the AL_ENV_SSL_CLIENT_CERT cookie
//   java stubs/ZBPStandInServer.java PORT KEYSTORE.p12 PASSWORD    https; client certificate through mutual TLS
// PUT /v6/mailbox/messages takes a multipart body (a "json" part holding the envelope, "files"
// parts) and answers fresh UUIDs; POST /v6/mailbox/applications/states takes the envelope as JSON.
// The bearer token must be RS512-signed by the client certificate's key and not expired (else
// 401), and the envelope's sha512sum must be the SHA-512 of its content (else 400).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ZBPStandInServer {

    /** Everything accepted so far, one printed line each, in order of arrival. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = null;
        char[] password = args.length > 2 ? args[2].toCharArray() : null;
        if (args.length > 1) {
            keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
                keyStore.load(in, password);
            }
        }
        System.out.println("ZBP stand-in listening on " + new ZBPStandInServer(Integer.parseInt(args[0]), keyStore, password).baseUrl());
    }

    /** A null key store serves http, otherwise https with a required client certificate. */
    public ZBPStandInServer(int port, KeyStore keyStore, char[] password) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), new TrustManager[]{new AnyClientCertificate()}, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = ssl.getDefaultSSLParameters();
                    parameters.setNeedClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        }
        server.createContext("/v6/mailbox/messages", exchange -> handle(exchange, "PUT", this::message));
        server.createContext("/v6/mailbox/applications/states", exchange -> handle(exchange, "POST", this::state));
        server.start();
    }

    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        /** Returns the JSON answer, or null for 204. */
        String handle(HttpExchange exchange, String signer, byte[] body) throws Exception;
    }

    private static final class Reject extends Exception {
        final int status;

        Reject(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange, String method, Handler handler) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status;
            String answer;
            try {
                if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
                    throw new Reject(404, "no such path");
                }
                if (!exchange.getRequestMethod().equals(method)) {
                    throw new Reject(405, "only " + method);
                }
                answer = handler.handle(exchange, checkToken(exchange), body);
                status = answer == null ? 204 : 200;
            } catch (Reject e) {
                status = e.status;
                answer = e.getMessage();
            } catch (Exception e) {
                status = 400;
                answer = "malformed request: " + e;
            }
            if (status >= 300) {
                System.out.println("rejected " + method + " " + exchange.getRequestURI() + ": " + status + " " + answer);
            }
            exchange.getResponseHeaders().set("Content-Type", status >= 300 ? "text/plain" : "application/json");
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    /** Checks the bearer token against the client certificate and returns its signer claim. */
    private String checkToken(HttpExchange exchange) throws Exception {
        X509Certificate certificate = clientCertificate(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] jwt = authorization == null || !authorization.startsWith("Bearer ")
                ? new String[0] : authorization.substring(7).split("\\.");
        if (jwt.length != 3) {
            throw new Reject(401, "no bearer token");
        }
        Map<?, ?> header = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(jwt[0]), StandardCharsets.UTF_8));
        if (!"RS512".equals(header.get("alg"))) {
            throw new Reject(401, "token not signed with RS512");
        }
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
            throw new Reject(401, "token signature does not match the client certificate");
        }
        Map<?, ?> claims = (Map<?, ?>) Json.parse(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        if (!(claims.get("exp") instanceof Number exp) || exp.longValue() <= Instant.now().getEpochSecond()) {
            throw new Reject(401, "token expired or without expiry");
        }
        return String.valueOf(claims.get("signer"));
    }

    private static X509Certificate clientCertificate(HttpExchange exchange) throws Exception {
        if (exchange instanceof HttpsExchange https) {
            return (X509Certificate) https.getSSLSession().getPeerCertificates()[0];
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] nameValue = cookie.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("AL_ENV_SSL_CLIENT_CERT")) {
                byte[] der = Base64.getDecoder().decode(nameValue[1]);
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            }
        }
        throw new Reject(401, "no client certificate");
    }

    private String message(HttpExchange exchange, String signer, byte[] body) throws Exception {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new Reject(400, "multipart/form-data with a boundary expected");
        }
        String json = null;
        List<String> files = new ArrayList<>();
        // ISO-8859-1 maps bytes to chars one to one, so the parts can be cut as strings.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue; // the preamble and the closing "--"
            }
            String headers = part.substring(0, headersEnd);
            byte[] data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerValue(headers, ";\\s*name=\"([^\"]*)\"");
            if ("json".equals(name)) {
                json = new String(data, StandardCharsets.UTF_8);
            } else if ("files".equals(name)) {
                files.add(headerValue(headers, ";\\s*filename=\"([^\"]*)\"") + " ("
                        + headerValue(headers, "(?im)^content-type:\\s*([^\r\n]*)") + ", " + data.length + " bytes)");
            }
        }
        if (json == null) {
            throw new Reject(400, "no json part");
        }
        String envelope = checkEnvelope(json);
        UUID state = UUID.randomUUID();
        UUID message = UUID.randomUUID();
        keep("message " + message + " (state " + state + ") signed by " + signer + ": " + envelope + ", files " + files);
        return "{\"destinationStateUuid\":\"" + state + "\",\"messageUuid\":\"" + message + "\"}";
    }

    private String state(HttpExchange exchange, String signer, byte[] body) throws Exception {
        keep("state signed by " + signer + ": " + checkEnvelope(new String(body, StandardCharsets.UTF_8)));
        return null;
    }

    private static String headerValue(String headers, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Checks the sha512sum and returns the envelope's fields as text. */
    private static String checkEnvelope(String json) throws Exception {
        Map<?, ?> envelope = (Map<?, ?>) Json.parse(json);
        if (!(envelope.get("content") instanceof String content)) {
            throw new Reject(400, "envelope without content");
        }
        String sha512 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(content.getBytes(StandardCharsets.UTF_8)));
        if (!sha512.equalsIgnoreCase(String.valueOf(envelope.get("sha512sum")))) {
            throw new Reject(400, "sha512sum does not match the content");
        }
        return "content " + content + ", authorToken " + envelope.get("authorToken")
                + ", authorCertificate " + envelope.get("authorCertificate");
    }

    private void keep(String line) {
        received.add(line);
        System.out.println(line);
    }

    /** Lets any client certificate in: each request's token must then be signed by its key. */
    private static final class AnyClientCertificate implements X509TrustManager {
        /**
         * Accepts every client chain without any check, where the JDK's default X509TrustManager
         * throws CertificateException for a chain it cannot build to one of its trust anchors. The
         * TLS handshake still proves the client holds the certificate's private key, and
         * checkToken then ties the bearer token to that certificate.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("server side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /** Just enough JSON for envelopes and tokens: objects, arrays, strings, numbers, true, false, null. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        /**
         * Looser than standard JSON: any character after a backslash stands for itself, control
         * characters pass unescaped inside strings, and any run of sign, digit, dot and e
         * characters goes to BigDecimal, so text such as +1 is accepted where RFC 8259 rejects it.
         * Input that ends early throws StringIndexOutOfBoundsException rather than
         * IllegalArgumentException; handle answers both with 400.
         */
        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.at != text.length()) {
                throw new IllegalArgumentException("JSON has trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                at++;
                skipSpace();
                if (text.charAt(at) == close) {
                    at++;
                    return c == '{' ? map : list;
                }
                while (true) {
                    if (c == '{') {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    skipSpace();
                    char next = text.charAt(at++);
                    if (next == close) {
                        return c == '{' ? map : list;
                    }
                    if (next != ',') {
                        throw new IllegalArgumentException("JSON: ',' expected at " + at);
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return new BigDecimal(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> out.append(escaped);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) {
                throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (at - 1));
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
