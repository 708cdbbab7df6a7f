// Stand-in for the outside MSF bridge server that com.garleno.shared.msf.helper.MsfHelper calls over REST:
// authenticate, the resources under /system/{systemId}/site/{siteId}/, the OTP calls, check-connection and
// the audit / event trail queries. It keeps what it is sent in memory and answers reads and trails from it.
package com.assaabloy.shared.dsr.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves an in-memory imitation of the bridge's REST API on the loopback interface, and the
 * routing of each request runs under the instance lock, so test code calling setCredentials,
 * stored, useCredential or the add*Trail methods sees the same state. A POST to /authenticate
 * issues a random token; every other call needs that token as a Bearer header and a path under the
 * one fixed system and site, and route then dispatches on the first path segment. Writes are kept
 * by id per resource and also feed the credential, authorization and blocklist maps that
 * useCredential checks, and most writes append an event trail entry. Trails are filtered by
 * minute-precision dates, sorted and paged when read.
 */
public class MsfBridgeStub {

    private static final Logger LOGGER = LogManager.getLogger(MsfBridgeStub.class);

    public static final String SYSTEM_ID = "msf-system-1";
    public static final String SITE_ID = "msf-site-1";
    public static final String AUDIT_TRAIL = "audit-trail";
    public static final String EVENT_TRAIL = "event-trail";
    private static final String PREFIX = "/system/" + SYSTEM_ID + "/site/" + SITE_ID + "/";
    private static final List<String> RESOURCES = Arrays.asList("schedule", "access-area", "access-profile",
            "visitor", "credential", "revoke", "blocklist-job", "access-group", "enable-otp");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Random random = new Random();
    private final int port;
    private HttpServer server;
    private String username;
    private String password;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
    private final Map<String, List<String>> credentialsByUser = new HashMap<>();
    private final Map<String, Set<String>> authorizationsByUser = new HashMap<>();
    private final Set<String> blocklist = new HashSet<>();
    private final Map<String, String> otpPins = new HashMap<>();
    private final Map<String, List<Trail>> trails = new HashMap<>();

    private static final class Trail {
        final Date time;
        final Map<String, Object> fields;

