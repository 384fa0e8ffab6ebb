/*
 * Serves on a loopback port chosen by the system, whose address url() gives, once start() has
 * built and started it. Paths under /package return the prebuilt zip and bump downloads; every
 * other request is form-decoded, routed on type/action, and gets resultCode appended, with any
 * thrown exception, such as a failed password decrypt, answered as the bad-login code. State links
 * the calls: an SMS code is consumed once by SM/login or SM/check, the password SM/login returns
 * is consumed by the next LG/login, and a btid from GBA/bootstrap is consumed by one GBA/token,
 * which like LG/login opens a session that SS/logout closes.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * Stand-in for the authentication server: a JDK HTTP server on loopback doing the work of the
 * calls that the SSO kit makes. Requests and replies are form-encoded; the request's type and
 * action name the call. Apps come from apps.txt and users from users.txt beside this file, the
 * newest package is made from package.txt, and passwords arrive encrypted for server.key. The SMS
 * outbox, sessions, GBA bootstraps, report intake and download count stay in memory for the
 * tests to read.
 */
public final class AuthServer {
    private static final String DIR = "stubs/server/";
    private static final String OK = "103000";
    private static final String UNKNOWN_APP = "103101";
    private static final String BAD_LOGIN = "103102";
    private static final String BAD_CODE = "103103";
    private static final String NO_SESSION = "103104";
    private static final String BAD_GBA = "103105";
    private static final String UNKNOWN_CALL = "103199";

    /** The valid SMS code of each user: the last one sent, or the one a check answered. */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Every report entry array and crash record array uploaded, as sent. */
    public final List<String> intake = new CopyOnWriteArrayList<>();
    public final AtomicInteger downloads = new AtomicInteger();
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> oneTimePasswords = new ConcurrentHashMap<>();
    private final Map<String, String[]> bootstraps = new ConcurrentHashMap<>();
    private final Map<String, String[]> apps = table("apps.txt");
    private final Map<String, String[]> users = table("users.txt");
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey key;
    private final String newestVersion;
    private final byte[] newestPackage;
    private final String newestHash;
    private final HttpServer http;

    private AuthServer() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get(DIR + "server.key")), StandardCharsets.UTF_8);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        List<String> release = Files.readAllLines(Paths.get(DIR + "package.txt"));
        newestVersion = release.get(0);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("release.txt"));
            out.write(String.join("\n", release).getBytes(StandardCharsets.UTF_8));
        }
        newestPackage = zip.toByteArray();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(newestPackage))
            hash.append(String.format("%02x", b & 0xff));
        newestHash = hash.toString();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public static AuthServer start() throws Exception {
        AuthServer server = new AuthServer();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if (exchange.getRequestURI().getPath().startsWith("/package")) {
            downloads.incrementAndGet();
            body = newestPackage;
        } else {
            Map<String, String> in = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> out = new LinkedHashMap<>();
            String code;
            try {
                code = answer(in, out);
            } catch (Exception e) {
                code = BAD_LOGIN;
            }
            out.put("resultCode", code);
            body = encode(out).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> in, Map<String, String> out) throws Exception {
        String user = in.get("username");
        switch (in.get("type") + "/" + in.get("action")) {
        case "CK/query":
            String[] app = apps.get(in.get("appid"));
            if (app == null)
                return UNKNOWN_APP;
            Map<String, String> query = new LinkedHashMap<>();
            query.put("sourceId", app[0]);
            query.put("isSipApp", app[1]);
            query.put("epackage", app[2]);
            query.put("esign", app[3]);
            out.put("Query-Result", encode(query));
            return OK;
        case "LG/login":
            String[] account = users.get(user);
            String password = decrypt(in.get("password"));
            if (account == null || !(password.equals(account[0]) || password.equals(oneTimePasswords.remove(user))))
                return BAD_LOGIN;
            issueKs(user, out);
            return OK;
        case "SM/sendcode":
            if (!users.containsKey(user))
                return BAD_LOGIN;
            outbox.put(user, String.format("%06d", random.nextInt(1000000)));
            return OK;
        case "SM/login":
            if (!takeCode(user, in.get("validcode")))
                return BAD_CODE;
            oneTimePasswords.put(user, newSecret());
            out.put("password", oneTimePasswords.get(user));
            out.put("openid", "openid-" + user);
            return OK;
        case "SM/check":
            if (!takeCode(user, in.get("validcode")))
                return BAD_CODE;
            outbox.put(user, String.format("%06d", random.nextInt(1000000)));
            out.put("validcode", outbox.get(user));
            return OK;
        case "SS/logout":
            return sessions.remove(user) ? OK : NO_SESSION;
        case "GBA/bootstrap":
            for (Map.Entry<String, String[]> entry : users.entrySet()) {
                if (entry.getValue()[1].equals(in.get("imsi"))) {
                    String btid = newSecret();
                    bootstraps.put(btid, new String[] {newSecret(), entry.getKey()});
                    out.put("btid", btid);
                    out.put("ksnaf", bootstraps.get(btid)[0]);
                    return OK;
                }
            }
            return BAD_GBA;
        case "GBA/token":
            String[] bootstrap = bootstraps.remove(String.valueOf(in.get("btid")));
            if (bootstrap == null || !bootstrap[0].equals(in.get("ksnaf")))
                return BAD_GBA;
            issueKs(bootstrap[1], out);
            return OK;
        case "VS/check":
            if (newestVersion.compareTo(String.valueOf(in.get("version"))) > 0) {
                out.put("new_url", url() + "package");
                out.put("new_version", newestVersion);
                out.put("filedir", "cmcc-sso");
                out.put("timestamp", String.valueOf(System.currentTimeMillis()));
                out.put("new_hash", newestHash);
            }
            return OK;
        case "LOG/upload":
            intake.add(in.get("log"));
            return OK;
        case "LOG/policy":
            out.put("upload", "1");
            return OK;
        default:
            return UNKNOWN_CALL;
        }
    }

    private boolean takeCode(String user, String code) {
        return code != null && outbox.remove(user, code);
    }

    /** A login opens the user's session and issues a KS under the user's passid. */
    private void issueKs(String user, Map<String, String> out) {
        sessions.add(user);
        out.put("passid", "passid-" + user);
        out.put("ks", newSecret());
        out.put("expires", String.valueOf(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
    }

    private String newSecret() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Map<String, String[]> table(String file) {
        Map<String, String[]> rows = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(DIR + file))) {
                if (!line.startsWith("#")) {
                    String[] fields = line.split(",");
                    rows.put(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String encode(Map<String, String> fields) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (builder.length() > 0)
                builder.append('&');
            builder.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }
}
