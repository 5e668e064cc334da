// Stand-in for the app's back end: the HTTP paths that the app itself calls (OKHttp and NetUtil's callers:
// users and sessions, the word data, per-user favourites / study history / search keys, avatar and feedback
// uploads) with its state in memory and its files under a data folder, plus the record server
// (RecordServer, ZeroMQ REP). Tests run it with new StubServer(dir).start(0, 0); the start command runs
// main. Each request is logged to System.out as "[server] ..."; the forgotten-password code is "mailed" by
// writing it there.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Each request flows through handle, which merges query fields and then the urlencoded or
 * multipart body into one field map (a later value for the same key replaces an earlier one), logs
 * it with any field whose name contains "pwd" masked, and calls answer while holding this object's
 * lock, so the user table, the feedback list and the picture counter are only ever touched by one
 * request at a time. answer returns a JSONObject, which handle serialises as JSON, a Bin, which is
 * sent with its own content type, or null, which becomes a 404. Paths past the account and data
 * cases look up the user by a linear scan for a matching non-empty sessid and answer ret 1001 when
 * none matches. start must run before httpPort, zmqPort, the URL methods or stop, since it creates
 * both servers.
 */
public class StubServer {

    static class User {
        String uname, pwd, email, nickname, sessid = "", pic = "", code, keys;
        int type;
        long created = System.currentTimeMillis();
        final Map<Long, JSONObject> favs = new LinkedHashMap<>(), hist = new LinkedHashMap<>();
    }

    static class Part {
        String name, file;
        byte[] body;
    }

    record Bin(String type, byte[] body) {
    }

    private final File dir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int pics;
    private DataSet data;
    private HttpServer http;
    private RecordServer rec;

    public StubServer(File dataDir) {
        this.dir = dataDir;
    }