        Trail(Date time, Map<String, Object> fields) {
            this.time = time;
            this.fields = fields;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public MsfBridgeStub(int port) {
        this.port = port;
        for (String resource : RESOURCES) {
            store.put(resource, new LinkedHashMap<>());
        }
        trails.put(AUDIT_TRAIL, new ArrayList<>());
        trails.put(EVENT_TRAIL, new ArrayList<>());
    }

    public static void main(String[] args) throws IOException {
        MsfBridgeStub stub = new MsfBridgeStub(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
        stub.start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        LOGGER.info("MSF bridge stand-in listening on " + getUrl());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getUrl() {
        return "http://localhost:" + (server != null ? server.getAddress().getPort() : port);
    }

    /** Only these credentials authenticate from now on; until called, any non-empty pair does. */
    public synchronized void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** The bodies received for a resource ("schedule", "visitor", ...), by DSR id. */
    public synchronized Map<String, Map<String, Object>> stored(String resource) {
        return new LinkedHashMap<>(store.get(resource));
    }

    /**
     * A credential presented at an access area (DSR door id): granted for an unused OTP issued for
     * that area or a credential of a visitor whose access profile holds the area, else denied.
     * The decision goes into the audit trail and is returned.
     */
    public synchronized String useCredential(String accessAreaId, String credentialNumber) {
        String decision;
        if (accessAreaId.equals(otpPins.get(credentialNumber))) {
            otpPins.remove(credentialNumber);
            decision = "Granted";
        } else if (blocklist.contains(credentialNumber)) {
            decision = "Denied: Credential blocklisted";
        } else if (!store.get("access-area").containsKey(accessAreaId)) {
            decision = "Denied: Unknown access area";
        } else if (hasAccess(accessAreaId, credentialNumber)) {
            decision = "Granted: Default unlock time";
        } else {
            decision = "Denied: No access";
        }
        addAuditTrail(accessAreaId, credentialNumber, decision, new Date());
        return decision;
    }

    public synchronized void addAuditTrail(String sourceId, String credentialNumber, String accessDecision,
            Date time) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("sourceId", sourceId);
        fields.put("credentialNumber", credentialNumber);
        fields.put("accessDecision", accessDecision);
        trails.get(AUDIT_TRAIL).add(new Trail(time, fields));
    }

    public synchronized void addEventTrail(String action, String sourceId, Date time) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("action", action);
        fields.put("sourceId", sourceId);
        trails.get(EVENT_TRAIL).add(new Trail(time, fields));
    }

    private boolean hasAccess(String accessAreaId, String credentialNumber) {
        for (Map.Entry<String, List<String>> entry : credentialsByUser.entrySet()) {
            if (!entry.getValue().contains(credentialNumber)) {
                continue;
            }
            for (String authorizationId : authorizationsByUser.getOrDefault(entry.getKey(),
                    Collections.<String>emptySet())) {
                Map<String, Object> profile = store.get("access-profile").get(authorizationId);
                if (profile != null && profile.get("doors") instanceof Collection
                        && ((Collection<?>) profile.get("doors")).contains(accessAreaId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, Object> body = readBody(exchange.getRequestBody());
            LOGGER.debug("MSF bridge stand-in: " + method + " " + exchange.getRequestURI());
            synchronized (this) {
                if ("/authenticate".equals(path) && "POST".equals(method)) {
                    reply = authenticate(body);
                } else if (!tokens.contains(bearerToken(exchange))) {
                    reply = json(401, message("Authentication Failed"));
                } else if (!path.startsWith(PREFIX)) {
                    reply = json(404, message("Unknown system or site"));
                } else {
                    reply = route(method, path.substring(PREFIX.length()),
                            query(exchange.getRequestURI().getRawQuery()), body);
                }
            }
        } catch (Exception e) {
            LOGGER.error("MSF bridge stand-in failed on " + exchange.getRequestURI(), e);
            reply = json(500, message(String.valueOf(e.getMessage())));
        }
        send(exchange, reply);
    }

    private Reply authenticate(Map<String, Object> body) throws IOException {
        Object user = body.get("username");
        Object pass = body.get("password");
        boolean given = user != null && pass != null && !user.toString().isEmpty() && !pass.toString().isEmpty();
        if (!given || (username != null && !(username.equals(user) && password.equals(pass)))) {
            return json(401, message("Authentication Failed"));
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> authToken = new LinkedHashMap<>();
        authToken.put("accessToken", token);
        // The reported time to live is never enforced: an issued token stays in the set and keeps
        // working until the stub is discarded.
        authToken.put("timeToLive", "PT30M");
        Map<String, Object> system = new LinkedHashMap<>();
        system.put("systemId", SYSTEM_ID);
        system.put("sites", Collections.singletonList(Collections.singletonMap("siteId", SITE_ID)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("authToken", authToken);
        answer.put("systemSiteMapList", Collections.singletonList(system));
        return json(200, answer);
    }

    private Reply route(String method, String rest, Map<String, String> query, Map<String, Object> body)
            throws IOException {
        String[] segments = rest.split("/", -1);
        String resource = segments[0];
        if ("check-connection".equals(resource)) {
            return new Reply(200, "text/plain", "Connection successful");
        } else if (trails.containsKey(resource) && "GET".equals(method)) {
            return json(200, trail(resource, query));
        } else if ("otp".equals(resource) && "POST".equals(method)) {
            return json(200, otp(body));
        } else if ("otp-revalidation".equals(resource)) {
            // Nothing is stored for this resource; the answer only mirrors the method, false for
            // DELETE and true otherwise.
            return json(200, Collections.singletonMap("otpRevalidation", !"DELETE".equals(method)));
        } else if ("credential".equals(resource) && "hand-in".equals(segments[segments.length - 1])) {
            // the client sends "credential//hand-in" (no id in the path; the user is the body)
            String userId = String.valueOf(body.get("id"));
            credentialsByUser.remove(userId);
            store.get("credential").remove(userId);
            addEventTrail("credential_handed_in", userId, new Date());
            return new Reply(200, "text/plain", userId);
        } else if (RESOURCES.contains(resource)) {
            String id = segments.length > 1 ? segments[1] : "";
            if ("GET".equals(method)) {
                Object found = id.isEmpty() ? Collections.singletonMap("results", store.get(resource).values())
                        : store.get(resource).get(id);
                return found == null ? json(404, message("Not found: " + id)) : json(200, found);
            }
            return write(resource, method, id.isEmpty() ? keyOf(resource, body) : id, body);
        }
        return json(404, message("Unknown resource: " + rest));
    }

    private Reply write(String resource, String method, String id, Map<String, Object> body) throws IOException {
        String action;
        if ("DELETE".equals(method)) {
            store.get(resource).remove(id);
            action = "deleted";
        } else {
            action = store.get(resource).put(id, body) == null ? "created" : "updated";
        }
        if ("credential".equals(resource) && !"DELETE".equals(method)) {
            credentialsByUser.put(id, credentialNumbers(body));
        } else if ("visitor".equals(resource)) {
            Set<String> authorizations = authorizationsByUser.computeIfAbsent(id, k -> new HashSet<>());
            String authorizationId = String.valueOf(body.get("authorizationId"));
            if ("REMOVE".equals(body.get("modifyUserAuthType")) || "DELETE".equals(method)) {
                authorizations.remove(authorizationId);
            } else {
                authorizations.add(authorizationId);
            }
        } else if ("revoke".equals(resource)) {
            blocklist.addAll(credentialNumbers(body));
        } else if ("blocklist-job".equals(resource) && body.get("cardsToBlocklist") instanceof Collection) {
            for (Object card : (Collection<?>) body.get("cardsToBlocklist")) {
                blocklist.add(String.valueOf(card));
            }
        } else if ("enable-otp".equals(resource)) {
            // The body has already been stored above, but this early return skips the event trail
            // entry and answers 200 even for a POST or a DELETE.
            Map<String, Object> answer = new LinkedHashMap<>(body);
            answer.put("otpEnabled", !"DELETE".equals(method));
            return json(200, answer);
        }
        addEventTrail(resource.replace('-', '_') + "_" + action, id, new Date());
        if ("DELETE".equals(method)) {
            return new Reply(204, null, null);
        }
        return new Reply("POST".equals(method) ? 201 : 200, "text/plain", id);
    }

    @SuppressWarnings("unchecked")
    private static String keyOf(String resource, Map<String, Object> body) {
        Object key;
        if ("visitor".equals(resource) && body.get("user") instanceof Map) {
            key = ((Map<String, Object>) body.get("user")).get("id");
        } else if ("blocklist-job".equals(resource)) {
            key = body.get("carrierCardNumber");
        } else if ("access-group".equals(resource)) {
            key = body.get("name");
        } else {
            key = body.get("id");
        }
        return key != null ? key.toString() : UUID.randomUUID().toString();
    }

    /** The credential numbers of a DSR user as the client serialises it. */
    @SuppressWarnings("unchecked")
    private static List<String> credentialNumbers(Map<String, Object> user) {
        List<String> numbers = new ArrayList<>();
        if (user.get("credentials") instanceof Collection) {
            for (Object item : (Collection<?>) user.get("credentials")) {
                Map<String, Object> credential = (Map<String, Object>) item;
                Object number = credential.get("credentialValueAsString");
                if (number == null && credential.get("value") instanceof Map) {
                    Map<String, Object> value = (Map<String, Object>) credential.get("value");
                    number = value.get("stringValue") != null ? value.get("stringValue") : value.get("intValue");
                }
                if (number != null) {
                    numbers.add(number.toString());
                }
            }
        }
        return numbers;
    }

    /** One OTP for the access area in the body, keyed by the area's description as the client reads it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> otp(Map<String, Object> door) {
        String accessAreaId = String.valueOf(door.get("id"));
        Object description = door.get("doorAttributes") instanceof Map
                ? ((Map<String, Object>) door.get("doorAttributes")).get("DESCRIPTION") : null;
        String pin;
        do {
            pin = String.format("%06d", random.nextInt(1000000));
        } while (otpPins.containsKey(pin));
        otpPins.put(pin, accessAreaId);
        Map<String, Object> otp = new LinkedHashMap<>();
        otp.put("otpPin", pin);
        otp.put("accessAreaId", accessAreaId);
        return Collections.singletonMap(description != null ? description.toString() : accessAreaId, otp);
    }

    /** Entries from start-date to the end of the end-date minute, newest first, one page. */
    private Map<String, Object> trail(String type, Map<String, String> query) throws IOException {
        SimpleDateFormat queryFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        SimpleDateFormat entryFormat;
        if (AUDIT_TRAIL.equals(type)) {
            entryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        } else {
            entryFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            entryFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        long start;
        long end;
        try {
            start = queryFormat.parse(query.get("start-date")).getTime();
            end = queryFormat.parse(query.get("end-date")).getTime() + 60000L;
        } catch (ParseException | NullPointerException e) {
            throw new IOException("Bad start-date or end-date: " + query);
        }
        List<Trail> matching = new ArrayList<>();
        for (Trail trail : trails.get(type)) {
            if (trail.time.getTime() >= start && trail.time.getTime() < end) {
                matching.add(trail);
            }
        }
        boolean ascending = "ASC".equalsIgnoreCase(query.get("sort-order"));
        matching.sort((a, b) -> ascending ? a.time.compareTo(b.time) : b.time.compareTo(a.time));
        int pageSize = Integer.parseInt(query.getOrDefault("page-size", "30"));
        int pageNumber = Integer.parseInt(query.getOrDefault("page-number", "1"));
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = (pageNumber - 1) * pageSize; i < matching.size() && i < pageNumber * pageSize; i++) {
            Map<String, Object> entry = new LinkedHashMap<>(matching.get(i).fields);
            entry.put("timestamp", entryFormat.format(matching.get(i).time));
            results.add(entry);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("totalCount", matching.size());
        answer.put("pageNumber", pageNumber);
        answer.put("pageSize", pageSize);
        return answer;
    }

    private static String bearerToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.toLowerCase().startsWith("bearer ") ? header.substring(7).trim() : null;
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.size() == 0 ? new LinkedHashMap<>() : mapper.readValue(buffer.toByteArray(), Map.class);
    }

    private static Map<String, Object> message(String text) {
        return Collections.singletonMap("message", text);
    }

    private Reply json(int status, Object value) throws IOException {
        return new Reply(status, "application/json", mapper.writeValueAsString(value));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
                return;
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType + ";charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
