// Stand-in for the MDS server: the location listener (UDP reports from terminals, answering sign-ins) and its HTTP endpoints on HttpStandIn (latest locations, defense tasks and reports, location sources and reports, the update server).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One MDS server on 127.0.0.1. {@link #start()} opens the UDP location listener (any free port,
 * returned) and adds the HTTP endpoints to HttpStandIn. Terminals' reports are kept: each UDP line
 * in {@link #reports}, the newest position of each number in {@link #latest}, defense reports in
 * the tasks, location reports in {@link #gathered}. Defense tasks and location sources come from
 * mds-data.txt; a group's members from the PTT server stand-in.
 */
public final class MdsServer {
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, String[]> latest = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
    public static final Map<String, Map<String, String>> tasks = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    public static final List<Map<String, String>> gathered = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final JsonArray sources = new JsonArray();
    private static DatagramSocket socket;
    private static String publishedVersion;
    private static byte[] publishedPackage;
    private static boolean publishedForce;

    private MdsServer() {
    }

    public static synchronized int start() {
        if (socket == null) {
            try {
                socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            load();
            Thread t = new Thread(MdsServer::listen, "MdsServer");
            t.setDaemon(true);
            t.start();
            HttpStandIn.start();
            HttpStandIn.handle("/mdcs/UeLocationInfo/querylatestloction.do", MdsServer::latestLocations);
            HttpStandIn.handle("/mdcs/gatherController/query", ex -> HttpStandIn.reply(ex, 200, defenseTasks()));
            HttpStandIn.handle("/mdcs/gatherController/report", MdsServer::defenseReport);
            HttpStandIn.handle("/mdcs/positionGatherController/getResourceTree",
                    ex -> HttpStandIn.reply(ex, 200, "{\"result\":0,\"resource\":" + sources + "}"));
            HttpStandIn.handle("/mdcs/positionGatherController/resourceReport", ex -> {
                gathered.add(HttpStandIn.params(ex));
                HttpStandIn.reply(ex, 200, "{\"result\":0}");
            });
            HttpStandIn.handle("/ota/verCompare/", MdsServer::versionCompare);
            HttpStandIn.handle("/download/", MdsServer::download);
        }
        return socket.getLocalPort();
    }

    /** Puts a new app version on the update server, as its administrator does. */
    public static synchronized void publish(String version, byte[] apk, boolean force) {
        publishedVersion = version;
        publishedPackage = apk;
        publishedForce = force;
    }

    // UDP frame: 0xE0, length (2 bytes, header included), sequence (2 bytes), then the report line
    // "number;index;locType;result;msStatus[;time;latType;lat;lngType;lng;speed;bearing;radius; ;0]".
    private static void listen() {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            int length = Math.min(((buf[1] & 0xFF) << 8) | (buf[2] & 0xFF), p.getLength());
            String line = new String(buf, 5, Math.max(length - 5, 0), StandardCharsets.UTF_8);
            reports.add(line);
            String[] f = line.split(";", -1);
            if (f.length >= 13) {
                latest.put(f[0], f);
            }
            if (f.length > 2 && "7".equals(f[2])) {
                signInReply(f[0], p);
            }
        }
    }

    // A sign-in is answered 0xE1, length, sequence, "number;0;time in ms" (result 0 = signed in).
    private static void signInReply(String number, DatagramPacket from) {
        byte[] body = (number + ";0;" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) 0xE1;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        System.arraycopy(body, 0, frame, 5, body.length);
        try {
            socket.send(new DatagramPacket(frame, frame.length, from.getSocketAddress()));
        } catch (IOException ignored) {
        }
    }

    private static void latestLocations(HttpExchange ex) throws IOException {
        JsonObject req = new JsonParser().parse(new String(HttpStandIn.readBody(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> numbers = new ArrayList<String>();
        for (JsonElement e : array(req, "uelist")) {
            numbers.add(e.getAsJsonObject().get("code").getAsString());
        }
        PttServer ptt = PttServer.find("127.0.0.1", PttServer.DEFAULT_PORT);
        for (JsonElement e : array(req, "grouplist")) {
            String code = e.getAsJsonObject().get("code").getAsString();
            if (ptt != null) {
                for (PttServer.Group g : ptt.groups) {
                    if (code.equals(g.gid) || code.equals(g.gmdn)) {
                        numbers.addAll(g.members);
                    }
                }
            }
        }
        JsonArray data = new JsonArray();
        for (String number : numbers) {
            String[] f = latest.get(number);
            if (f == null) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("cimsi", number);
            o.addProperty("nlatitudetype", Long.parseLong(f[6]));
            o.addProperty("nlatitude", (long) Double.parseDouble(f[7]));
            o.addProperty("nlongitudetype", Long.parseLong(f[8]));
            o.addProperty("nlongitude", (long) Double.parseDouble(f[9]));
            o.addProperty("ntime", Long.parseLong(f[5]));
            o.addProperty("nspeed", (int) Double.parseDouble(f[10]));
            o.addProperty("nway", Integer.parseInt(f[11]));
            PttServer.Account account = ptt == null ? null : ptt.accounts.get(number);
            o.addProperty("name", account != null ? account.name : number);
            data.add(o);
        }
        HttpStandIn.reply(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}");
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String defenseTasks() {
        JsonArray data = new JsonArray();
        int collected = 0;
        synchronized (tasks) {
            for (Map<String, String> t : tasks.values()) {
                JsonObject o = new JsonObject();
                for (String k : new String[] {"defenseID", "seqNum", "status", "latitudetype", "longitudetype"}) {
                    o.addProperty(k, Integer.parseInt(t.get(k)));
                }
                for (String k : new String[] {"latitude", "longitude"}) {
                    o.addProperty(k, Double.parseDouble(t.get(k)));
                }
                for (String k : new String[] {"name", "address", "remark", "startTime", "stopTime"}) {
                    o.addProperty(k, t.get(k));
                }
                JsonArray images = new JsonArray();
                for (String id : t.get("fileidArray").split(",\\s*")) {
                    if (!id.isEmpty()) {
                        JsonObject img = new JsonObject();
                        img.addProperty("fileid", id);
                        img.addProperty("url", HttpStandIn.url() + HttpStandIn.FILES + id);
                        images.add(img);
                    }
                }
                o.add("image", images);
                o.addProperty("imageCount", images.size());
                collected += "1".equals(t.get("status")) ? 1 : 0;
                data.add(o);
            }
        }
        return "{\"code\":0,\"defenceCount\":\"" + collected + "\",\"data\":" + data + "}";
    }

    // A report collects the task: its position, address, remark and pictures are kept.
    private static void defenseReport(HttpExchange ex) throws IOException {
        Map<String, String> p = HttpStandIn.params(ex);
        Map<String, String> t = tasks.get(p.get("defenseID"));
        if (t == null) {
            HttpStandIn.reply(ex, 200, "{\"result\":1}");
            return;
        }
        for (String k : new String[] {"address", "remark", "fileidArray", "latitude", "longitude"}) {
            t.put(k, p.get(k) == null ? "" : p.get(k));
        }
        t.put("latitudetype", p.get("latitudeType"));
        t.put("longitudetype", p.get("longitudeType"));
        t.put("status", "1");
        HttpStandIn.reply(ex, 200, "{\"result\":0}");
    }

    // /ota/verCompare/country/model/version/number: a newer package exists when one is published
    // under another version than the terminal's.
    private static synchronized void versionCompare(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String version = path.length > 5 ? path[5] : "";
        boolean newer = publishedVersion != null && !publishedVersion.equals(version);
        HttpStandIn.reply(ex, 200, "[{\"status\":" + newer + ",\"isforce\":" + (newer && publishedForce)
                + ",\"isNull\":" + (publishedVersion == null) + ",\"url\":\"" + (newer ? "apk/" + publishedVersion + ".apk" : "") + "\"}]");
    }

    private static synchronized void download(HttpExchange ex) throws IOException {
        if (publishedPackage == null || !ex.getRequestURI().getPath().endsWith("/" + publishedVersion + ".apk")) {
            HttpStandIn.reply(ex, 404, "");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, publishedPackage.length);
        ex.getResponseBody().write(publishedPackage);
    }

    private static void load() {
        InputStream in = MdsServer.class.getResourceAsStream("mds-data.txt");
        try {
            if (in == null) {
                in = new FileInputStream(new File(System.getProperty("mds.data", "stubs/standin/mds-data.txt")));
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            JsonObject source = null;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if ("defense".equals(f[0])) {
                    Map<String, String> t = new LinkedHashMap<String, String>();
                    String[] keys = {"defenseID", "seqNum", "name", "address", "latitude", "longitude", "status", "startTime", "stopTime"};
                    for (int i = 0; i < keys.length; i++) {
                        t.put(keys[i], f[i + 1]);
                    }
                    t.put("latitudetype", "1");
                    t.put("longitudetype", "0");
                    t.put("remark", "");
                    t.put("fileidArray", "");
                    tasks.put(f[1], t);
                } else if ("resource".equals(f[0])) {
                    source = item(f[1], f[2], f[3]);
                    source.add("location", new JsonArray());
                    sources.add(source);
                } else if ("location".equals(f[0]) && source != null) {
                    source.getAsJsonArray("location").add(item(f[2], f[3], f[4]));
                    source.addProperty("count", source.getAsJsonArray("location").size());
                }
            }
            r.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject item(String id, String name, String icon) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(id));
        o.addProperty("name", name);
        o.addProperty("icon", icon);
        return o;
    }
}