    public void start(int httpPort, int zmqPort) {
        try {
            data = new DataSet(dir);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.start();
        rec = new RecordServer(data, zmqPort);
        rec.start();
        System.out.println("[server] listening on " + httpUrl() + " and " + recordUrl() + ", data in " + dir);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int zmqPort() {
        return rec.port;
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    public String recordUrl() {
        return "tcp://127.0.0.1:" + zmqPort();
    }

    public void stop() {
        http.stop(0);
        try {
            rec.finish();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ports from args (default 8080 and 9685), data folder the third arg or a new temp folder; runs until killed. */
    public static void main(String[] args) throws IOException {
        File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("stubserver").toFile();
        dir.mkdirs();
        new StubServer(dir).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 9685);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> f = new LinkedHashMap<>();
            List<Part> files = new ArrayList<>();
            form(ex.getRequestURI().getRawQuery(), f);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                for (Part p : multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
                    if (p.file == null) f.put(p.name, new String(p.body, StandardCharsets.UTF_8));
                    else files.add(p);
                }
            } else {
                form(new String(body, StandardCharsets.UTF_8), f);
            }
            StringBuilder log = new StringBuilder("[server] " + ex.getRequestMethod() + " " + path);
            for (Map.Entry<String, String> e : f.entrySet()) {
                log.append(' ').append(e.getKey()).append('=').append(e.getKey().toLowerCase().contains("pwd") ? "***" : e.getValue());
            }
            for (Part p : files) log.append(" file:").append(p.name).append('=').append(p.file).append('(').append(p.body.length).append(" B)");
            System.out.println(log);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                r = answer(path, f, files, host == null ? httpUrl() : "http://" + host);
            }
            if (r == null) {
                code = 404;
                r = fail("no such path: " + path);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            code = 500;
            r = fail(String.valueOf(e));
        }
        Bin b = r instanceof Bin ? (Bin) r : new Bin("application/json;charset=utf-8",
                JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", b.type());
        ex.sendResponseHeaders(code, b.body().length);
        ex.getResponseBody().write(b.body());
        ex.close();
    }

    private Object answer(String path, Map<String, String> f, List<Part> files, String base) throws IOException {
        String uname = f.getOrDefault("uname", ""), pwd = f.getOrDefault("pwd", "");
        User x = users.get(uname);
        switch (path) {
            case "/datainfo":
                return ok("md5", data.md5, "url", base + "/data/newCategory.zip");
            case "/data/newCategory.zip":
                return new Bin("application/zip", data.zip);
            case "/huyi":
                return data.huyi();
            case "/register":
                if (uname.trim().isEmpty() || !isMd5(pwd) || !f.getOrDefault("email", "").contains("@")) {
                    return fail("注册信息不完整或格式不正确");
                }
                if (x != null) return fail("用户名已被注册");
                x = new User();
                x.uname = uname;
                x.nickname = uname;
                x.pwd = pwd;
                x.email = f.get("email");
                users.put(uname, x);
                return ok("msg", "注册成功", "datas", user(x));
            case "/login":
                if (x == null || x.pwd == null || !x.pwd.equalsIgnoreCase(pwd)) return fail("用户名或密码错误");
                return signIn(x);
            case "/wxLogin":
                String wxCode = f.getOrDefault("code", "");
                if (wxCode.isEmpty()) return fail("微信登录失败：缺少 code");
                uname = "wx_" + DataSet.md5(wxCode.getBytes(StandardCharsets.UTF_8)).substring(0, 10);
                x = users.get(uname);
                if (x == null) {
                    x = new User();
                    x.uname = uname;
                    x.nickname = "微信用户" + uname.substring(3, 7);
                    x.type = 1;
                    users.put(uname, x);
                }
                return signIn(x);
            case "/getForPwdCode":
                if (x == null || x.pwd == null) return fail("用户不存在");
                if (!x.email.equalsIgnoreCase(f.getOrDefault("email", ""))) return fail("邮箱与注册时填写的不一致");
                x.code = String.format("%06d", random.nextInt(1000000));
                System.out.println("[server] mail to " + x.email + ": password reset code for " + uname + " is " + x.code);
                return ok("msg", "验证码已发送到邮箱 " + x.email);
            case "/resetPwd":
                if (x == null || x.code == null || !x.code.equals(f.get("code"))) return fail("验证码错误");
                if (!isMd5(pwd)) return fail("密码格式不正确");
                x.pwd = pwd;
                x.code = null;
                return ok("msg", "密码已重置，请使用新密码登录", "pwd", pwd);
            case "/downloadFyFile":
                String rp = f.getOrDefault("recordPath", "");
                File rf = new File(dir, rp).getCanonicalFile();
                if (!rp.isEmpty() && rf.isFile() && rf.getPath().startsWith(new File(dir, "record").getCanonicalPath() + File.separator)) {
                    return new Bin("audio/mpeg", Files.readAllBytes(rf.toPath()));
                }
                return fail("没有这个录音文件：" + rp);
        }
        if (path.startsWith("/pic/")) {
            File p = new File(dir, "pic/" + new File(path).getName());
            return p.isFile() ? new Bin(p.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(p.toPath())) : null;
        }
        if (!path.matches("/(logout|updatePwd|synchroAllData|collectionLoc|studyHistory|searchHistory/save|uploadUserPic|feedback/submit)")) {
            return null;
        }
        String sessid = f.getOrDefault("sessid", "");
        User u = null;
        for (User y : users.values()) if (!sessid.isEmpty() && sessid.equals(y.sessid)) u = y;
        if (u == null) return j("ret", 1001, "msg", "登录已失效，请重新登录");
        long now = System.currentTimeMillis();
        try {
            switch (path) {
                case "/logout":
                    u.sessid = "";
                    return ok("msg", "已退出登录");
                case "/updatePwd":
                    if (u.pwd == null || !u.pwd.equalsIgnoreCase(f.getOrDefault("oldPwd", ""))) return fail("原密码错误");
                    if (!isMd5(f.getOrDefault("newPwd", ""))) return fail("新密码格式不正确");
                    u.pwd = f.get("newPwd");
                    return ok("msg", "密码修改成功");
                case "/synchroAllData":
                    JSONArray keys = new JSONArray();
                    if (u.keys != null) keys.add(j("uname", u.uname, "key", u.keys));
                    return ok("datas", j("stuHistory", new ArrayList<>(u.hist.values()),
                            "collection", new ArrayList<>(u.favs.values()), "searchHistory", keys));
                case "/collectionLoc": {
                    long lid = Long.parseLong(f.get("lid"));
                    boolean fav = Boolean.parseBoolean(f.get("isFav"));
                    JSONObject c = u.favs.get(lid);
                    if (c == null) {
                        c = j("id", "" + lid, "uname", u.uname, "create_time", now, "lid", lid);
                        u.favs.put(lid, c);
                    }
                    c.put("schema", Integer.parseInt(f.get("schema")));
                    c.put("isFav", fav);
                    return ok("msg", fav ? "收藏成功" : "已取消收藏");
                }
                case "/studyHistory": {
                    long lid = Long.parseLong(f.get("lid"));
                    JSONObject h = u.hist.get(lid);
                    boolean add = h == null;
                    if (add) {
                        h = j("id", u.uname + "_" + lid, "uname", u.uname, "stu_time", now, "lid", lid, "rec_path", "",
                                "sub_cate", Integer.parseInt(f.get("sub_cate")), "schema", Integer.parseInt(f.get("schema")));
                        u.hist.put(lid, h);
                    }
                    return ok("msg", add ? "已加入学习记录" : "已在学习记录中", "isAdd", add ? 1 : 0, "datas", h);
                }
                case "/searchHistory/save":
                    JSON.parseArray(f.get("key"), String.class);
                    u.keys = f.get("key");
                    return ok("msg", "保存成功");
                case "/uploadUserPic":
                    if (files.isEmpty()) return fail("没有收到图片");
                    String name = "avatar_" + (++pics) + (files.get(0).file.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
                    new File(dir, "pic").mkdirs();
                    Files.write(new File(dir, "pic/" + name).toPath(), files.get(0).body);
                    u.pic = base + "/pic/" + name;
                    return ok("msg", "头像已更新", "img", u.pic);
                default: // "/feedback/submit"
                    if (f.getOrDefault("content", "").trim().isEmpty()) return fail("反馈内容不能为空");
                    File fd = new File(dir, "feedback");
                    fd.mkdirs();
                    JSONArray saved = new JSONArray();
                    for (Part p : files) {
                        String n = (feedback.size() + 1) + "_" + (saved.size() + 1) + "_" + new File(p.file).getName();
                        Files.write(new File(fd, n).toPath(), p.body);
                        saved.add(n);
                    }
                    JSONObject fb = j("uname", u.uname, "content", f.get("content"), "phone", f.getOrDefault("phone", ""),
                            "pictures", saved, "time", now);
                    feedback.add(fb);
                    Files.write(new File(fd, feedback.size() + ".json").toPath(), fb.toJSONString().getBytes(StandardCharsets.UTF_8));
                    System.out.println("[server] feedback #" + feedback.size() + ": " + fb.toJSONString());
                    return ok("msg", "感谢您的反馈");
            }
        } catch (RuntimeException e) { // a missing or malformed field
            return fail("请求参数不正确：" + e.getMessage());
        }
    }

    private JSONObject signIn(User x) {
        x.sessid = UUID.randomUUID().toString().replace("-", "");
        return ok("msg", "登录成功", "datas", user(x));
    }

    /** The user as model.User reads it (createdate in milliseconds; state is set by the app). */
    private static JSONObject user(User x) {
        return j("uname", x.uname, "nickname", x.nickname, "createdate", x.created, "schema", 0, "type", x.type,
                "sessid", x.sessid, "user_pic", x.pic, "state", 0);
    }

    private static boolean isMd5(String s) {
        return s.matches("[0-9a-fA-F]{32}");
    }

    static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject ok(Object... kv) {
        JSONObject o = j("ret", 0);
        o.putAll(j(kv));
        return o;
    }

    static JSONObject fail(String msg) {
        return j("ret", 1, "msg", msg);
    }

    private static void form(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static List<Part> multipart(byte[] b, String boundary) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> out = new ArrayList<>();
        int i = find(b, d, 0);
        while (i >= 0 && i + d.length + 2 <= b.length && b[i + d.length] != '-') {
            int h = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), i);
            int n = find(b, d, h + 4);
            if (h < 0 || n < 0) break;
            String head = new String(b, i + d.length + 2, h - i - d.length - 2, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attr(head, "name");
            p.file = attr(head, "filename");
            p.body = java.util.Arrays.copyOfRange(b, h + 4, n - 2);
            out.add(p);
            i = n;
        }
        return out;
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int find(byte[] b, byte[] d, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - d.length; i++) {
            for (int k = 0; k < d.length; k++) if (b[i + k] != d[k]) continue outer;
            return i;
        }
        return -1;
    }
}
