// Stand-in for the app's server, which can't be had. It answers the app's protocol: POST service/ldo with
// the request JSON in the form field or multipart part "requestjson", whose "apiId" picks the operation;
// replies {"status":{"err_code","err_msg"},"bizobj":...} with HTTP 200. The apiId values are read from
// src/main/res/values/strings.xml (resource name -> value), so app and server stay in step. State is kept
// in memory; the property manager's data (communities, doors, banners...) comes from seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {

    private interface Op {
        JsonElement run(JsonObject q, JsonObject me, Map<String, List<Part>> parts) throws Fail;
    }

    private static class Fail extends Exception {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One part of a multipart body (or the form field requestjson). */
    private static class Part {
        String name, filename;
        byte[] data;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long DAY = 24L * 3600 * 1000;
    private static StubServer instance;

    public final int port;
    private HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final Map<String, Op> byName = new HashMap<>();
    private final Map<String, Op> byApiId = new HashMap<>();
    private final Set<Op> open = new HashSet<>();
    private final Random random = new Random();
    private long lastId = 1000;

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, List<JsonObject>> keys = new HashMap<>();
    private final Map<String, JsonObject> openRecords = new LinkedHashMap<>();
    private final Map<String, Long> webKeys = new HashMap<>();
    private final Map<String, String> webTokens = new HashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final List<JsonObject> neighborMsgs = new ArrayList<>();
    private final List<JsonObject> talk = new ArrayList<>();
    private final Map<String, JsonObject> enjoys = new HashMap<>();
    private final Set<String> badges = new HashSet<>();
    private final List<String> errorLogs = new ArrayList<>();
    private final Map<String, Integer> adClicks = new HashMap<>();

    public static void main(String[] args) throws IOException {
        StubServer s = start();
        System.out.println("Stand-in server listening on " + s.base);
    }

    /** Starts the server once per JVM (port from system property server.port) and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer(Integer.getInteger("server.port", 18089));
        }
        return instance;
    }

    /** Stops the server (a later start() makes a new one from the seed). */
    public static synchronized void stop() {
        instance.http.stop(0);
        instance = null;
    }

    /** The last SMS code sent to tel (also printed on the console). */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    /** A user who registered earlier (for tests that need an account of their own). */
    public synchronized void addUser(String tel, String passwd) {
        newUser(tel, passwd);
    }

    /** A text post a user released earlier in a community. */
    public synchronized void addPost(String tel, String communityid, String content) {
        posts.add(0, obj("album_id", id(), "content", content, "userid", s(userByTel(tel), "userid"), "communityid", communityid,
                "ctime", now(), "photo_list", new JsonArray(), "likes", new JsonArray(), "comments", new JsonArray(), "version_code", id()));
    }

    /** The error logs the app has sent. */
    public synchronized List<String> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    /** A part of the seed (the property manager's data), to be edited as seed.json would be. */
    public synchronized JsonObject seed(String name) {
        return seed.getAsJsonObject(name);
    }

    /** How many times the ad (resource id) was tapped. */
    public synchronized int adClicks(String resourceId) {
        return adClicks.getOrDefault(resourceId, 0);
    }

    private StubServer(int port) throws IOException {
        this.port = port;
        // Every URL this server hands out (stored files, visitor key links, the seed's ${server}
        // values) starts with this localhost base, so it points at whatever machine opens it
        // rather than at a shared host as the app's server's links do.
        base = "http://localhost:" + port + "/";
        String seedText = new String(Files.readAllBytes(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json"))),
                StandardCharsets.UTF_8);
        seed = JsonParser.parseString(seedText.replace("${server}", base)).getAsJsonObject();
        register();
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("<string name=\"([^\"]+)\"[^>]*>([^<]*)</string>").matcher(strings);
        while (m.find()) {
            values.put(m.group(1), m.group(2).trim());
        }
        // Resource names map through strings.xml; the apiIds the code writes as literals map as they are.
        byName.forEach((name, op) -> byApiId.put(values.getOrDefault(name, name), op));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject su = e.getAsJsonObject();
            JsonObject u = newUser(s(su, "tel"), s(su, "passwd"));
            for (String k : new String[]{"nickname", "sex", "intro", "score", "is_top"}) {
                u.addProperty(k, s(su, k));
            }
            JsonObject r = su.getAsJsonObject("room");
            try {
                bind(u, s(r, "communityid"), s(r, "cbuildingid"), s(r, "installunitid"), s(r, "roomId"), s(u, "nickname"), s(u, "tel"));
            } catch (Fail f) {
                throw new IllegalStateException("seed.json: " + f.getMessage());
            }
        }
        // Bound to the loopback address only, so just clients on this machine reach it, unlike the
        // app's server on the network.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- the operations

    private void op(String name, boolean auth, Op op) {
        byName.put(name, op);
        if (!auth) {
            open.add(op);
        }
    }

    private void register() {
        // No SMS goes out here: the six-digit code is only kept per tel for checkCode and printed,
        // and tests read it back through smsCode, whereas the app's server sends it to the phone.
        op("url_user_send_sms", false, (q, me, p) -> {
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(s(q, "tel"), code);
            System.out.println("SMS " + s(q, "tel") + " " + code);
            return null;
        });
        op("url_user_register", false, (q, me, p) -> {
            if (userByTel(s(q, "tel")) != null) {
                throw fail("该手机号已注册");
            }
            checkCode(q);
            newUser(s(q, "tel"), s(q, "passwd"));
            return null;
        });
        op("url_user_reset_pwd", false, (q, me, p) -> {
            checkCode(q);
            JsonObject u = userByTel(s(q, "tel"));
            if (u == null) {
                throw fail("该手机号未注册");
            }
            u.addProperty("passwd", s(q, "passwd"));
            return null;
        });
        op("url_user_login", false, (q, me, p) -> {
            JsonObject u = userByTel(s(q, "tel"));
            if (u == null || !s(u, "passwd").equals(s(q, "passwd"))) {
                throw fail("手机号或密码错误");
            }
            u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            u.addProperty("push_token", s(q, "push_token"));
            return pick(u, "userid", "tel", "token", "nickname", "photo", "sex", "score", "badge", "intro");
        });

        // keys and doors
        op("url_user_down_keylist", true, (q, me, p) -> GSON.toJsonTree(keysOf(me)));
        op("url_update_opendoor_record", true, (q, me, p) -> {
            for (JsonElement e : JsonParser.parseString(s(q, "record_arr")).getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                r.addProperty("userid", s(me, "userid"));
                openRecords.put(s(r, "record_uuid"), r);
            }
            return null;
        });
        op("url_modify_key_name_api", true, (q, me, p) -> {
            if (s(q, "new_name").isEmpty()) {
                throw fail("钥匙名称不能为空");
            }
            key(me, s(q, "key_id")).addProperty("key_name", s(q, "new_name"));
            return null;
        });
        op("url_share_to_wechat_api", true, (q, me, p) -> {
            JsonObject key = key(me, s(q, "key_id"));
            long until = Math.min(time(s(q, "expire_time")), key.get("deadline").getAsLong());
            if (until <= System.currentTimeMillis()) {
                throw fail("钥匙已过期");
            }
            String webKey = UUID.randomUUID().toString().replace("-", "");
            webKeys.put(webKey, until);
            return obj("key_url", base + "key/" + webKey);
        });
        op("url_check_web_key", true, (q, me, p) -> {
            if (!webKeyValid(s(q, "web_key"))) {
                throw fail("访客钥匙已失效");
            }
            return null;
        });

        // communities
        op("url_get_community_list", true, (q, me, p) -> names(seed.getAsJsonArray("communities")));
        op("url_get_builds_list", true, (q, me, p) -> names(community(s(q, "communityid")).getAsJsonArray("buildings")));
        op("url_get_units_list", true, (q, me, p) -> names(level(1, s(q, "cbuildingid")).getAsJsonArray("units")));
        op("url_get_room", true, (q, me, p) -> level(2, s(q, "unitId")).getAsJsonArray("rooms"));
        op("url_submit_community_v2", true, (q, me, p) -> {
            bind(me, s(q, "communityid"), s(q, "cbuildingid"), s(q, "installunitid"), s(q, "roomId"), s(q, "uname"), s(q, "comm"));
            return null;
        });
        op("url_get_my_community", true, (q, me, p) -> {
            JsonArray a = new JsonArray();
            me.getAsJsonArray("rooms").forEach(r -> a.add(pick(r.getAsJsonObject(), "communityid", "cname")));
            return a;
        });
        op("url_get_top", true, (q, me, p) -> seed.get("top_message"));
        op("url_get_community_top_posts", true, (q, me, p) -> seedList(q, "top_posts", x -> true));
        op("url_get_banner", true, (q, me, p) -> seedList(q, "banners", b -> s(b, "position").equals(s(q, "position"))));
        op("url_update_ad_click_count", true, (q, me, p) -> {
            adClicks.merge(s(q, "resource_id"), 1, Integer::sum);
            return null;
        });
        op("url_get_surprised", true, (q, me, p) -> seedList(q, "surprises", x -> true));
        op("Life_Get_List_Request", true, (q, me, p) -> seed.get("life_services"));
        op("url_check_update", true, (q, me, p) -> {
            // The app's versionCode against the latest one of the seed: older than the lowest still supported must update.
            JsonObject v = seed.getAsJsonObject("version");
            long code = num(s(q, "versionCode"));
            JsonObject out = pick(v, "ver", "update_tip", "next_time", "url");
            out.addProperty("update", code >= num(s(v, "version_code")) ? "0" : code < num(s(v, "min_version_code")) ? "2" : "1");
            return out;
        });
        op("url_check_repairer", true, (q, me, p) -> seed.get("repairer_menu"));
        op("url_get_webtoken", true, (q, me, p) -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            webTokens.put(token, s(me, "userid"));
            return obj("webToken", token);
        });
        op("url_update_error_log", true, (q, me, p) -> {
            errorLogs.add(s(me, "userid") + ": " + s(q, "error_msg"));
            System.out.println("ERROR LOG from " + s(me, "tel") + ": " + s(q, "error_msg"));
            return null;
        });

        // posts (good neighbour)
        op("url_release_posts", true, (q, me, p) -> {
            JsonArray photos = new JsonArray();
            for (Part f : parts(p, "album_img")) {
                String name = store(f);
                photos.add(obj("photo", base + "files/" + name, "photo_zip", base + "files/zip_" + name));
            }
            posts.add(0, obj("album_id", id(), "content", s(q, "content"), "userid", s(me, "userid"), "communityid", s(q, "communityid"),
                    "ctime", now(), "photo_list", photos, "likes", new JsonArray(), "comments", new JsonArray(), "version_code", id()));
            return null;
        });
        op("url_get_posts_list", true, (q, me, p) -> postPage(q, x -> s(x, "communityid").equals(s(q, "communityid"))));
        op("url_get_persion_posts", true, (q, me, p) -> postPage(q, x -> s(x, "userid").equals(s(q, "by_userid"))
                && (s(q, "communityid").isEmpty() || s(x, "communityid").equals(s(q, "communityid")))));
        op("Album_GetById_Request", true, (q, me, p) -> postView(post(s(q, "album_id"))));
        op("url_get_posts_comment", true, (q, me, p) -> {
            JsonArray a = new JsonArray();
            for (String albumId : s(q, "album_id").split(",")) {
                JsonObject post = posts.stream().filter(x -> s(x, "album_id").equals(albumId.trim())).findFirst().orElse(null);
                if (post == null) {
                    continue;
                }
                JsonArray list = new JsonArray();
                for (JsonElement e : post.getAsJsonArray("comments")) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    c.addProperty("user_nickname", s(users.get(s(c, "userid")), "nickname"));
                    list.add(c);
                }
                a.add(obj("album_id", s(post, "album_id"), "is_like", post.getAsJsonArray("likes").contains(me.get("userid")) ? "1" : "0",
                        "is_visible", "1", "like_time", "" + post.getAsJsonArray("likes").size(),
                        "version_code", s(post, "version_code"), "comment_list", list));
            }
            return a;
        });
        op("url_send_posts_comment", true, (q, me, p) -> {
            JsonObject post = post(s(q, "album_id"));
            JsonObject to = null;
            for (JsonElement e : post.getAsJsonArray("comments")) {
                if (s(e.getAsJsonObject(), "comment_id").equals(s(q, "to_comment_id"))) {
                    to = e.getAsJsonObject();
                }
            }
            String toUser = to == null ? "" : s(to, "userid");
            String commentId = id();
            post.getAsJsonArray("comments").add(obj("comment_id", commentId, "content", s(q, "content"), "ctime", now(),
                    "userid", s(me, "userid"), "comment_type", to == null ? "1" : "2", "to_userid", toUser,
                    "to_comment_id", to == null ? "" : s(to, "comment_id"), "to_nickname", to == null ? "" : s(users.get(toUser), "nickname")));
            changed(post, me, to == null ? "1" : "3");
            return obj("comment_id", commentId);
        });
        op("url_send_like", true, (q, me, p) -> {
            JsonObject post = post(s(q, "album_id"));
            if (!post.getAsJsonArray("likes").contains(me.get("userid"))) {
                post.getAsJsonArray("likes").add(s(me, "userid"));
                changed(post, me, "2");
            }
            return null;
        });
        op("url_delete_posts", true, (q, me, p) -> {
            JsonObject post = post(s(q, "album_id"));
            if (!s(post, "userid").equals(s(me, "userid"))) {
                throw fail("只能删除自己的帖子");
            }
            posts.remove(post);
            return null;
        });
        op("Album_Msg_List_Request", true, (q, me, p) -> {
            List<JsonObject> mine = page(neighborMsgs, m -> s(m, "owner").equals(s(me, "userid")), "msg_id", s(q, "next_msg_id"), 20);
            JsonArray a = new JsonArray();
            for (JsonObject m : mine) {
                JsonObject v = pick(m, "msg_id", "userid", "msg_type", "ctime", "album_id", "status");
                v.addProperty("user_nickname", s(users.get(s(m, "userid")), "nickname"));
                v.addProperty("user_head", s(users.get(s(m, "userid")), "photo"));
                a.add(v);
                m.addProperty("status", "0");
            }
            return a;
        });
        op("url_update_neighbor_background", true, (q, me, p) -> {
            me.addProperty("album_img", base + "files/" + store(onePart(p, "pic")));
            return null;
        });
        op("url_get_neighbor_user", true, (q, me, p) -> {
            JsonObject u = user(s(q, "targetUserid"));
            JsonObject v = pick(u, "sex", "nickname", "album_img", "intro");
            v.addProperty("birthday", u.get("birthday").getAsLong());
            v.addProperty("head", s(u, "photo"));
            return v;
        });
        op("Enjoy_User_Info_Update_Request", true, (q, me, p) -> {
            for (String k : new String[]{"nickname", "sex", "intro"}) {
                if (q.has(k) && (k.equals("intro") || !s(q, k).isEmpty())) {   // a signature may be cleared
                    me.addProperty(k, s(q, k));
                }
            }
            if (!s(q, "birthday").isEmpty()) {
                me.addProperty("birthday", time(s(q, "birthday")));
            }
            if (!parts(p, "head_img").isEmpty()) {
                me.addProperty("photo", base + "files/" + store(onePart(p, "head_img")));
            }
            return obj("head", s(me, "photo"));
        });

        // LeShare
        op("Enjoy_Get_List_Request", true, (q, me, p) -> {
            List<JsonObject> ranked = ranked(s(q, "communityid"));
            JsonArray a = new JsonArray();
            ranked.stream().filter(u -> s(u, "nickname").contains(s(q, "nickname")))
                    .skip(s(q, "next_rank").isEmpty() ? 0 : Long.parseLong(s(q, "next_rank"))).limit(10)
                    .forEach(u -> a.add(leUser(u, ranked)));
            return a;
        });
        op("Enjoy_Get_My_Request", true, (q, me, p) -> {
            JsonObject v = leUser(me, ranked(s(q, "communityid")));
            v.remove("is_top");
            v.remove("userid");
            return v;
        });
        op("url_get_leshare_released", true, (q, me, p) -> enjoy(me, s(q, "communityid")));
        op("url_release_leshare", true, (q, me, p) -> {
            JsonObject e = enjoy(me, s(q, "communityid"));
            List<String> kept = java.util.Arrays.asList(s(q, "pic_id").split(","));
            JsonArray pics = new JsonArray();
            e.getAsJsonArray("enjoy_pic_list").forEach(x -> {
                if (kept.contains(s(x.getAsJsonObject(), "id"))) {
                    pics.add(x);
                }
            });
            for (Part f : parts(p, "enjoy_img")) {
                String name = store(f);
                pics.add(obj("id", id(), "pic", base + "files/" + name, "pic_zip", base + "files/zip_" + name));
            }
            e.addProperty("enjoy_content", s(q, "content"));
            e.add("enjoy_pic_list", pics);
            return null;
        });
        op("url_get_user_leshare_dateils", true, (q, me, p) -> {
            JsonObject u = user(s(q, "target_userid"));
            List<JsonObject> ranked = ranked(s(q, "communityid"));
            JsonObject e = enjoy(u, s(q, "communityid"));
            return obj("badges", num(s(u, "badge")), "enjoy_content", e.get("enjoy_content"), "score_rank", ranked.indexOf(u) + 1,
                    "nickname", s(u, "nickname"), "head", s(u, "photo"), "score", num(s(u, "score")),
                    "is_send_badge", badges.contains(s(me, "userid") + ">" + s(u, "userid")) ? "1" : "0",
                    "highest_score", ranked.stream().mapToLong(x -> num(s(x, "score"))).max().orElse(0),
                    "enjoy_pic_list", e.get("enjoy_pic_list"));
        });
        op("url_get_leshare_user_simple", true, (q, me, p) -> {
            JsonObject u = user(s(q, "target_userid"));
            JsonObject room = roomIn(u, s(q, "communityid"));
            long birthday = u.get("birthday").getAsLong();
            return obj("birthday", birthday == 0 ? "" : "" + birthday, "sex", s(u, "sex"), "head", s(u, "photo"),
                    "nickname", s(u, "nickname"), "build_id", s(room, "build_id"), "build_name", s(room, "build_name"));
        });
        op("url_gift_badge", true, (q, me, p) -> {
            JsonObject u = user(s(q, "target_userid"));
            if (u == me) {
                throw fail("不能给自己送徽章");
            }
            if (!badges.add(s(me, "userid") + ">" + s(u, "userid"))) {
                throw fail("已经送过徽章了");
            }
            u.addProperty("badge", "" + (num(s(u, "badge")) + 1));
            return null;
        });
        op("url_send_leshare_msg", true, (q, me, p) -> {
            JsonObject to = user(s(q, "receiver_userid"));
            String picUrl = "", zipUrl = "", msgId = id();
            if ("2".equals(s(q, "content_type"))) {
                String name = store(onePart(p, "pic"));
                picUrl = base + "files/" + name;
                zipUrl = base + "files/zip_" + name;
            }
            talk.add(0, obj("msg_id", msgId, "sender_userid", s(me, "userid"), "receiver_userid", s(to, "userid"),
                    "content", "2".equals(s(q, "content_type")) ? "[图片]" : s(q, "content"), "content_type", s(q, "content_type"),
                    "p", picUrl, "p_zip", zipUrl, "publish_time", System.currentTimeMillis(), "status", "0"));
            return obj("msg_id", msgId);
        });
        op("url_person_talk_list", true, (q, me, p) -> {
            String a = s(me, "userid"), b = s(q, "target_userid");
            JsonArray out = new JsonArray();
            for (JsonObject m : page(talk, m -> s(m, "sender_userid").equals(a) && s(m, "receiver_userid").equals(b)
                    || s(m, "sender_userid").equals(b) && s(m, "receiver_userid").equals(a), "msg_id", s(q, "next_msg_id"), 20)) {
                if (s(m, "receiver_userid").equals(a)) {
                    m.addProperty("status", "1");   // shown to its receiver: read
                }
                JsonObject v = pick(m, "sender_userid", "receiver_userid", "content", "content_type", "status", "msg_id", "p_zip", "p");
                v.add("publish_time", m.get("publish_time"));
                for (String side : new String[]{"sender", "receiver"}) {
                    JsonObject u = users.get(s(m, side + "_userid"));
                    v.addProperty(side + "_nickname", s(u, "nickname"));
                    v.addProperty(side + "_head_zip", s(u, "photo"));
                }
                out.add(v);
            }
            return out;
        });
        op("url_get_leshare_unread_message", true, (q, me, p) -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : talk) {
                if (s(m, "receiver_userid").equals(s(me, "userid")) && "0".equals(s(m, "status"))) {
                    JsonObject from = users.get(s(m, "sender_userid"));
                    out.add(obj("id", s(m, "msg_id"), "content", s(m, "content"), "sender_userid", s(from, "userid"),
                            "sender_nickname", s(from, "nickname"), "sender_head", s(from, "photo"),
                            "publish_time", m.get("publish_time"), "type", "1"));
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- helpers of the operations

    private static Fail fail(String msg) {
        return new Fail("1", msg);
    }

    private String id() {
        return "" + (++lastId);
    }

    private static String now() {
        return "" + System.currentTimeMillis();
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A string field, "" when absent or null. */
    private static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    /** The given fields of o, as strings. */
    private static JsonObject pick(JsonObject o, String... names) {
        JsonObject v = new JsonObject();
        for (String n : names) {
            v.addProperty(n, s(o, n));
        }
        return v;
    }

    private JsonObject newUser(String tel, String passwd) {
        String userid = id();
        JsonObject u = obj("userid", userid, "tel", tel, "passwd", passwd, "token", "", "nickname", "邻居" + tel.substring(Math.max(0, tel.length() - 4)),
                "photo", "", "sex", "", "score", "0", "badge", "0", "intro", "", "birthday", 0L, "album_img", "", "is_top", "0",
                "rooms", new JsonArray());
        users.put(userid, u);
        return u;
    }

    private JsonObject userByTel(String tel) {
        return users.values().stream().filter(u -> s(u, "tel").equals(tel)).findFirst().orElse(null);
    }

    private JsonObject user(String userid) throws Fail {
        JsonObject u = users.get(userid);
        if (u == null) {
            throw fail("用户不存在");
        }
        return u;
    }

    private void checkCode(JsonObject q) throws Fail {
        if (s(q, "auth_code").isEmpty() || !s(q, "auth_code").equals(smsCodes.get(s(q, "tel")))) {
            throw fail("验证码错误");
        }
        smsCodes.remove(s(q, "tel"));
    }

    /** "yyyyMMdd", "yyyyMMddHH" ... "yyyyMMddHHmmss" as epoch ms. */
    private static long time(String s) throws Fail {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse((s + "000000").substring(0, 14)).getTime();
        } catch (ParseException | IndexOutOfBoundsException e) {
            throw fail("时间格式错误");
        }
    }

    private static JsonObject child(JsonObject parent, String array, String idKey, String id, String what) throws Fail {
        for (JsonElement e : parent.getAsJsonArray(array)) {
            if (s(e.getAsJsonObject(), idKey).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw fail(what + "不存在");
    }

    private JsonObject community(String id) throws Fail {
        return child(seed, "communities", "id", id, "小区");
    }

    /** A building (depth 1) or unit (depth 2) of any community. */
    private JsonObject level(int depth, String id) throws Fail {
        List<JsonObject> nodes = new ArrayList<>();
        seed.getAsJsonArray("communities").forEach(c -> nodes.add(c.getAsJsonObject()));
        for (String array : new String[]{"buildings", "units"}) {
            List<JsonObject> next = new ArrayList<>();
            nodes.forEach(n -> n.getAsJsonArray(array).forEach(x -> next.add(x.getAsJsonObject())));
            nodes.clear();
            nodes.addAll(next);
            if (--depth == 0) {
                break;
            }
        }
        for (JsonObject n : nodes) {
            if (s(n, "id").equals(id)) {
                return n;
            }
        }
        throw fail("楼栋或单元不存在");
    }

    private static JsonArray names(JsonArray a) {
        JsonArray out = new JsonArray();
        a.forEach(x -> out.add(pick(x.getAsJsonObject(), "id", "name")));
        return out;
    }

    /** Items of the community's seed list; an unknown community has none. */
    private JsonArray seedList(JsonObject q, String list, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("communities")) {
            if (s(c.getAsJsonObject(), "id").equals(s(q, "communityid"))) {
                c.getAsJsonObject().getAsJsonArray(list).forEach(x -> {
                    if (keep.test(x.getAsJsonObject())) {
                        out.add(x);
                    }
                });
            }
        }
        return out;
    }

    /** Binds the user to a room (one per community) and issues that community's door keys. */
    private void bind(JsonObject u, String cid, String bid, String unitId, String roomId, String uname, String comm) throws Fail {
        JsonObject c = community(cid);
        JsonObject b = child(c, "buildings", "id", bid, "楼栋");
        JsonObject room = child(child(b, "units", "id", unitId, "单元"), "rooms", "roomId", roomId, "房间");
        JsonArray rooms = u.getAsJsonArray("rooms");
        rooms.remove(roomIn(u, cid));
        rooms.add(obj("communityid", cid, "cname", s(c, "name"), "build_id", bid, "build_name", s(b, "name"), "unit_id", unitId,
                "roomId", roomId, "roomNo", s(room, "roomNo"), "uname", uname, "comm", comm));
        List<JsonObject> mine = keysOf(u);
        mine.removeIf(k -> s(k, "communityid").equals(cid));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        for (JsonElement e : c.getAsJsonArray("doors")) {
            JsonObject door = e.getAsJsonObject();
            long deadline = System.currentTimeMillis() + (long) (door.get("days").getAsDouble() * DAY);
            // The key content the door SDK stand-in reads: pid|validity (yyyyMMddHHmmss)|user's tel.
            mine.add(obj("id", id(), "key_content", s(door, "pid") + "|" + f.format(deadline) + "|" + s(u, "tel"),
                    "plat_community", cid, "communityid", cid, "community_name", s(c, "name"), "key_name", s(door, "name"),
                    "deadline", deadline, "sdk_userid", s(u, "tel"), "tel", s(u, "tel"), "pid", s(door, "pid"), "expire", "0", "bak1", ""));
        }
    }

    private static JsonObject roomIn(JsonObject u, String cid) {
        for (JsonElement r : u.getAsJsonArray("rooms")) {
            if (s(r.getAsJsonObject(), "communityid").equals(cid)) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> keysOf(JsonObject u) {
        return keys.computeIfAbsent(s(u, "userid"), k -> new ArrayList<>());
    }

    private JsonObject key(JsonObject me, String id) throws Fail {
        return keysOf(me).stream().filter(k -> s(k, "id").equals(id)).findFirst().orElseThrow(() -> fail("钥匙不存在"));
    }

    private boolean webKeyValid(String webKey) {
        Long until = webKeys.get(webKey.substring(webKey.lastIndexOf('/') + 1));
        return until != null && until > System.currentTimeMillis();
    }

    /** The web pages take a web token (webToken=, from getWebToken) or a login token (token=): whose page it is. */
    private String pageUser(String query) {
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && (kv[0].equals("webToken") || kv[0].equals("token"))) {
                String userid = kv[0].equals("webToken") ? webTokens.get(kv[1]) : null;
                for (JsonObject u : users.values()) {
                    if (kv[0].equals("token") && !kv[1].isEmpty() && s(u, "token").equals(kv[1])) {
                        userid = s(u, "userid");
                    }
                }
                return userid != null ? " " + s(users.get(userid), "nickname") : " 令牌无效";
            }
        }
        return "";
    }

    private static List<Part> parts(Map<String, List<Part>> p, String name) {
        return p.getOrDefault(name, new ArrayList<>());
    }

    private static Part onePart(Map<String, List<Part>> p, String name) throws Fail {
        if (parts(p, name).isEmpty()) {
            throw fail("请选择图片");
        }
        return parts(p, name).get(0);
    }

    /** Stores an uploaded file under a new name, and a smaller copy of a picture as "zip_<name>". */
    private String store(Part f) {
        String ext = f.filename != null && f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.')) : ".jpg";
        String name = id() + ext;
        files.put(name, f.data);
        files.put("zip_" + name, smaller(f.data, ext));
        return name;
    }

    /** The picture scaled to at most 200 px wide, in its own format; the bytes as they are when it is no picture. */
    private static byte[] smaller(byte[] data, String ext) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (image == null || image.getWidth() <= 200) {
                return data;
            }
            int height = Math.max(1, image.getHeight() * 200 / image.getWidth());
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(200, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            small.createGraphics().drawImage(image, 0, 0, 200, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return javax.imageio.ImageIO.write(small, ext.equalsIgnoreCase(".png") ? "png" : "jpg", out) ? out.toByteArray() : data;
        } catch (IOException e) {
            return data;
        }
    }

    /** Items newest first (the lists are kept so), older than the cursor id, one page. */
    private static List<JsonObject> page(List<JsonObject> all, Predicate<JsonObject> keep, String idKey, String next, int size) {
        return all.stream().filter(keep).filter(x -> next.isEmpty() || num(s(x, idKey)) < num(next)).limit(size).collect(Collectors.toList());
    }

    private JsonArray postPage(JsonObject q, Predicate<JsonObject> keep) {
        JsonArray a = new JsonArray();
        page(posts, keep, "album_id", s(q, "next_album_id"), 10).forEach(x -> a.add(postView(x)));
        return a;
    }

    private JsonObject post(String albumId) throws Fail {
        return posts.stream().filter(x -> s(x, "album_id").equals(albumId)).findFirst().orElseThrow(() -> fail("帖子不存在"));
    }

    private JsonObject postView(JsonObject post) {
        JsonObject v = pick(post, "album_id", "content", "userid", "ctime", "version_code", "communityid");
        v.addProperty("user_head", s(users.get(s(post, "userid")), "photo"));
        v.addProperty("user_nickname", s(users.get(s(post, "userid")), "nickname"));
        v.addProperty("like_time", "" + post.getAsJsonArray("likes").size());
        v.add("photo_list", post.get("photo_list"));
        return v;
    }

    /** A comment or like changed the post: new version, and a neighbour message for its author (not for their own). */
    private void changed(JsonObject post, JsonObject actor, String msgType) {
        post.addProperty("version_code", id());
        if (!s(post, "userid").equals(s(actor, "userid"))) {
            neighborMsgs.add(0, obj("msg_id", id(), "owner", s(post, "userid"), "userid", s(actor, "userid"), "msg_type", msgType,
                    "ctime", now(), "album_id", s(post, "album_id"), "status", "1"));
        }
    }

    /** The community's members: pinned ones first, then by score. */
    private List<JsonObject> ranked(String cid) {
        return users.values().stream().filter(u -> roomIn(u, cid) != null)
                .sorted(Comparator.comparing((JsonObject u) -> !"1".equals(s(u, "is_top"))).thenComparing(u -> -num(s(u, "score"))))
                .collect(Collectors.toList());
    }

    private static JsonObject leUser(JsonObject u, List<JsonObject> ranked) {
        return obj("badges", s(u, "badge"), "head", s(u, "photo"), "nickname", s(u, "nickname"), "score", s(u, "score"),
                "is_top", s(u, "is_top"), "userid", s(u, "userid"), "rank", ranked.indexOf(u) + 1);
    }

    private JsonObject enjoy(JsonObject u, String cid) {
        return enjoys.computeIfAbsent(s(u, "userid") + "/" + cid, k -> obj("enjoy_content", null, "enjoy_pic_list", new JsonArray()));
    }

    // ---------------------------------------------------------------- http

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/service/ldo")) {
                send(ex, "application/json;charset=utf-8", GSON.toJson(service(ex.getRequestHeaders().getFirst("Content-Type"), body))
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring(7));
                }
                if (data == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
                }
            } else {
                // Every path other than service/ldo and files/ gets a one-heading placeholder page
                // instead of the server's web pages: a /key/ link only says whether the visitor
                // key is still valid, and any other page shows its path plus the nickname that
                // pageUser finds for the token in the query.
                String text = path;
                if (path.startsWith("/key/")) {
                    synchronized (this) {
                        text = "访客钥匙" + (webKeyValid(path) ? "有效" : "已失效");
                    }
                } else if (ex.getRequestURI().getQuery() != null) {
                    synchronized (this) {
                        text += pageUser(ex.getRequestURI().getQuery());
                    }
                }
                send(ex, "text/html;charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body><h3>" + text
                        + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject service(String contentType, byte[] body) {
        Map<String, List<Part>> parts = contentType != null && contentType.startsWith("multipart/")
                ? multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1"))
                : form(new String(body, StandardCharsets.UTF_8));
        JsonObject q = JsonParser.parseString(new String(parts.get("requestjson").get(0).data, StandardCharsets.UTF_8)).getAsJsonObject();
        Op op = byApiId.get(s(q, "apiId"));
        JsonObject reply = obj("status", obj("err_code", "0", "err_msg", ""));
        try {
            if (op == null) {
                throw fail("未知的接口: " + s(q, "apiId"));
            }
            JsonObject me = open.contains(op) ? null : users.get(s(q, "userid"));
            if (!open.contains(op) && (me == null || s(me, "token").isEmpty() || !s(me, "token").equals(s(q, "token")))) {
                throw new Fail("9999999", "登录已过期，请重新登录");
            }
            JsonElement biz = op.run(q, me, parts);
            if (biz != null) {
                reply.add("bizobj", biz);
            }
        } catch (Fail f) {
            reply.add("status", obj("err_code", f.code, "err_msg", f.getMessage()));
            if (op == byName.get("url_user_login")) {
                reply.add("bizobj", new JsonObject());   // a rejected login still carries a bizobj
            }
        }
        return reply;
    }

    private static Map<String, List<Part>> form(String body) {
        Map<String, List<Part>> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                Part p = new Part();
                try {
                    p.name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                    p.data = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                out.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
            }
        }
        return out;
    }

    /** multipart/form-data: parts by name, in order (several files may share a name). */
    private static Map<String, List<Part>> multipart(byte[] body, String boundary) {
        Map<String, List<Part>> out = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte
        String delimiter = "--" + boundary;
        int at = all.indexOf(delimiter);
        while (at >= 0 && !all.startsWith("--", at + delimiter.length())) {
            int headStart = all.indexOf("\r\n", at) + 2;
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            int next = all.indexOf("\r\n" + delimiter, headEnd);
            String head = all.substring(headStart, headEnd);
            Part p = new Part();
            p.name = attribute(head, "name");
            p.filename = attribute(head, "filename");
            p.data = all.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            out.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
            at = next + 2;
        }
        return out;
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
