/*
 * Stand-in for the app's server (the real one can't be had), written for this project.
 * A JDK HttpServer on 127.0.0.1 keeping its state in memory, seeded from stubs/data.json
 * (read relative to the working directory, the project root). Every answer is computed from that
 * state and the request; the user is known by the WenWan header, a token made by login.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    private static final String LOGIN = "请先登录";
    private static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    private static final long FIVE_MIN = 5 * 60 * 1000L;

    // ---- state (shapes of stubs/data.json; transient fields are runtime-only) ----
    static class User {
        int id, points;
        String username, password, nikename, avatar, invite;
        transient int invitedBy, inviteEarned;
        transient String signDay = "";
        transient List<Map<String, Object>> records = new ArrayList<>();
    }

    static class Goods {
        int id, user, kind, type_key, hits, charge_status, expert_status;
        String sn, name, note, size = "", created;
        List<String> photos = new ArrayList<>(), tags = new ArrayList<>();
        List<Integer> collected = new ArrayList<>();
        Map<String, String> audit;
    }

    static class Comment {
        int goods, user;
        String content, created;
    }

    static class Msg {
        int from, to;
        String content, time;
        boolean read;
        transient long at;
        transient Set<Integer> hidden = new HashSet<>();
    }

    static class Seed {
        List<User> users;
        List<Goods> goods;
        List<Comment> comments;
        List<Msg> messages;
        List<Map<String, String>> slides, menu, news;
        Map<String, String> tips, invite, fee, pay, types, verdicts, version;
        Map<String, Integer> rules;
        List<String> kinds;
        String notice, about;
    }

    private Seed d;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<int[]> collects = new ArrayList<>();          // {user, goods}, oldest first
    private final Map<String, byte[]> uploads = new HashMap<>();     // "upload/N.ext" -> bytes
    private final Map<String, byte[]> pngs = new HashMap<>();        // drawn seed images
    private final Set<String> seedImages = new HashSet<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private int uploadSeq, goodsSeq;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    // ---- plumbing ----
    interface Handler { Resp run(Req r) throws Exception; }

    static class Part {
        final String filename; final byte[] data;
        Part(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    static class Req {
        String path;
        User user;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k, int def) {
            try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    static class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private HttpServer http;
    private ExecutorService pool;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>();                // calls that need no user

    public static Server start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Server s = new Server();
        s.load();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    private Server() {
        on("/wenwan/user/login", false, this::login);
        on("/wenwan/index/index", false, this::index);
        on("/wenwan/goods/detail", false, this::detail);
        on("/wenwan/collect/main", true, this::collect);
        on("/wenwan/comment/main", true, this::comment);
        on("/wenwan/integral/share", true, this::share);
        on("/wenwan/upload/main", true, this::upload);
        on("/wenwan/payment/main", true, this::payment);
        on("/wenwan/payment/integral", true, this::payIntegral);
        on("/wenwan/audit/main", true, this::auditList);
        on("/wenwan/audit/delete", true, this::auditDelete);
        on("/wenwan/chat/main", true, this::chatList);
        on("/wenwan/chat/chat", true, this::chat);
        on("/wenwan/chat/send", true, this::chatSend);
        on("/wenwan/chat/delete", true, this::chatDelete);
        on("/wenwan/find/main", false, this::find);
        on("/wenwan/collect/my", true, this::collectMy);
        on("/wenwan/comment/my", true, this::commentMy);
        on("/wenwan/me/main", false, this::meMain);
        on("/wenwan/me/edit", true, this::meEdit);
        on("/wenwan/me/password", true, this::mePassword);
        on("/wenwan/me/put_integral", true, this::putIntegral);
        on("/wenwan/feedback/main", true, this::feedback);
        on("/wenwan/invite/main", true, this::invite);
        on("/wenwan/integral/tongji", true, r -> ok("", m("integral", r.user.points)));
        on("/wenwan/integral/is_sign_in", true, r -> ok("", m("msg", today().equals(r.user.signDay) ? "今日已签到" : "no")));
        on("/wenwan/integral/sign_in", false, this::signIn);
        on("/wenwan/index/isNewApp", false, r -> ok("", m("version", d.version.get("version"), "down", link(d.version.get("down")))));
        on("/wenwan/cert/main", false, this::cert);
        on("/wenwan/auction/lis", false, this::auctionPage);
        on("/wenwan/news/main", false, this::newsPage);
        on("/wenwan/notice/main", false, r -> page("鉴定须知", paras(d.notice)));
        on("/wenwan/me/about", false, this::aboutPage);
        on("/wenwan/integral/main", false, this::integralPage);
        on("/wenwan/cert_new/detail", false, this::certPage);
    }

    private void on(String path, boolean auth, Handler h) {
        routes.put(path, h);
        if (!auth) open.add(path);
    }

    private void load() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/data.json"), UTF8)) {
            d = gson.fromJson(in, Seed.class);
        }
        for (User u : d.users) u.avatar = seedImg(u.avatar);
        for (Goods g : d.goods) {
            g.sn = sn(g.id);
            goodsSeq = Math.max(goodsSeq, g.id);
            for (int i = 0; i < g.photos.size(); i++) g.photos.set(i, seedImg(g.photos.get(i)));
            for (int uid : g.collected) collects.add(new int[]{uid, g.id});
            if (g.audit != null) {
                g.audit.put("headimg", seedImg(g.audit.get("headimg")));
                g.audit.putIfAbsent("size", g.size);
                g.audit.putIfAbsent("expert_status_txt", verdict(g.expert_status));
            }
        }
        for (Msg msg : d.messages) msg.at = parse(msg.time);
        d.messages.sort(Comparator.comparingLong(msg -> msg.at));
        d.comments.sort(Comparator.comparing(c -> c.created));
        for (Map<String, String> s : d.slides) seedImg(s.get("image"));
        for (Map<String, String> s : d.menu) seedImg(s.get("icon"));
        seedImg(d.invite.get("share_img"));
    }

    /** Registers a seed image name and answers its path on this server ("" for none). */
    private String seedImg(String name) {
        if (name == null || name.isEmpty()) return "";
        seedImages.add(name);
        return "img/" + name + ".png";
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (this) {
                r.user = userByToken(ex.getRequestHeaders().getFirst("WenWan"));
                Handler h = routes.get(r.path);
                if (h == null) resp = file(r);
                else if (r.user == null && !open.contains(r.path)) resp = fail(LOGIN);
                else resp = h.run(r);
            }
        } catch (Exception e) {
            resp = new Resp(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(resp.body); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.path = uri.getPath();
        form(uri.getRawQuery(), r.p);
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (ct.toLowerCase().startsWith("multipart/form-data") && b.find()) multipart(body, b.group(1), r);
            else form(new String(body, UTF8), r.p);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** multipart/form-data: plain fields go to r.p, parts with a filename to r.files. */
    private static void multipart(byte[] b, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2;
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(b, blank, start);
            if (hdrEnd >= 0 && hdrEnd < next) {
                String headers = new String(b, start, hdrEnd - start, UTF8);
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                byte[] data = Arrays.copyOfRange(b, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
                if (name != null && filename != null) r.files.put(name, new Part(filename, data));
                else if (name != null) r.p.put(name, new String(data, UTF8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- answers ----
    private Resp json(int code, String msg, Object data) {
        byte[] body = gson.toJson(m("code", code, "msg", msg, "data", data)).getBytes(UTF8);
        return new Resp(200, "application/json; charset=utf-8", body);
    }

    private Resp ok(String msg, Object data) { return json(0, msg.isEmpty() ? "成功" : msg, data); }

    private Resp fail(String msg) { return json(-1, msg, ""); }

    private static Resp notFound() { return new Resp(404, "text/plain; charset=utf-8", "Not Found".getBytes(UTF8)); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    // ---- helpers over the state ----
    private String u(String path) { return path == null || path.isEmpty() ? "" : url() + "/" + path; }

    private String img(String name) { return name == null || name.isEmpty() ? "" : url() + "/img/" + name + ".png"; }

    /** Hrefs in the data that start with "/" are pages on this server. */
    private String link(String href) { return href.startsWith("/") ? url() + href : href; }

    private User user(int id) {
        for (User u : d.users) if (u.id == id) return u;
        return null;
    }

    private User user(String id) {
        try { return user(Integer.parseInt(id.trim())); } catch (NumberFormatException e) { return null; }
    }

    private User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    private Goods goods(String id) {
        try {
            int n = Integer.parseInt(id.trim());
            for (Goods g : d.goods) if (g.id == n) return g;
        } catch (NumberFormatException ignored) { }
        return null;
    }

    private Goods own(Req r, String key) {
        Goods g = goods(r.s(key));
        return g != null && g.user == r.user.id ? g : null;
    }

    private List<Goods> newest(Predicate<Goods> keep) {
        List<Goods> out = new ArrayList<>();
        for (Goods g : d.goods) if (keep.test(g)) out.add(g);
        out.sort((a, b) -> a.created.equals(b.created) ? b.id - a.id : b.created.compareTo(a.created));
        return out;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        size = Math.max(size, 1);
        int from = (Math.max(page, 1) - 1) * size;
        return new ArrayList<>(from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + size)));
    }

    private boolean collected(User u, int goodsId) {
        if (u == null) return false;
        for (int[] c : collects) if (c[0] == u.id && c[1] == goodsId) return true;
        return false;
    }

    private List<String> photos(Goods g, boolean big) {
        List<String> out = new ArrayList<>();
        for (String p : g.photos) out.add(u(p) + (big && p.startsWith("img/") ? "?big=1" : ""));
        return out;
    }

    private String photo(Goods g) { return g.photos.isEmpty() ? "" : u(g.photos.get(0)); }

    private String typeName(Goods g) { return String.valueOf(d.types.get("" + g.type_key)); }

    private String kindName(int kind) { return kind >= 0 && kind < d.kinds.size() ? d.kinds.get(kind) : ""; }

    private String verdict(int status) { return String.valueOf(d.verdicts.get("" + status)); }

    private int rule(String name) { Integer n = d.rules.get(name); return n == null ? 0 : n; }

    private int feePoints() { return Integer.parseInt(d.fee.get("points")); }

    private void credit(User u, int change, String reason) {
        u.points += change;
        u.records.add(m("time", now("yyyy-MM-dd HH:mm"), "change", change, "reason", reason));
    }

    private static String sn(int id) { return String.format("WW%06d", id); }

    private static String now(String pattern) { return fmt(pattern, System.currentTimeMillis()); }

    private static String fmt(String pattern, long t) { return new SimpleDateFormat(pattern).format(new Date(t)); }

    private static String today() { return LocalDate.now().toString(); }

    private static long parse(String time) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime(); }
        catch (ParseException | NullPointerException e) { return 0; }
    }

    private static String shortTime(String created) { return created.length() >= 16 ? created.substring(5, 16) : created; }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] digest(String alg, String s) throws Exception {
        return MessageDigest.getInstance(alg).digest(s.getBytes(UTF8));
    }

    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    // ---- the calls ----
    private Resp login(Req r) {
        for (User u : d.users) {
            if (u.username.equals(r.s("username").trim()) && u.password.equals(r.s("password"))) {
                String token = hex(16);
                tokens.put(token, u.id);
                return ok("登录成功", m("user_id", u.id, "username", u.username, "nikename", u.nikename,
                        "headimg", u(u.avatar), "WenWan", token, "invite", u.invite));
            }
        }
        return fail("用户名或密码错误");
    }

    private Resp index(Req r) {
        int kind = r.i("kind", 0);
        List<Object> goods = new ArrayList<>();
        for (Goods g : page(newest(g -> kind <= 0 || g.kind == kind - 1), r.i("page", 1), r.i("pagesize", 20))) {
            User o = user(g.user);
            goods.add(m("id", "" + g.id, "headimg", u(o.avatar), "nikename", o.nikename, "name", g.name,
                    "created", g.created, "hits", "" + g.hits, "collect", collected(r.user, g.id) ? 1 : 0,
                    "expert_status", "" + g.expert_status, "tag", g.tags, "photo", photos(g, false)));
        }
        List<Object> slides = new ArrayList<>();
        for (Map<String, String> s : d.slides) {
            slides.add(m("title", s.get("title"), "image", img(s.get("image")), "href", link(s.get("href"))));
        }
        return ok("", m("slide", slides, "goods", goods));
    }

    private Resp detail(Req r) {
        Goods g = goods(r.s("id"));
        if (g == null) return fail("藏品不存在");
        g.hits++;
        User o = user(g.user);
        Map<String, Object> goods = m("id", "" + g.id, "sn", g.sn, "user_id", "" + g.user, "nikename", o.nikename,
                "shareUrl", url() + "/wenwan/cert_new/detail?queryNum=" + g.id, "name", g.name, "note", g.note,
                "size", g.size, "headimg", u(o.avatar), "created", g.created, "type", typeName(g),
                "type_key", "" + g.type_key, "kind", kindName(g.kind), "hits", "" + g.hits,
                "collect", collected(r.user, g.id) ? "1" : "0", "photo", photos(g, false), "photo_big", photos(g, true),
                "status", g.audit == null ? 0 : g.expert_status, "charge_status", g.charge_status);
        Map<String, Object> data = m("goods", goods);
        if (g.audit != null && g.expert_status > 0) {
            Map<String, Object> audit = new LinkedHashMap<>(g.audit);
            audit.put("headimg", u(g.audit.get("headimg")));
            data.put("audit", audit);
        }
        List<Object> comments = new ArrayList<>();
        for (int i = d.comments.size() - 1; i >= 0; i--) {
            Comment c = d.comments.get(i);
            if (c.goods != g.id) continue;
            User cu = user(c.user);
            boolean mine = r.user != null && r.user.id == c.user;
            comments.add(m("headimg", u(cu.avatar), "created", shortTime(c.created), "content", c.content,
                    "nikename", cu.nikename, "chat", mine ? "0" : "1", "user_id", "" + c.user));
        }
        data.put("comment", comments);
        return ok("", data);
    }

    private Resp collect(Req r) {
        Goods g = goods(r.s("goods_id"));
        if (g == null) return fail("藏品不存在");
        for (Iterator<int[]> it = collects.iterator(); it.hasNext(); ) {
            int[] c = it.next();
            if (c[0] == r.user.id && c[1] == g.id) {
                it.remove();
                return ok("取消收藏", m("collect", 0));
            }
        }
        collects.add(new int[]{r.user.id, g.id});
        return ok("收藏成功", m("collect", 1));
    }

    private Resp comment(Req r) {
        Goods g = goods(r.s("goods_id"));
        String content = r.s("content").trim();
        if (content.isEmpty()) return fail("评论内容不能为空");
        if (g == null) return fail("藏品不存在");
        Comment c = new Comment();
        c.goods = g.id;
        c.user = r.user.id;
        c.content = content;
        c.created = now("yyyy-MM-dd HH:mm");
        d.comments.add(c);
        return ok("评论成功", m("created", shortTime(c.created)));
    }

    private Resp share(Req r) {
        Goods g = goods(r.s("goods_id"));
        int n = rule("share");
        credit(r.user, n, g == null ? "分享" : "分享「" + g.name + "」");
        return ok("分享成功", m("integral", r.user.points, "msg", "分享成功，积分+" + n));
    }

    private Resp upload(Req r) {
        List<Part> files = new ArrayList<>();
        for (int i = 0; r.files.containsKey("file" + i); i++) {
            if (r.files.get("file" + i).data.length > 0) files.add(r.files.get("file" + i));
        }
        String name = r.s("name").trim(), type = r.s("type").trim();
        int kind = r.i("kind", -1);
        if (files.isEmpty()) return fail("请至少上传1张图片");
        if (name.isEmpty()) return fail("藏品名称不能为空");
        if (!d.types.containsKey(type)) return fail("鉴定类型错误");
        if (kind < 0 || kind >= d.kinds.size()) return fail("藏品分类错误");
        Goods g = new Goods();
        g.id = ++goodsSeq;
        g.sn = sn(g.id);
        g.user = r.user.id;
        g.name = name;
        g.note = r.s("note").trim();
        g.size = r.s("size").trim();
        g.kind = kind;
        g.type_key = Integer.parseInt(type);
        g.created = now("yyyy-MM-dd HH:mm");
        g.tags.add(kindName(kind));
        for (Part p : files) g.photos.add(store(p));
        d.goods.add(g);
        return ok("上传成功", "" + g.id);
    }

    /** Keeps an uploaded file in memory; answers its path on this server. */
    private String store(Part p) {
        String ext = p.filename == null ? "" : p.filename.replaceAll("^.*\\.", "").toLowerCase();
        if (!ext.matches("jpe?g|png|gif|webp")) {
            byte[] b = p.data;
            ext = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "png"
                    : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "jpg" : "bin";
        }
        String path = "upload/" + (++uploadSeq) + "." + ext;
        uploads.put(path, p.data);
        return path;
    }

    private Resp payment(Req r) throws Exception {
        Goods g = own(r, "id");
        if (g == null) return fail("鉴定记录不存在");
        if (!"1".equals(r.s("type"))) return fail("不支持的支付类型");
        if (g.charge_status != 0) return fail("已支付");
        Map<String, String> pay = d.pay;
        String amount = d.fee.get("amount"), ts = "" + System.currentTimeMillis() / 1000, nonce = hex(16);
        String prepay = "wx" + ts + g.sn, appid = pay.get("appid"), partner = pay.get("partnerid");
        String signed = "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                + "&prepayid=" + prepay + "&timestamp=" + ts;
        Map<String, Object> wx = m("disabled", Boolean.parseBoolean(pay.get("wxpay_disabled")), "tip", pay.get("wxpay_tip"),
                "pay", m("appid", appid, "partnerid", partner, "noncestr", nonce, "timestamp", ts,
                        "sign", hex(digest("MD5", signed)).toUpperCase(), "prepayid", prepay));
        String biz = "{\"out_trade_no\":\"" + g.sn + "-" + ts + "\",\"total_amount\":\"" + amount
                + "\",\"subject\":\"鉴定费 " + g.sn + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        String order = "app_id=" + enc(pay.get("alipay_app_id")) + "&biz_content=" + enc(biz)
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + enc(now("yyyy-MM-dd HH:mm:ss")) + "&version=1.0";
        order += "&sign=" + enc(Base64.getEncoder().encodeToString(digest("SHA-256", order)));
        Map<String, Object> ali = m("pay", order, "disabled", Boolean.parseBoolean(pay.get("alipay_disabled")),
                "tip", pay.get("alipay_tip"));
        Map<String, Object> points = m("disabled", r.user.points == 0,
                "pay", "(可用" + r.user.points + "积分，需" + feePoints() + "积分)");
        return ok("", m("id", "" + g.id, "sn", g.sn, "amount", amount, "wxpay", wx, "alipay", ali, "integral", points));
    }

    private Resp payIntegral(Req r) {
        Goods g = own(r, "id");
        if (g == null) return fail("鉴定记录不存在");
        if (g.charge_status != 0) return fail("已支付");
        int price = feePoints();
        if (r.user.points < price) return fail("积分不足，需要" + price + "积分");
        credit(r.user, -price, "积分支付鉴定费 " + g.sn);
        g.charge_status = 1;
        return ok("支付成功", m("integral", r.user.points));
    }

    private Resp auditList(Req r) {
        String t = r.s("type");
        int me = r.user.id;
        List<Object> out = new ArrayList<>();
        for (Goods g : page(newest(g -> g.user == me && ("1".equals(t) ? g.charge_status == 0
                : "2".equals(t) ? g.charge_status != 0 && g.expert_status == 0
                : !"3".equals(t) || g.expert_status > 0)), r.i("page", 1), 10)) {
            out.add(m("id", "" + g.id, "sn", g.sn, "photo", photo(g), "name", g.name, "size", g.size,
                    "kind", kindName(g.kind), "created", g.created, "type", typeName(g), "note", g.note,
                    "type_key", g.type_key, "expert_status", g.expert_status, "charge_status", g.charge_status));
        }
        return ok("", out);
    }

    private Resp auditDelete(Req r) {
        Goods g = own(r, "id");
        if (g == null) return fail("鉴定记录不存在");
        if (g.charge_status != 0) return fail("已支付的鉴定不能删除");
        d.goods.remove(g);
        d.comments.removeIf(c -> c.goods == g.id);
        collects.removeIf(c -> c[1] == g.id);
        return ok("删除成功", "删除成功");
    }

    private boolean between(Msg msg, int me, int other) {
        return !msg.hidden.contains(me) && (msg.from == me && msg.to == other || msg.from == other && msg.to == me);
    }

    private Resp chatList(Req r) {
        int me = r.user.id;
        Map<Integer, Msg> last = new HashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Msg msg : d.messages) {
            if (msg.hidden.contains(me) || msg.from != me && msg.to != me) continue;
            int other = msg.from == me ? msg.to : msg.from;
            last.put(other, msg);
            unread.merge(other, msg.to == me && !msg.read ? 1 : 0, Integer::sum);
        }
        List<Integer> others = new ArrayList<>(last.keySet());
        others.sort((a, b) -> Long.compare(last.get(b).at, last.get(a).at));
        List<Object> out = new ArrayList<>();
        for (int id : others) {
            User o = user(id);
            Msg msg = last.get(id);
            out.add(m("nikename", o.nikename, "headimg", u(o.avatar), "content", msg.content,
                    "time", fmt("MM-dd HH:mm", msg.at), "to", "" + id, "read", "" + unread.get(id)));
        }
        return ok("", out);
    }

    private User other(Req r) {
        User o = user(r.s("to"));
        return o == null || o.id == r.user.id ? null : o;
    }

    private Resp chat(Req r) {
        User o = other(r);
        if (o == null) return fail("聊天对象不存在");
        List<Object> out = new ArrayList<>();
        long prev = Long.MIN_VALUE;
        for (Msg msg : d.messages) {
            if (!between(msg, r.user.id, o.id)) continue;
            if (msg.to == r.user.id) msg.read = true;
            String time = prev != Long.MIN_VALUE && msg.at - prev < FIVE_MIN ? "" : fmt("MM-dd HH:mm", msg.at);
            prev = msg.at;
            boolean mine = msg.from == r.user.id;
            out.add(m("type", 0, "content", msg.content, "right", mine ? 1 : 0,
                    "headimg", u((mine ? r.user : o).avatar), "time", time));
        }
        return ok("", out);
    }

    private Resp chatSend(Req r) {
        String content = r.s("content");
        if (content.trim().isEmpty()) return fail("发送内容不能为空");
        User o = other(r);
        if (o == null) return fail("聊天对象不存在");
        Msg msg = new Msg();
        msg.from = r.user.id;
        msg.to = o.id;
        msg.content = content;
        msg.at = System.currentTimeMillis();
        msg.time = fmt("yyyy-MM-dd HH:mm", msg.at);
        d.messages.add(msg);
        return ok("发送成功", m("time", fmt("MM-dd HH:mm", msg.at)));
    }

    private Resp chatDelete(Req r) {
        User o = other(r);
        if (o == null) return fail("聊天对象不存在");
        for (Msg msg : d.messages) if (between(msg, r.user.id, o.id)) msg.hidden.add(r.user.id);
        return ok("删除成功", "删除成功");
    }

    private Resp find(Req r) {
        List<Goods> all = new ArrayList<>(d.goods);
        Collections.shuffle(all, random);
        List<Object> guess = new ArrayList<>();
        for (Goods g : all.subList(0, Math.min(6, all.size()))) {
            User o = user(g.user);
            guess.add(m("id", "" + g.id, "photo", photo(g), "name", g.name, "expert_status", verdict(g.expert_status),
                    "expert_status_number", "" + g.expert_status, "hits", "" + g.hits, "nikename", o.nikename,
                    "headimg", u(o.avatar), "created", g.created));
        }
        return ok("", m("guess", guess));
    }

    private Resp collectMy(Req r) {
        List<Object> out = new ArrayList<>();
        for (int i = collects.size() - 1; i >= 0; i--) {
            Goods g = goods("" + collects.get(i)[1]);
            if (collects.get(i)[0] == r.user.id && g != null) {
                out.add(m("goods_id", "" + g.id, "name", g.name, "note", g.note, "photo", photo(g)));
            }
        }
        return ok("", page(out, r.i("page", 1), 10));
    }

    private Resp commentMy(Req r) {
        List<Object> out = new ArrayList<>();
        for (int i = d.comments.size() - 1; i >= 0; i--) {
            Comment c = d.comments.get(i);
            Goods g = goods("" + c.goods);
            if (c.user != r.user.id || g == null) continue;
            User o = r.user;
            out.add(m("goods_id", "" + g.id, "created_time", c.created, "content", c.content, "photo", photo(g),
                    "name", g.name, "note", g.note, "nikename", o.nikename, "headimg", u(o.avatar)));
        }
        return ok("", page(out, r.i("page", 1), 10));
    }

    private int invited(User u) {
        int n = 0;
        for (User x : d.users) if (x.invitedBy == u.id) n++;
        return n;
    }

    private Resp meMain(Req r) {
        User me = r.user;
        List<Object> init = new ArrayList<>(Arrays.asList(
                m("name", "邀请好友", "tip", me == null ? d.tips.get("invite") : "已邀请" + invited(me) + "人"),
                m("name", "我的积分", "tip", me == null ? d.tips.get("integral") : "" + me.points),
                m("name", "鉴定须知", "tip", d.tips.get("notice")),
                m("name", "意见反馈", "tip", d.tips.get("feedback"))));
        List<Object> menu = new ArrayList<>();
        for (Map<String, String> row : d.menu) {
            menu.add(m("icon", img(row.get("icon")), "name", row.get("name"), "href", link(row.get("href")),
                    "tip", row.get("tip")));
        }
        return ok("", m("init", init, "menu", menu));
    }

    private Resp meEdit(Req r) {
        String nik = r.s("nikename").trim();
        int len = nik.codePointCount(0, nik.length());
        if (len < 1 || len > 6) return fail("昵称需为1-6个字");
        Part head = r.files.get("headimg");
        if (head != null && head.data.length > 0) r.user.avatar = store(head);
        r.user.nikename = nik;
        return ok("修改成功", m("headimg", u(r.user.avatar), "nikename", nik));
    }

    private Resp mePassword(Req r) {
        String pw = r.s("new");
        if (!r.user.password.equals(r.s("password"))) return fail("原密码错误");
        if (!pw.equals(r.s("ok"))) return fail("两次输入的新密码不一致");
        if (pw.length() < 6) return fail("新密码至少6位");
        r.user.password = pw;
        return ok("密码修改成功", "");
    }

    private Resp putIntegral(Req r) {
        String code = r.s("invite").trim();
        User inviter = null;
        for (User u : d.users) if (u.invite.equalsIgnoreCase(code)) inviter = u;
        if (code.isEmpty()) return fail("请填写邀请码");
        if (r.user.invitedBy != 0) return fail("您已填写过邀请码");
        if (inviter == null) return fail("邀请码不存在");
        if (inviter == r.user) return fail("不能填写自己的邀请码");
        int n = rule("invite");
        r.user.invitedBy = inviter.id;
        credit(r.user, n, "填写邀请码 " + inviter.invite);
        credit(inviter, n, "邀请好友 " + r.user.nikename);
        inviter.inviteEarned += n;
        return ok("填写成功，积分+" + n, m("integral", r.user.points));
    }

    private Resp feedback(Req r) {
        String content = r.s("content").trim();
        if (content.isEmpty()) return json(-1, "反馈内容不能为空", "反馈内容不能为空"); // MeFeedback shows data
        feedback.add(m("user", r.user.id, "content", content, "time", now("yyyy-MM-dd HH:mm")));
        return ok("提交成功", "感谢您的反馈，我们会尽快处理！");
    }

    private String fill(String text, User u) {
        return String.valueOf(text).replace("{code}", u.invite).replace("{n}", "" + rule("invite"));
    }

    private Resp invite(Req r) {
        Map<String, Object> data = m("count", invited(r.user), "number", r.user.inviteEarned);
        for (String k : new String[]{"desc", "desc_1", "desc_2", "desc_3", "desc_4", "share_title", "share_desc"}) {
            data.put(k, fill(d.invite.get(k), r.user));
        }
        data.put("share_img", img(d.invite.get("share_img")));
        data.put("share_url", url() + "/wenwan/me/about?invite=" + r.user.invite);
        data.put("invite", r.user.invite);
        return ok("", data);
    }

    private Resp signIn(Req r) {
        if (r.user == null) return json(-1, LOGIN, m("msg", LOGIN)); // MeSignIn shows data.msg
        if (today().equals(r.user.signDay)) return ok("", m("msg", "今日已签到"));
        int n = rule("sign_in");
        r.user.signDay = today();
        credit(r.user, n, "每日签到");
        return ok("", m("msg", "签到成功，积分+" + n, "integral", r.user.points));
    }

    // ---- images ----
    private Resp file(Req r) throws IOException {
        String path = r.path.substring(1);
        Matcher seed = Pattern.compile("img/([\\w-]+)\\.png").matcher(path);
        if (seed.matches() && seedImages.contains(seed.group(1))) {
            boolean big = "1".equals(r.s("big"));
            String key = seed.group(1) + (big ? "@big" : "");
            if (!pngs.containsKey(key)) pngs.put(key, solid(seed.group(1), big ? 480 : 160));
            return new Resp(200, "image/png", pngs.get(key));
        }
        byte[] up = uploads.get(path);
        if (up == null) return notFound();
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String type = ext.equals("bin") ? "application/octet-stream" : "image/" + (ext.equals("jpg") ? "jpeg" : ext);
        return new Resp(200, type, up);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A solid square whose colour comes from the image's name. */
    private static byte[] solid(String name, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return png(img);
    }

    private Resp cert(Req r) throws IOException {
        Goods g = goods(r.s("id"));
        if (g == null) return notFound();
        boolean done = g.audit != null && g.expert_status > 0;
        String[] en = {"PENDING", "", "GENUINE", "FAKE", "DOUBTFUL"};
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = img.createGraphics();
        gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gr.setColor(new Color(0xfbf4e2));
        gr.fillRect(0, 0, 600, 400);
        gr.setColor(new Color(0x8b5a2b));
        gr.setStroke(new BasicStroke(6));
        gr.drawRect(12, 12, 576, 376);
        gr.setColor(done ? Color.getHSBColor(g.expert_status * 0.17f, 0.7f, 0.8f) : Color.GRAY);
        gr.fillOval(460, 250, 100, 100);
        try {
            line(gr, 40, 70, 30, "鉴定证书", "CERTIFICATE");
            line(gr, 40, 130, 20, "编号 No. " + g.sn, "No. " + g.sn);
            line(gr, 40, 170, 20, "ID " + g.id, "ID " + g.id);
            line(gr, 40, 210, 20, "名称 " + g.name, "NAME " + g.name);
            int st = done ? g.expert_status : 0;
            String verdict = done ? g.audit.get("expert_status_txt") : "鉴定中";
            line(gr, 40, 250, 24, "结论 " + verdict, "RESULT " + (st < en.length ? en[st] : ""));
            if (done) line(gr, 40, 290, 18, g.audit.get("expert_time") + " " + g.audit.get("name"), g.audit.get("expert_time"));
        } catch (Throwable noFonts) { /* still a valid PNG: frame and seal only */ }
        gr.dispose();
        return new Resp(200, "image/png", png(img));
    }

    /** Draws text, or its ASCII fallback when no font can display it. */
    private static void line(Graphics2D g, int x, int y, int size, String text, String ascii) {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        String s = f.canDisplayUpTo(text) == -1 ? text : ascii;
        if (s == null || s.isEmpty() || f.canDisplayUpTo(s) != -1) return;
        g.setFont(f);
        g.setColor(new Color(0x3c2a1e));
        g.drawString(s, x, y);
    }

    // ---- pages ----
    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String paras(String text) {
        StringBuilder s = new StringBuilder();
        for (String p : String.valueOf(text).split("\n")) s.append("<p>").append(esc(p)).append("</p>");
        return s.toString();
    }

    private static Resp page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    /** A table row; cells are HTML already. */
    private static String tr(String tag, Object... cells) {
        StringBuilder s = new StringBuilder("<tr>");
        for (Object c : cells) s.append('<').append(tag).append('>').append(c).append("</").append(tag).append('>');
        return s.append("</tr>").toString();
    }

    private static final String TABLE = "<table border=\"1\" cellpadding=\"4\">";

    private Resp auctionPage(Req r) {
        StringBuilder s = new StringBuilder(TABLE + tr("th", "", "名称", "年代", "结论", "估价"));
        for (Goods g : newest(g -> g.audit != null && g.expert_status > 0)) {
            Map<String, String> a = g.audit;
            String price = a.get("price") == null || a.get("price").isEmpty() ? "—" : a.get("price");
            s.append(tr("td", "<img width=\"60\" src=\"" + esc(photo(g)) + "\">", "<a href=\"" + url()
                    + "/wenwan/cert_new/detail?queryNum=" + g.id + "\">" + esc(a.get("goods_name")) + "</a>",
                    esc(a.get("year")), esc(a.get("expert_status_txt")), esc(price)));
        }
        return page("拍卖图录", s.append("</table>").toString());
    }

    private Resp newsPage(Req r) {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> n : d.news) {
            s.append("<h3>").append(esc(n.get("title"))).append("</h3><small>").append(esc(n.get("date")))
                    .append("</small>").append(paras(n.get("text")));
        }
        return page("行业资讯", s.toString());
    }

    private Resp aboutPage(Req r) {
        String body = paras(d.about) + "<p>当前版本 " + esc(d.version.get("version")) + "</p>";
        String code = r.s("invite").trim();
        for (User u : d.users) {
            if (!code.isEmpty() && u.invite.equalsIgnoreCase(code)) {
                body = "<p>" + esc(u.nikename) + " 邀请您加入，注册后填写邀请码 <b>" + esc(u.invite) + "</b>，送"
                        + rule("invite") + "积分。</p>" + body;
            }
        }
        return page("关于我们", body);
    }

    private Resp integralPage(Req r) {
        if (r.user == null) return page("积分明细", "<p>" + LOGIN + "</p>");
        StringBuilder s = new StringBuilder("<p>当前积分：" + r.user.points + "</p>" + TABLE + tr("th", "时间", "变动", "说明"));
        for (int i = r.user.records.size() - 1; i >= 0; i--) {
            Map<String, Object> rec = r.user.records.get(i);
            int change = (Integer) rec.get("change");
            s.append(tr("td", esc(rec.get("time")), (change > 0 ? "+" : "") + change, esc(rec.get("reason"))));
        }
        if (r.user.records.isEmpty()) s.append("<tr><td colspan=\"3\">暂无记录</td></tr>");
        return page("积分明细", s.append("</table>").toString());
    }

    private Resp certPage(Req r) {
        Goods g = goods(r.s("queryNum"));
        if (g == null) {
            Resp p = page("鉴定证书", "<p>未找到该鉴定记录</p>");
            return new Resp(404, p.type, p.body);
        }
        StringBuilder s = new StringBuilder("<p>编号：" + g.sn + "</p><p>藏品：" + esc(g.name) + "（"
                + esc(kindName(g.kind)) + "，" + esc(typeName(g)) + "）</p>");
        if (g.audit != null && g.expert_status > 0) {
            Map<String, String> a = g.audit;
            String[][] rows = {{"鉴定名称", "goods_name"}, {"尺寸", "size"}, {"年代", "year"},
                    {"结论", "expert_status_txt"}, {"估价", "price"}, {"报告", "report"}, {"专家", "name"},
                    {"鉴定时间", "expert_time"}};
            for (String[] row : rows) {
                if (g.type_key == 2 && ("year".equals(row[1]) || "price".equals(row[1]))) continue;
                s.append("<p>").append(row[0]).append("：").append(esc(a.get(row[1]))).append("</p>");
            }
            s.append("<img width=\"100%\" src=\"").append(url()).append("/wenwan/cert/main?id=").append(g.id).append("\">");
        } else {
            s.append("<p><b>鉴定中</b></p>");
        }
        for (String p : photos(g, false)) s.append("<img width=\"30%\" src=\"").append(esc(p)).append("\"> ");
        return page("鉴定证书", s.toString());
    }
}
