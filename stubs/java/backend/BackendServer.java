// Stand-in for the app's back end ("HuaZai": users, logins, learn records, tasks, levels, honours,
// clock-ins, rewards, homework, the update check) and its content server ("Dl": books and lessons),
// whose servers can't be had. It answers the calls of network/NetService.kt (paths huazai/... and
// dl/...), keeps everything in memory, reads the books and lessons from content.json (classpath
// backend/content.json, else the file named by -Dbackend.content, default
// stubs/java/backend/content.json) and serves generated media under /media/: a short WAV tone for
// voices, a small GIF (stroke order: two strokes drawn in turn, 2 s each) or PNG (pictures), a
// short WAV standing in for videos, and a small zip for the update apk. Media URLs point back at the
// host the request came to.
// The update check offers -Dbackend.latestVersion (default 1.0.0) when it is newer than the app's.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern COURSES = Pattern.compile("/dl/books/([^/]+)/courses");
    private static final Pattern INITIAL = Pattern.compile("^(zh|ch|sh|[bpmfdtnlgkhjqxrzcsyw])?(.*)$");
    /** Credit needed for one level. */
    private static final int LEVEL_CREDIT = 100;
    private static final Map<String, User> USERS = new HashMap<>();
    private static HttpServer server;
    private static JsonObject content;

    /** Per-user state. */
    private static final class User {
        String nickName = "";
        final TreeSet<LocalDate> days = new TreeSet<>();
        final List<Object[]> rewards = new ArrayList<>();          // {LocalDate, value, appFrom, action}
        final List<JsonObject> homework = new ArrayList<>();
        final Map<String, Lesson> lessons = new HashMap<>();       // "book/order"
        final List<Object[]> events = new ArrayList<>();           // {LocalDate, module, key}
        final Map<LocalDate, Integer> expandMinutes = new HashMap<>();
    }

    /** Learn record of one lesson. */
    private static final class Lesson {
        // word counts: total, 笔顺, 组词, 说, 听, 写; phrase counts: total, 释义, 例句, 图片, 说, 听
        final Map<String, int[]> words = new LinkedHashMap<>(), phrases = new LinkedHashMap<>();
        // per item: total, speech
        final Map<Integer, int[]> sentences = new TreeMap<>(), sections = new TreeMap<>(), qas = new TreeMap<>();
        final int[] mainText = new int[2];
        int expand;
    }

    /** Usage: BackendServer [port] (default 8086); serves on 127.0.0.1 until killed. */
    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("BackendServer listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts afresh (no users) on 127.0.0.1 (port 0 = any free port) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        System.setProperty("java.awt.headless", "true");
        content = loadContent();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (USERS) {
            USERS.clear();
        }
    }

    private static JsonObject loadContent() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/content.json");
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("backend.content", "stubs/java/backend/content.json")));
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, JsonObject.class);
        }
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        try {
            if (path.startsWith("/media/")) {
                media(ex, path);
                return;
            }
            Object reply;
            Matcher m = COURSES.matcher(path);
            synchronized (USERS) {
                if (!post && path.equals("/dl/books")) reply = books();
                else if (!post && m.matches()) reply = courses(ex, m.group(1));
                else if (!post && path.equals("/huazai/app/update")) reply = update(ex);
                else if (post && path.startsWith("/huazai/")) reply = huazai(path.substring(8), body(ex));
                else reply = null;
            }
            if (reply == null) send(ex, 404, "text/plain", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Any call with a non-empty openId makes the user known; login also clocks in for today. */
    private static Object huazai(String call, JsonObject b) {
        if (!call.matches("user/login|user/info|task|clockin|record/get|record/update|honor|homework/commit|reward/upload")) return null;
        String openId = str(b, call.equals("homework/commit") ? "openId" : call.equals("reward/upload") ? "openid" : "OpenId");
        if (openId.isEmpty()) return result(1, "openId为空");
        User u = USERS.get(openId);
        if (u == null) USERS.put(openId, u = new User());
        switch (call) {
            case "user/login":
                if (!str(b, "NickName").isEmpty()) u.nickName = str(b, "NickName");
                u.days.add(LocalDate.now());
                return with(result(0, ""), "OpenId", openId);
            case "user/info": return userInfo(openId, u);
            case "task": return task(openId, u, str(b, "SuperOrder"), str(b, "Order"));
            case "clockin": return clockIn(openId, u, str(b, "Time"));
            case "record/get": return record(u, str(b, "SuperOrder"), str(b, "Order"));
            case "record/update": return updateRecord(u, b);
            case "honor": return honor(openId, u, num(b, "ExpandTime"));
            case "homework/commit":
                u.homework.add(b);
                return result(0, "提交成功");
            default: return reward(u, num(b, "Rewardvalue"), str(b, "AppFrom"), str(b, "Action"));
        }
    }

    // ---- HuaZai calls ----

    private static Map<String, Object> userInfo(String openId, User u) {
        int credit = 0;
        for (Object[] r : u.rewards) credit += (Integer) r[1];
        Map<String, Object> m = result(0, "");
        m.put("CurReward", String.valueOf(credit % LEVEL_CREDIT));
        m.put("CurLevel", String.valueOf(credit / LEVEL_CREDIT + 1));
        m.put("CurNeedReward", String.valueOf(LEVEL_CREDIT));
        m.put("Account", openId);
        m.put("NickName", u.nickName);
        return m;
    }

    private static Map<String, Object> reward(User u, int value, String appFrom, String action) {
        if (value <= 0) return result(1, "奖励值无效");
        u.rewards.add(new Object[]{LocalDate.now(), value, appFrom, action});
        return result(0, "");
    }

    /** The three tasks 字词, 听读, 对话: progress in percent against the targets of content.json. */
    private static Map<String, Object> task(String openId, User u, String book, String order) {
        JsonObject lesson = lesson(book, order);
        if (lesson == null) return result(1, "没有这一课");
        Lesson r = u.lessons.get(book + "/" + order);
        JsonArray defs = content.getAsJsonArray("tasks");
        List<Object> tasks = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            JsonObject d = defs.get(t).getAsJsonObject();
            int target = Math.max(1, num(d, "Target")), percent;
            if (t == 0) { // every character and word heard `target` times
                int done = 0, items = 0;
                for (String kind : new String[]{"words", "phrases"}) {
                    boolean word = kind.equals("words");
                    for (JsonElement e : arr(lesson, kind)) {
                        items++;
                        int[] c = r == null ? null : (word ? r.words : r.phrases).get(text(str(e.getAsJsonObject(), word ? "w" : "p")));
                        if (c != null) done += Math.min(c[word ? 4 : 5], target);
                    }
                }
                percent = items == 0 ? 100 : done * 100 / (items * target);
            } else { // the lesson text read aloud / the dialogue done `target` times
                int count = 0;
                if (r != null && t == 1) count = r.mainText[1];
                if (r != null && t == 2) for (int[] c : r.qas.values()) count += c[1];
                percent = Math.min(count, target) * 100 / target;
            }
            tasks.add(map("Type", t + 1, "Title", str(d, "Title"), "Content", str(d, "Content"),
                    "IsFinished", percent >= 100, "NowCount", percent, "Index", target, "Reward", num(d, "Reward")));
        }
        String id = courseId(book, order);
        return with(result(0, ""), "Data", map("ID", Integer.parseInt(id), "SearchId", openId + "-" + id, "Tasks", tasks));
    }

    /** Month "yyyy/M": one Boolean per day, the blank cells before the 1st (Sunday first), totals. */
    private static Map<String, Object> clockIn(String openId, User u, String time) {
        String[] ym = time.split("/");
        if (ym.length != 2) return result(1, "时间格式应为yyyy/M");
        YearMonth month = YearMonth.of(Integer.parseInt(ym[0].trim()), Integer.parseInt(ym[1].trim()));
        List<Boolean> days = new ArrayList<>();
        int total = 0;
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            boolean in = u.days.contains(month.atDay(d));
            days.add(in);
            if (in) total++;
        }
        LocalDate today = LocalDate.now();
        LocalDate day = month.equals(YearMonth.from(today)) ? today : month.atEndOfMonth();
        int streak = 0;
        for (; !day.isAfter(today) && YearMonth.from(day).equals(month) && u.days.contains(day); day = day.minusDays(1)) streak++;
        return with(result(0, ""), "Data", map("ID", 1, "OpenID", openId, "SearchId", openId + "-" + time, "Time", time,
                "FirstDay", month.atDay(1).getDayOfWeek().getValue() % 7, "MonthData", days,
                "ClockInDays", total, "ClockInContinueDays", streak));
    }

    private static Map<String, Object> record(User u, String book, String order) {
        JsonObject lesson = lesson(book, order);
        if (lesson == null) return result(1, "没有这一课");
        Lesson r = u.lessons.get(book + "/" + order);
        if (r == null) return with(result(0, ""), "Data", null);
        List<Object> words = new ArrayList<>(), phrases = new ArrayList<>();
        for (Map.Entry<String, int[]> e : r.words.entrySet()) {
            int[] c = e.getValue();
            words.add(map("ID", words.size() + 1, "Word", e.getKey(), "TotalCount", c[0], "BiShunCount", c[1],
                    "ZuCiCount", c[2], "TalkCount", c[3], "HearCount", c[4], "WriteCount", c[5]));
        }
        for (Map.Entry<String, int[]> e : r.phrases.entrySet()) {
            int[] c = e.getValue();
            phrases.add(map("ID", phrases.size() + 1, "Phrase", e.getKey(), "TotalCount", c[0], "ShiYiCount", c[1],
                    "LiJuCount", c[2], "ImgCount", c[3], "TalkCount", c[4], "HearCount", c[5]));
        }
        List<Object> sentences = items(r.sentences, "SentenceID"), sections = items(r.sections, "SectionID"), qas = items(r.qas, null);
        String id = courseId(book, order);
        return with(result(0, ""), "Data", map("ID", Integer.parseInt(id), "CourseID", Integer.parseInt(id),
                "TeachingMaterialID", Integer.parseInt(book), "SuperOrder", Integer.parseInt(book), "Order", Integer.parseInt(order),
                "Words", words, "WordCount", words.size(), "Phrases", phrases, "PhraseCount", phrases.size(),
                "Sentences", sentences, "SentenceCount", sentences.size(), "Sections", sections, "SectionCount", sections.size(),
                "MainText", map("ID", 1, "TotalCount", r.mainText[0], "SpeechCount", r.mainText[1]),
                "QAs", qas, "QACount", qas.size(), "ExpandRecord", map("ID", 1, "TotalCount", r.expand)));
    }

    private static List<Object> items(Map<Integer, int[]> counts, String idKey) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : counts.entrySet()) {
            Map<String, Object> m = map("ID", list.size() + 1, "TotalCount", e.getValue()[0], "SpeechCount", e.getValue()[1]);
            if (idKey != null) m.put(idKey, e.getKey());
            list.add(m);
        }
        return list;
    }

    /** Modules 字/词 (Content, LearnType), 句子/段落/问答 (ItemId), 课文, 拓展. */
    private static Map<String, Object> updateRecord(User u, JsonObject b) {
        String book = str(b, "SuperOrder"), order = str(b, "Order"), module = str(b, "Module");
        String item = str(b, "Content"), type = str(b, "LearnType");
        int id = num(b, "ItemId");
        JsonObject lesson = lesson(book, order);
        if (lesson == null) return result(1, "没有这一课");
        Lesson r = u.lessons.get(book + "/" + order);
        if (r == null) u.lessons.put(book + "/" + order, r = new Lesson());
        String key = book + "/" + order + "/" + module + "/";
        switch (module) {
            case "字":
            case "词": {
                if (item.isEmpty()) return result(1, "缺少学习内容");
                boolean word = module.equals("字");
                Map<String, int[]> counts = word ? r.words : r.phrases;
                int[] c = counts.get(item);
                if (c == null) counts.put(item, c = new int[6]);
                c[0]++;
                int k = (word ? Arrays.asList("", "笔顺", "组词", "说", "听", "写") : Arrays.asList("", "释义", "例句", "图片", "说", "听")).indexOf(type);
                if (k > 0) c[k]++;
                key += item;
                break;
            }
            case "句子": count(r.sentences, id); key += id; break;
            case "段落": count(r.sections, id); key += id; break;
            case "问答":
                count(r.qas, id);
                key += id;
                for (int q = 0; q < arr(lesson, "dialogue").size(); q++) u.events.add(new Object[]{LocalDate.now(), "问题", key + "/" + q});
                break;
            case "课文": r.mainText[0]++; r.mainText[1]++; break;
            case "拓展": r.expand++; break;
            default: return result(1, "未知模块:" + module);
        }
        u.events.add(new Object[]{LocalDate.now(), module, key});
        return result(0, "");
    }

    private static void count(Map<Integer, int[]> counts, int id) {
        int[] c = counts.get(id);
        if (c == null) counts.put(id, c = new int[2]);
        c[0]++;
        c[1]++;
    }

    /** Today's and total distinct items learned per module; 拓展 counts the minutes sent as ExpandTime. */
    private static Map<String, Object> honor(String openId, User u, int expandTime) {
        LocalDate today = LocalDate.now();
        if (expandTime > 0) u.expandMinutes.merge(today, expandTime, Integer::sum);
        Map<String, Object> h = map("ID", 1, "OpenID", openId, "SearchId", openId + "-" + today,
                "Time", today.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        String[][] modules = {{"Word", "字"}, {"Phrase", "词"}, {"Sentence", "句子"}, {"Section", "段落"},
                {"Text", "课文"}, {"Qa", "问答"}, {"Question", "问题"}};
        for (String[] m : modules) {
            Set<Object> todaySet = new HashSet<>(), all = new HashSet<>();
            for (Object[] e : u.events) {
                if (!e[1].equals(m[1])) continue;
                all.add(e[2]);
                if (e[0].equals(today)) todaySet.add(e[2]);
            }
            h.put("Today" + m[0], todaySet.size());
            h.put("Total" + m[0], all.size());
        }
        int total = 0;
        for (int v : u.expandMinutes.values()) total += v;
        h.put("TodayExpand", u.expandMinutes.getOrDefault(today, 0));
        h.put("TotalExpand", total);
        return with(result(0, ""), "Data", h);
    }

    private static Object update(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery(), current = "";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("versionName=")) current = decode(kv.substring(12));
        }
        String latest = System.getProperty("backend.latestVersion", "1.0.0");
        String apk = base(ex) + "media/app/learnchinese-" + latest + ".apk";
        return map("response", map("versions", latest, "update", compareVersions(latest, current) > 0,
                "wgtUrl", apk, "pkgUrl", apk));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- Dl calls: books and courses built from content.json ----

    private static Object books() {
        List<Object> records = new ArrayList<>();
        for (JsonElement be : content.getAsJsonArray("books")) {
            JsonObject book = be.getAsJsonObject();
            String id = str(book, "id");
            List<Object> list = new ArrayList<>();
            JsonArray lessons = book.getAsJsonArray("lessons");
            for (int n = 1; n <= lessons.size(); n++) {
                JsonObject l = lessons.get(n - 1).getAsJsonObject();
                list.add(map("Count", arr(l, "words").size(), "Title", "第" + n + "课", "Name", str(l, "title"),
                        "EnglishTitle", str(l, "english"), "CourseID", Integer.parseInt(courseId(id, "" + n))));
            }
            records.add(map("id", id, "name", str(book, "name"), "english_name", str(book, "english_name"), "list", list,
                    "isb_n10_id", "", "isb_n13_id", "", "mfid", Integer.parseInt(id)));
        }
        return map("RECORDS", records);
    }

    private static Object courses(HttpExchange ex, String bookId) {
        JsonObject book = book(bookId);
        if (book == null) return null;
        List<Object> list = new ArrayList<>();
        JsonArray lessons = book.getAsJsonArray("lessons");
        for (int n = 1; n <= lessons.size(); n++) {
            list.add(course(base(ex), book, lessons.get(n - 1).getAsJsonObject(), n));
        }
        return list;
    }

    private static Object course(String base, JsonObject book, JsonObject l, int n) {
        String bookId = str(book, "id"), id = courseId(bookId, "" + n), media = base + "media/" + id + "/";
        List<Object> words = new ArrayList<>(), phrases = new ArrayList<>(), sentences = new ArrayList<>(),
                sections = new ArrayList<>(), dialogue = new ArrayList<>();
        for (JsonElement e : arr(l, "words")) {
            JsonObject w = e.getAsJsonObject();
            List<Object> wp = new ArrayList<>();
            for (JsonElement p : arr(w, "phrases")) wp.add(phrase(p.getAsString()));
            String[] parts = w.get("w").getAsString().split("\\|");
            Matcher spell = INITIAL.matcher(parts[1].trim());
            spell.matches();
            List<String> spells = new ArrayList<>();
            for (int g = 1; g <= 2; g++) if (spell.group(g) != null && !spell.group(g).isEmpty()) spells.add(spell.group(g));
            int i = words.size();
            words.add(map("base", map("Name", parts[0].trim(), "Phonetic", parts[1].trim()), "Phrases", wp,
                    "VoiceUrl", media + "w" + i + ".wav", "GifUrl", media + "w" + i + ".gif", "Spells", spells));
        }
        for (JsonElement e : arr(l, "phrases")) {
            JsonObject p = e.getAsJsonObject();
            int i = phrases.size();
            phrases.add(map("base", phrase(str(p, "p")), "Sentences", phrase(str(p, "s")),
                    "PicUrl", media + "p" + i + ".png", "VoiceUrl", media + "p" + i + ".wav"));
        }
        for (JsonElement e : arr(l, "sentences")) sentences.add(map("ID", sentences.size(), "base", phrase(e.getAsString())));
        for (JsonElement e : arr(l, "sections")) {
            int i = sections.size();
            sections.add(map("ID", i, "VoiceUrl", media + "s" + i + ".wav", "Sentences", phrase(e.getAsString())));
        }
        for (JsonElement e : arr(l, "dialogue")) {
            JsonObject q = e.getAsJsonObject();
            Map<String, Object> m = map("ID", dialogue.size() + 1, "CourseID", Integer.parseInt(id), "UserAnswer", new ArrayList<>());
            for (String k : new String[]{"Question", "Key", "UserRightAnswer", "UserWrongAnswer", "RightKey", "WrongKey",
                    "RightAnswer", "WrongAnswer", "StandardAnswer"}) m.put(k, str(q, k));
            if (str(q, "RightKey").isEmpty()) m.put("RightKey", str(q, "Key"));
            dialogue.add(m);
        }
        String time = "2024-01-01 00:00:00";
        return map("ID", id, "Creator", "backend", "SearchId", id, "LocaleTitle", str(l, "title"),
                "LocaleTitleEnglish", str(l, "english"), "TitleVoiceUrl", media + "title.wav", "Press", "", "ISBN10ID", "",
                "ISBN13ID", "", "CourseID", id, "TeachingTask", "", "CourseAnalysis", "", "Description", new ArrayList<>(),
                "VideoUrl", media + "lesson.mp4", "Words", words, "Phrases", phrases, "Sentences", sentences,
                "Sections", sections, "DiffuseQAID", dialogue, "Expand", map("VideoUrl", media + "expand.mp4"),
                "OrderName", new ArrayList<>(), "Order", "" + n, "SuperOrder", bookId, "SuperOrderName", str(book, "name"),
                "TeachingMaterialOrder", bookId, "TeachingMaterialName", str(book, "name"), "Template", "",
                "base", map("CreateTime", time, "UpdateTime", time, "DeleteTime", ""));
    }

    /**
     * "你好|nǐ hǎo|hello" → {Words: [{Name: 你, Phonetic: nǐ}, {Name: 好, Phonetic: hǎo}], English: hello}.
     * Each character is a word; characters that are not ideographs take no pinyin.
     */
    private static Map<String, Object> phrase(String notation) {
        String[] parts = notation.split("\\|");
        String[] pinyin = parts.length > 1 ? parts[1].trim().split("\\s+") : new String[0];
        List<Object> words = new ArrayList<>();
        int k = 0;
        for (int cp : text(notation).codePoints().toArray()) {
            boolean ideo = Character.isIdeographic(cp);
            words.add(map("Name", new String(Character.toChars(cp)), "Phonetic", ideo && k < pinyin.length ? pinyin[k++] : ""));
        }
        return map("Words", words, "English", parts.length > 2 ? parts[2].trim() : "");
    }

    /** The Chinese text of a notation, without spaces. */
    private static String text(String notation) {
        return notation.split("\\|")[0].replaceAll("\\s", "");
    }

    private static JsonObject book(String id) {
        for (JsonElement b : content.getAsJsonArray("books")) {
            if (str(b.getAsJsonObject(), "id").equals(id)) return b.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject lesson(String bookId, String order) {
        JsonObject book = book(bookId);
        if (book == null || !order.matches("\\d+")) return null;
        JsonArray lessons = book.getAsJsonArray("lessons");
        int n = Integer.parseInt(order);
        return n >= 1 && n <= lessons.size() ? lessons.get(n - 1).getAsJsonObject() : null;
    }

    /** Book b, lesson n → "b00n" (unique; Order stays 1..n within the book). */
    private static String courseId(String book, String order) {
        return String.valueOf(Integer.parseInt(book) * 1000 + Integer.parseInt(order));
    }

    // ---- generated media ----

    private static void media(HttpExchange ex, String path) throws IOException {
        int seed = path.hashCode() & 0x7fffffff;
        if (path.endsWith(".wav")) send(ex, 200, "audio/wav", wav(0.3, 300 + seed % 600));
        else if (path.endsWith(".mp4")) send(ex, 200, "audio/wav", wav(1.0, 440));
        else if (path.endsWith(".gif")) send(ex, 200, "image/gif", strokeOrder(seed));
        else if (path.endsWith(".png")) send(ex, 200, "image/png", image("png", seed));
        else if (path.endsWith("learnchinese-" + System.getProperty("backend.latestVersion", "1.0.0") + ".apk")) send(ex, 200, "application/vnd.android.package-archive", apk(path));
        else send(ex, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
    }

    /** 16 kHz, 16-bit mono sine tone. */
    static byte[] wav(double seconds, int hz) {
        int samples = (int) (16000 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000.0)));
        return b.array();
    }

    /** A 48x48 picture: the first [strokes] of the two diagonal strokes, white on a colour from the seed. */
    private static BufferedImage picture(int seed, int strokes) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) img.setRGB(x, y, Math.abs(x - y) < 4 || strokes > 1 && Math.abs(x + y - 47) < 4 ? 0xffffff : seed & 0xffffff);
        }
        return img;
    }

    private static byte[] image(String format, int seed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture(seed, 2), format, out);
        return out.toByteArray();
    }

    /** Stroke-order animation: frame k shows the first k strokes, each held 2 s. */
    private static byte[] strokeOrder(int seed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.prepareWriteSequence(null);
            for (int k = 1; k <= 2; k++) {
                BufferedImage img = picture(seed, k);
                IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("delayTime", "200");
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                w.writeToSequence(new IIOImage(img, null, meta), null);
            }
            w.endWriteSequence();
        }
        return out.toByteArray();
    }

    private static byte[] apk(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(path.substring(path.lastIndexOf('/') + 1).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- helpers ----

    private static Map<String, Object> result(int code, String msg) {
        return map("ErrCode", code, "ErrMsg", msg);
    }

    private static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static int num(JsonObject o, String key) {
        String s = str(o, key);
        return s.matches("-?\\d+") ? Integer.parseInt(s) : 0;
    }

    /** The URL prefix clients used to reach this server. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/";
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        JsonObject o = GSON.fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8), JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
