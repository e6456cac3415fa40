// Stand-in for the app's server: every UserApi endpoint, the gen-api endpoints, OSS-style storage and file downloads.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final long EXPIRED = 987654322L;
    static final String[] KINDS = {"play", "like", "comment", "share", "fans"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    static final class User { String id, mobile, username, channelName, headPicUrl; Integer gender; Long birthday; final Map<Integer, String> binds = new TreeMap<>(); }
    static final class Video {
        String id, userId, taskId, templateId, title, des, cover, generateVideo = "";
        List<String> originVideos = List.of();
        int status; // 0 submitted (not completed), 1 completed, 2 failed
        long createTime;
        final Map<String, List<Long>> events = new HashMap<>();
    }
    record Session(String userId, long expiresAt) {}
    record Code(String value, long expiresAt) {}
    record Sts(String akId, String secret, long expiresAt) {}
    static final class ApiError extends RuntimeException { final long code; ApiError(long code, String msg) { super(msg); this.code = code; } }

    private final SecureRandom rnd = new SecureRandom();
    private final JsonObject config = load("config.json"), data = load("tasks.json");
    private final Map<String, User> users = new LinkedHashMap<>(); // by mobile
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Sts> sts = new HashMap<>();
    private final List<Video> videos = new ArrayList<>();
    private final Map<String, JsonObject> tasks = new LinkedHashMap<>(), templates = new LinkedHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path store;
    private final Media media;
    private int seq = 0;

    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server listening at " + s.url());
        Thread.currentThread().join();
    }

    private StubServer(int port) throws IOException {
        store = Files.createTempDirectory("aijian-oss");
        media = new Media(Path.of(System.getProperty("java.io.tmpdir"), "aijian-stub-media"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        loadTasks();
        http.start();
        pool.execute(media::prepareAll);
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (var s = Files.walk(store)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); } catch (IOException ignored) { }
    }

    /** The last code "delivered" by SMS to a mobile (kept after it is used), or null. */
    public synchronized String lastCode(String mobile) { return sentCodes.get(mobile); }

    /** The user clips' URLs that the upload of video id handed in. */
    public synchronized List<String> originVideos(String id) { return videos.stream().filter(v -> v.id.equals(id)).findFirst().orElseThrow().originVideos; }

    /** Ends every session's validity: later calls with those tokens answer 987654322. */
    public synchronized void expireSessions() { sessions.replaceAll((t, s) -> new Session(s.userId, 0)); }

    // ---------------------------------------------------------------- plumbing

    private static JsonObject load(String name) {
        InputStream in = StubServer.class.getResourceAsStream("/server-data/" + name);
        if (in == null) throw new IllegalStateException("missing /server-data/" + name);
        try (Reader r = new InputStreamReader(in, UTF_8)) { return JsonParser.parseReader(r).getAsJsonObject(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/"), m = ex.getRequestMethod();
            if (path.startsWith("/api/") || path.equals("/generate_description") || path.equals("/generate_cover")) api(ex, path);
            else if (path.startsWith("/media/") && !m.equals("PUT")) {
                Path f = media.file(path.substring(7));
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8)); else serve(ex, f, type(path));
            } else if (m.equals("PUT")) ossPut(ex, path);
            else if (m.equals("GET") || m.equals("HEAD")) ossGet(ex, path);
            else send(ex, 405, "text/plain", "method not allowed".getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private void api(HttpExchange ex, String path) throws IOException {
        JsonObject out = new JsonObject();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) in.addProperty(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            Object result;
            synchronized (this) { result = route(path, in, ex.getRequestHeaders().getFirst("Authorization")); }
            out.addProperty("code", 200);
            out.add("data", GSON.toJsonTree(result));
            out.addProperty("message", "success");
        } catch (ApiError e) {
            out.addProperty("code", e.code);
            out.add("data", JsonNull.INSTANCE);
            out.addProperty("message", e.getMessage());
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            out.addProperty("code", 400);
            out.add("data", JsonNull.INSTANCE);
            out.addProperty("message", "请求参数格式错误");
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
    }

    private Object route(String path, JsonObject in, String auth) {
        switch (path) {
            case "/api/user/sendCode": return sendCode(in);
            case "/api/user/login": return login(in);
            case "/api/config/findByName": return config(str(in, "name"));
            case "/generate_description": return describe(in);
            case "/generate_cover": return cover(in);
            default:
        }
        String token = auth == null ? "" : auth.replaceFirst("^Bearer\\s+", "").trim();
        Session s = sessions.get(token);
        if (s == null || s.expiresAt < now()) throw new ApiError(EXPIRED, "登录已过期，请重新登录");
        User u = users.values().stream().filter(x -> x.id.equals(s.userId)).findFirst().orElseThrow();
        return switch (path) {
            case "/api/user/logout" -> sessions.remove(token) != null;
            case "/api/user/info" -> info(u);
            case "/api/user/edit" -> edit(u, in);
            case "/api/user/platforms" -> platforms(u);
            case "/api/user/authBind" -> bind(u, in);
            case "/api/user/authUnBind" -> unbind(u, in);
            case "/api/user/getShareId" -> shareId(u, in);
            case "/api/video/taskList" -> taskList(u, in);
            case "/api/video/taskDetail" -> taskDetail(u, in);
            case "/api/video/uploadVideoGeneral" -> uploadGeneral(u, in);
            case "/api/video/uploadVideoCallBack" -> uploadCallBack(u, in);
            case "/api/video/videoPageList" -> videoPage(u, in);
            case "/api/video/dyDataCenter" -> dataCenter(u, in);
            case "/api/oss/queryStsToken" -> issueSts();
            case "/api/vod/createUploadVideo" -> createUploadVideo(in);
            default -> throw new ApiError(404, "接口不存在");
        };
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String k, long dflt) {
        String s = str(o, k).trim();
        if (s.isEmpty()) return dflt;
        try { return new java.math.BigDecimal(s).longValue(); } catch (NumberFormatException e) { throw new ApiError(400, "参数" + k + "格式错误"); }
    }

    private String cfg(String k) { return str(config, k); }
    private long now() { return System.currentTimeMillis(); }
    private String hex(int bytes) { byte[] b = new byte[bytes]; rnd.nextBytes(b); return HexFormat.of().formatHex(b); }

    static byte[] digest(String alg, byte[] in) {
        try { return MessageDigest.getInstance(alg).digest(in); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static <T> List<T> page(List<T> all, JsonObject in) {
        int size = (int) Math.max(1, Math.min(100, num(in, "pageSize", 20)));
        int no = (int) Math.max(1, in.has("currentPage") ? num(in, "currentPage", 1) : num(in, "pageNum", 1));
        int from = (int) Math.min(all.size(), (long) (no - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---------------------------------------------------------------- users, login, platforms, config

    private Object sendCode(JsonObject in) {
        String mobile = mobile(str(in, "mobile"));
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        long minutes = num(config, "codeMinutes", 5);
        codes.put(mobile, new Code(code, now() + minutes * 60_000));
        sentCodes.put(mobile, code);
        // Nothing goes out by SMS here: the message is printed to standard output, and the code is
        // also kept in sentCodes for lastCode.
        System.out.println("[SMS 短信] to " + mobile + ": 【爱剪】您的验证码是" + code + "，" + minutes + "分钟内有效。");
        return true;
    }

    private static String mobile(String m) {
        if (!m.trim().matches("1\\d{10}")) throw new ApiError(400, "请输入正确的手机号");
        return m.trim();
    }

    private Object login(JsonObject in) {
        String mobile = mobile(in.has("username") ? str(in, "username") : str(in, "mobile"));
        if (num(in, "loginType", 1) != 1) throw new ApiError(400, "不支持的登录方式");
        Code c = codes.get(mobile);
        if (c == null || c.expiresAt < now()) throw new ApiError(400, "验证码已失效，请重新获取");
        if (!c.value.equals(str(in, "verifyCode").trim())) throw new ApiError(400, "验证码错误");
        codes.remove(mobile);
        User u = users.computeIfAbsent(mobile, m -> {
            User n = new User();
            n.id = String.valueOf(10001 + users.size());
            n.mobile = m;
            n.username = "用户" + m.substring(7);
            n.channelName = cfg("channelName");
            return n;
        });
        String token = hex(24);
        sessions.put(token, new Session(u.id, now() + num(config, "sessionHours", 168) * 3_600_000));
        return obj("accessToken", token, "userId", u.id, "username", u.username);
    }

    private Object info(User u) {
        List<Video> mine = videos.stream().filter(v -> v.userId.equals(u.id)).toList();
        return obj("userId", u.id, "mobile", u.mobile, "username", u.username, "channelName", u.channelName,
                "headPicUrl", u.headPicUrl, "gender", u.gender, "birthday", u.birthday,
                "videos", String.valueOf(mine.stream().filter(v -> v.status == 1).count()),
                "likes", count(mine, "like", 0, Long.MAX_VALUE), "comments", count(mine, "comment", 0, Long.MAX_VALUE),
                "fans", count(mine, "fans", 0, Long.MAX_VALUE));
    }

    private Object edit(User u, JsonObject in) {
        if (in.has("username")) {
            String n = str(in, "username").trim();
            if (n.isEmpty()) throw new ApiError(400, "昵称不能为空");
            if (n.codePointCount(0, n.length()) > 16) throw new ApiError(400, "昵称不能超过16个字");
            u.username = n;
        }
        if (in.has("gender")) {
            long g = num(in, "gender", 0);
            if (g != 1 && g != 2) throw new ApiError(400, "性别参数错误");
            u.gender = (int) g;
        }
        if (in.has("birthday")) {
            String b = str(in, "birthday").trim();
            long t;
            try {
                t = b.matches("\\d+") ? Long.parseLong(b) : LocalDate.parse(b).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeException e) { throw new ApiError(400, "生日格式错误"); }
            if (t > now()) throw new ApiError(400, "生日不能晚于今天");
            u.birthday = t;
        }
        if (in.has("headPicUrl")) u.headPicUrl = str(in, "headPicUrl").isBlank() ? null : str(in, "headPicUrl").trim();
        return true;
    }

    private Object platforms(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : config.getAsJsonArray("platforms")) {
            int p = (int) num(e.getAsJsonObject(), "platform", 0);
            out.add(obj("platform", p, "platformName", str(e.getAsJsonObject(), "platformName"), "isBind", u.binds.containsKey(p)));
        }
        return out;
    }

    private int platform(JsonObject in) {
        int p = (int) num(in, "platform", 0);
        for (JsonElement e : config.getAsJsonArray("platforms")) if (num(e.getAsJsonObject(), "platform", 0) == p) return p;
        throw new ApiError(400, "不支持的平台");
    }

    private Object bind(User u, JsonObject in) {
        int p = platform(in);
        String code = str(in, "code").trim();
        if (code.isEmpty()) throw new ApiError(400, "授权码不能为空");
        u.binds.put(p, "open_" + HexFormat.of().formatHex(digest("SHA-256", code.getBytes(UTF_8))).substring(0, 16));
        return true;
    }

    private Object unbind(User u, JsonObject in) {
        if (u.binds.remove(platform(in)) == null) throw new ApiError(400, "该平台未绑定");
        return true;
    }

    private Object config(String name) {
        for (JsonElement e : config.getAsJsonArray("configs")) if (str(e.getAsJsonObject(), "name").equals(name)) return e;
        throw new ApiError(400, "配置不存在");
    }

    // ---------------------------------------------------------------- tasks and templates

    private void loadTasks() {
        for (JsonElement e : data.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            String id = str(t, "id");
            templates.put(id, t);
            media.picture("cover_" + id + ".png", str(t, "name"));
            List<String[]> all = new ArrayList<>();
            JsonArray fr = t.getAsJsonArray("fragments");
            for (int i = 0; i < fr.size(); i++) {
                JsonObject f = fr.get(i).getAsJsonObject();
                String[] part = {in(f, "gen", num(f, "type", 1) == 2 ? "testsrc" : "color=c=0x555555"), str(f, "duration")};
                if (num(f, "type", 1) == 2) media.video("preset_" + id + "_" + i + ".mp4", List.<String[]>of(part));
                all.add(part);
            }
            media.video("template_" + id + ".mp4", all);
        }
        long base = now() / 60_000 * 60_000;
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("startTime", base + num(t, "startHours", 0) * 3_600_000);
            t.addProperty("endTime", base + num(t, "endHours", 0) * 3_600_000);
            t.addProperty("createTime", num(t, "startTime", 0) - 86_400_000);
            tasks.put(str(t, "id"), t);
        }
    }

    private static String in(JsonObject o, String k, String dflt) { return str(o, k).isEmpty() ? dflt : str(o, k); }

    private int status(JsonObject t) { return now() < num(t, "startTime", 0) ? 2 : now() >= num(t, "endTime", 0) ? 4 : 3; }

    private List<String> templateIds(JsonObject t) {
        List<String> ids = new ArrayList<>();
        t.getAsJsonArray("templates").forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private JsonObject taskBean(User u, JsonObject t) {
        String id = str(t, "id"), tpl = templateIds(t).get(0);
        boolean done = videos.stream().anyMatch(v -> v.userId.equals(u.id) && v.taskId.equals(id) && v.status == 1);
        return obj("id", id, "title", str(t, "title"), "des", str(t, "des"), "remark", str(t, "remark"),
                "createTime", num(t, "createTime", 0), "startTime", num(t, "startTime", 0), "endTime", num(t, "endTime", 0),
                "status", status(t), "templateId", tpl, "templateCover", url() + "media/cover_" + tpl + ".png", "complete", done);
    }

    private Object taskList(User u, JsonObject in) {
        List<JsonObject> all = tasks.values().stream()
                .filter(t -> !in.has("status") || status(t) == num(in, "status", 0))
                .sorted(Comparator.<JsonObject>comparingInt(t -> List.of(3, 2, 4).indexOf(status(t))).thenComparingLong(t -> num(t, "endTime", 0)))
                .map(t -> taskBean(u, t)).collect(Collectors.toList());
        return page(all, in);
    }

    private JsonObject task(String id) {
        JsonObject t = tasks.get(id);
        if (t == null) throw new ApiError(400, "任务不存在");
        return t;
    }

    private Object taskDetail(User u, JsonObject in) {
        JsonObject t = task(in.has("id") ? str(in, "id") : str(in, "taskId"));
        JsonObject bean = taskBean(u, t);
        JsonArray list = new JsonArray();
        for (String id : templateIds(t)) {
            JsonObject tp = templates.get(id);
            JsonArray frags = new JsonArray();
            JsonArray fr = tp.getAsJsonArray("fragments");
            for (int i = 0; i < fr.size(); i++) {
                JsonObject f = fr.get(i).getAsJsonObject();
                long type = num(f, "type", 1), dur = num(f, "duration", 0);
                frags.add(obj("type", type, "url", type == 2 ? url() + "media/preset_" + id + "_" + i + ".mp4" : "", "duration", dur,
                        "copywriting", str(f, "copywriting"), "des", str(f, "des"), "path", "", "index", i, "sourceType", 1,
                        "originDuration", type == 2 ? dur * 1000 : 0, "orientation", in(f, "orientation", "portrait")));
            }
            list.add(obj("id", id, "name", str(tp, "name"), "des", str(tp, "des"), "cover", url() + "media/cover_" + id + ".png",
                    "video", url() + "media/template_" + id + ".mp4", "fragmentList", frags));
        }
        bean.add("templateAssembles", list);
        return bean;
    }

    // ---------------------------------------------------------------- videos, data center, sharing

    private Video video(User u, String id) {
        return videos.stream().filter(v -> v.id.equals(id) && v.userId.equals(u.id)).findFirst().orElseThrow(() -> new ApiError(400, "视频不存在"));
    }

    private Object uploadGeneral(User u, JsonObject in) {
        JsonObject t = task(str(in, "taskId"));
        if (status(t) != 3) throw new ApiError(400, status(t) == 4 ? "任务已结束" : "任务未开始");
        String tpl = str(in, "templateId");
        if (!tpl.isEmpty() && !templateIds(t).contains(tpl)) throw new ApiError(400, "模板不属于该任务");
        if (str(in, "title").isBlank()) throw new ApiError(400, "请输入视频标题");
        if (str(in, "des").isBlank()) throw new ApiError(400, "请输入视频描述");
        if (str(in, "cover").isBlank()) throw new ApiError(400, "请选择视频封面");
        Video v = new Video();
        v.id = String.valueOf(600001 + videos.size());
        v.userId = u.id; v.taskId = str(t, "id"); v.templateId = tpl;
        v.title = str(in, "title").trim(); v.des = str(in, "des").trim(); v.cover = str(in, "cover");
        v.createTime = now();
        videos.add(v);
        return v.id;
    }

    /** The target video uploaded to storage becomes the generated video: completed when it and every user clip are stored. */
    private Object uploadCallBack(User u, JsonObject in) {
        Video v = video(u, str(in, "id"));
        if (v.status == 1) throw new ApiError(400, "视频已提交");
        List<String> origins = new ArrayList<>();
        if (in.get("originVideos") instanceof JsonArray a) a.forEach(e -> origins.add(e.getAsString()));
        v.originVideos = origins;
        String gen = str(in, "generateVideo");
        Path f = stored(gen);
        boolean ok = f != null && origins.stream().allMatch(o -> stored(o) != null);
        if (ok) {
            try (InputStream s = Files.newInputStream(f)) { ok = new String(s.readNBytes(12), UTF_8).startsWith("ftyp", 4); } catch (IOException e) { ok = false; }
        }
        if (!ok) { v.status = 2; throw new ApiError(400, "视频文件不存在或无效，生成失败"); }
        v.generateVideo = gen;
        v.status = 1;
        return gen;
    }

    private Object videoPage(User u, JsonObject in) {
        List<JsonObject> all = videos.stream()
                .filter(v -> v.userId.equals(u.id) && (!in.has("status") || v.status == num(in, "status", 0)))
                .sorted(Comparator.comparingLong((Video v) -> v.createTime).thenComparing(v -> v.id).reversed())
                .map(v -> obj("id", v.id, "title", v.title, "des", v.des, "cover", v.cover, "createTime", v.createTime,
                        "generateVideo", v.generateVideo, "status", v.status, "taskName", tasks.containsKey(v.taskId) ? str(tasks.get(v.taskId), "title") : ""))
                .collect(Collectors.toList());
        return page(all, in);
    }

    private static long count(List<Video> vs, String kind, long from, long to) {
        return vs.stream().mapToLong(v -> v.events.getOrDefault(kind, List.of()).stream().filter(t -> t >= from && t < to).count()).sum();
    }

    /** type (or dateType) 2 = yesterday, 3 = the last 7 days, 4 = the last 30 days (both including today). */
    private Object dataCenter(User u, JsonObject in) {
        long type = in.has("type") ? num(in, "type", 0) : num(in, "dateType", 0);
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), day = 86_400_000;
        long from, to = Long.MAX_VALUE;
        if (type == 2) { from = today - day; to = today; }
        else if (type == 3) from = today - 6 * day;
        else if (type == 4) from = today - 29 * day;
        else throw new ApiError(400, "统计时间类型错误");
        List<Video> mine = videos.stream().filter(v -> v.userId.equals(u.id)).toList();
        String[] names = {"play", "like", "comment", "share", "increaseFans"};
        JsonObject out = new JsonObject();
        for (int i = 0; i < KINDS.length; i++) out.addProperty(names[i], String.valueOf(count(mine, KINDS[i], from, to)));
        return out;
    }

    private Object shareId(User u, JsonObject in) {
        Video v = video(u, str(in, "id"));
        if (v.status != 1) throw new ApiError(400, "视频未生成，无法分享");
        if (!u.binds.containsKey(1)) throw new ApiError(400, "请先绑定抖音账号");
        v.events.computeIfAbsent("share", k -> new ArrayList<>()).add(now());
        return "S" + hex(8);
    }

    // ---------------------------------------------------------------- uploads (STS, VOD address) and storage

    private String bucket() { return cfg("bucket"); }
    private String ossUrl() { return url() + bucket() + "/"; }

    private JsonObject issueSts() {
        // The key id, secret and token are random values made here and kept in sts so that ossPut
        // can match them, not credentials issued by an STS service; only their STS. and CAIS
        // prefixes copy the usual form.
        String ak = "STS." + hex(10), secret = hex(16), token = "CAIS" + Base64.getUrlEncoder().withoutPadding().encodeToString(hex(48).getBytes(UTF_8));
        long exp = now() + num(config, "stsMinutes", 60) * 60_000;
        sts.put(token, new Sts(ak, secret, exp));
        return obj("accessKeyId", ak, "accessKeySecret", secret, "securityToken", token, "bucket", bucket(),
                "endpoint", url().substring(0, url().length() - 1), "expiration", Instant.ofEpochMilli(exp).truncatedTo(ChronoUnit.SECONDS).toString(),
                "region", cfg("region"), "ossUrl", ossUrl());
    }

    private Object createUploadVideo(JsonObject in) {
        String name = str(in, "fileName").trim();
        if (name.isEmpty()) throw new ApiError(400, "文件名不能为空");
        JsonObject s = issueSts();
        String videoId = hex(16);
        Base64.Encoder b = Base64.getEncoder();
        JsonObject addr = obj("Endpoint", s.get("endpoint"), "Bucket", bucket(), "FileName", "vod/" + videoId + "/" + name);
        JsonObject auth = obj("AccessKeyId", s.get("accessKeyId"), "AccessKeySecret", s.get("accessKeySecret"),
                "SecurityToken", s.get("securityToken"), "Expiration", s.get("expiration"));
        return obj("requestId", UUID.randomUUID().toString().toUpperCase(), "videoId", videoId,
                "uploadAddress", b.encodeToString(addr.toString().getBytes(UTF_8)), "uploadAuth", b.encodeToString(auth.toString().getBytes(UTF_8)));
    }

    /** Object key of a request: path style /bucket/key, virtual-host style (Host bucket.host) or a bare /key. */
    private String key(String host, String path) {
        String p = path.replaceAll("/{2,}", "/").replaceFirst("^/", "");
        if (host != null && host.startsWith(bucket() + ".")) return p;
        return p.startsWith(bucket() + "/") ? p.substring(bucket().length() + 1) : p;
    }

    private Path objectFile(String key) { return store.resolve(URLEncoder.encode(key, UTF_8)); }

    /** The stored file a URL points at (ossUrl + raw key as the app joins them, or any encoded form), or null. */
    private Path stored(String url) {
        String s = url.trim();
        if (s.startsWith(ossUrl()) && s.length() > ossUrl().length() && Files.isRegularFile(objectFile(s.substring(ossUrl().length())))) return objectFile(s.substring(ossUrl().length()));
        try {
            URI u = URI.create(s);
            if (!s.startsWith(url()) && !String.valueOf(u.getHost()).startsWith(bucket() + ".")) return null;
            String k = key(u.getHost(), u.getPath());
            return k.isEmpty() || !Files.isRegularFile(objectFile(k)) ? null : objectFile(k);
        } catch (IllegalArgumentException e) { return null; }
    }

    private void ossError(HttpExchange ex, int status, String code, String msg) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>" + hex(12) + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(ex, status, "application/xml", xml.getBytes(UTF_8));
    }

    private void ossPut(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        var h = ex.getRequestHeaders();
        Sts s;
        synchronized (this) { s = sts.get(String.valueOf(h.getFirst("x-oss-security-token"))); }
        String authz = String.valueOf(h.getFirst("Authorization")), md5 = h.getFirst("Content-MD5");
        String key = key(h.getFirst("Host"), path);
        // Only the access key id between "OSS " and the colon is compared with the token's; the
        // signature after the colon is never checked, whereas OSS recomputes and verifies it
        // against the request.
        if (s == null) ossError(ex, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
        else if (s.expiresAt < now()) ossError(ex, 403, "SecurityTokenExpired", "The security token you provided has expired.");
        else if (!authz.startsWith("OSS " + s.akId + ":")) ossError(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not match the security token.");
        else if (key.isEmpty()) ossError(ex, 400, "InvalidObjectName", "The specified object name is not valid.");
        else if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) ossError(ex, 400, "InvalidDigest", "The Content-MD5 you specified is not valid.");
        else {
            Files.write(objectFile(key), body);
            ex.getResponseHeaders().set("ETag", "\"" + HexFormat.of().withUpperCase().formatHex(digest("MD5", body)) + "\"");
            ex.getResponseHeaders().set("x-oss-request-id", hex(12));
            send(ex, 200, null, new byte[0]);
        }
    }

    /** Serves a stored object; a whole read of a completed video's file counts as one play of it. */
    private void ossGet(HttpExchange ex, String path) throws IOException {
        String key = key(ex.getRequestHeaders().getFirst("Host"), path);
        Path f = objectFile(key);
        if (key.isEmpty() || !Files.isRegularFile(f)) { ossError(ex, 404, "NoSuchKey", "The specified key does not exist."); return; }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (ex.getRequestMethod().equals("GET") && (range == null || range.startsWith("bytes=0-"))) synchronized (this) {
            for (Video v : videos) if (v.status == 1 && f.equals(stored(v.generateVideo))) v.events.computeIfAbsent("play", k -> new ArrayList<>()).add(now());
        }
        serve(ex, f, type(key));
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
    }

    private static void serve(HttpExchange ex, Path f, String type) throws IOException {
        long len = Files.size(f), from = 0, to = len - 1;
        int status = 200;
        var rh = ex.getResponseHeaders();
        String r = ex.getRequestHeaders().getFirst("Range");
        if (r != null && r.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String[] p = r.substring(6).split("-", -1);
            if (p[0].isEmpty()) from = Math.max(0, len - Long.parseLong(p[1]));
            else { from = Long.parseLong(p[0]); if (!p[1].isEmpty()) to = Math.min(to, Long.parseLong(p[1])); }
            if (from > to) { rh.set("Content-Range", "bytes */" + len); send(ex, 416, null, new byte[0]); return; }
            status = 206;
            rh.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        rh.set("Content-Type", type);
        rh.set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD") || n <= 0) { ex.sendResponseHeaders(status, -1); return; }
        ex.sendResponseHeaders(status, n);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) out.write(buf, 0, k);
        }
    }

    // ---------------------------------------------------------------- gen-api (description, cover)

    /** ciphertext = Base64(lowercase hex of HMAC-SHA256(hmacKey, lowercase hex MD5 of the text)), as the app's HMACSHA256 and Base64Util make it. */
    private void checkSign(String text, JsonObject in) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(cfg("hmacKey").getBytes(UTF_8), "HmacSHA256"));
            byte[] m = mac.doFinal(HexFormat.of().formatHex(digest("MD5", text.getBytes(UTF_8))).getBytes(UTF_8));
            if (Base64.getEncoder().encodeToString(HexFormat.of().formatHex(m).getBytes(UTF_8)).equals(str(in, "ciphertext").replaceAll("\\s", ""))) return;
        } catch (java.security.GeneralSecurityException e) { throw new IllegalStateException(e); }
        throw new ApiError(401, "签名校验失败");
    }

    private Object describe(JsonObject in) {
        String text = str(in, "writing").strip();
        if (text.isEmpty()) throw new ApiError(400, "文案不能为空");
        checkSign(str(in, "writing"), in);
        List<String> parts = Arrays.stream(text.split("[\\s，。！？、；：,.!?;:~～…#]+")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (parts.isEmpty()) parts = List.of(text);
        String subject = cut(parts.get(0), 20);
        LinkedHashSet<String> topics = new LinkedHashSet<>();
        for (String p : parts) if (topics.size() < 3 && p.codePointCount(0, p.length()) >= 2) topics.add(cut(p, 8));
        String content = String.join("，", parts) + "。" + topics.stream().map(t -> " #" + t).collect(Collectors.joining());
        return obj("subject", subject, "content", content, "topic", new ArrayList<>(topics));
    }

    private static String cut(String s, int max) {
        return s.codePointCount(0, s.length()) <= max ? s : s.substring(0, s.offsetByCodePoints(0, max));
    }

    private Object cover(JsonObject in) {
        String prompt = str(in, "prompt").strip();
        if (prompt.isEmpty()) throw new ApiError(400, "提示词不能为空");
        checkSign(str(in, "prompt"), in);
        String key = "ai-cover/" + hex(10) + ".png";
        try { Media.drawCover(objectFile(key), prompt, ++seq); } catch (IOException e) { throw new ApiError(500, "封面生成失败"); }
        return obj("result", ossUrl() + key);
    }
}
