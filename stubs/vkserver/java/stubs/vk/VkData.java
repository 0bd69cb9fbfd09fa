/*
 * Part of the stand-in for VK's API server (which can't be had here), used by the start command and
 * the tests: the state it keeps in memory (users, friendships, friend lists, documents and their
 * bytes, uploads, sent messages, issued tokens), loaded from a seed JSON file, and the API methods
 * the app and the VK SDK call. VkServer carries the HTTPS side.
 */
package stubs.vk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Answers VK API calls from in-memory state built once from the seed: call accepts only tokens
 * that issueToken handed out, invoke dispatches on the method name, and any ApiError becomes VK's
 * error object that echoes every parameter except the token. Documents are keyed by owner id and
 * doc id joined with an underscore; docs.getById, attachments and file URLs all parse that key
 * back. An upload goes in order: docs.getUploadServer records a hash, upload keeps the bytes under
 * a returned file string, and docs.save removes that entry on its first use. The public methods
 * that read or change this state are synchronized.
 */
public class VkData {
    /** A document as the server keeps it. */
    public static class Doc {
        public int id, ownerId, type;
        public String title, ext, accessKey, tags;
        public long date;
        public byte[] bytes;
    }

    /** One sent message (one per recipient). */
    public static class Message {
        public final int id, fromId, peerId;
        public final String text, attachment;
        public final long timeMillis;

        Message(int id, int fromId, int peerId, String text, String attachment, long timeMillis) {
            this.id = id;
            this.fromId = fromId;
            this.peerId = peerId;
            this.text = text;
            this.attachment = attachment;
            this.timeMillis = timeMillis;
        }
    }

    /** An API error: the SDK reads error_code, error_msg and request_params. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final List<String> TEXT = Arrays.asList("txt", "doc", "docx", "pdf", "rtf", "odt", "xls", "xlsx", "ppt", "pptx", "csv");
    private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "tar", "gz", "bz2");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "ogg", "wav", "flac", "m4a", "aac");
    private static final List<String> VIDEO = Arrays.asList("mp4", "avi", "mkv", "mov", "3gp", "webm");
    private static final List<String> BOOKS = Arrays.asList("epub", "fb2", "djvu", "mobi");
    private static final List<List<String>> KINDS = Arrays.asList(TEXT, ARCHIVES, Arrays.asList("gif"), IMAGES, AUDIO, VIDEO, BOOKS);

    /** Same message with the same attachments to the same user within this window: error 9. */
    public volatile long floodWindowMillis = 10000;

    private final int _me;
    private final Map<Integer, JSONObject> _users = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> _friends = new HashMap<>();
    private final List<JSONObject> _lists = new ArrayList<>();
    private final Map<String, Doc> _docs = new LinkedHashMap<>();
    private final Map<String, Integer> _tokens = new HashMap<>();
    private final Map<String, Integer> _uploadHashes = new HashMap<>();
    private final Map<String, Object[]> _uploads = new HashMap<>();
    private final List<Message> _messages = new ArrayList<>();
    private final SecureRandom _random = new SecureRandom();
    private int _nextDocId = 1, _nextMessageId = 1, _nextUpload = 1;

    public VkData(JSONObject seed) throws Exception {
        _me = seed.getInt("me");
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            for (int size : new int[]{50, 100, 200})
                if (!u.has("photo_" + size))
                    u.put("photo_" + size, "https://pu.vk.com/u" + u.getInt("id") + "_" + size + ".png");
            _users.put(u.getInt("id"), u);
        }
        JSONArray pairs = seed.optJSONArray("friendships");
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            int a = pairs.getJSONArray(i).getInt(0), b = pairs.getJSONArray(i).getInt(1);
            friendsOf(a).add(b);
            friendsOf(b).add(a);
        }
        JSONArray lists = seed.optJSONArray("friend_lists");
        for (int i = 0; lists != null && i < lists.length(); i++)
            _lists.add(lists.getJSONObject(i));
        JSONArray docs = seed.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            String ext = d.optString("ext", extOf(d.getString("title")));
            Doc doc = addDoc(d.getInt("id"), d.optInt("owner_id", _me), d.getString("title"), ext,
                    content(d.getInt("id"), ext, d.optString("text", null), d.optInt("size", 2048),
                            d.optInt("width", 320), d.optInt("height", 240)));
            doc.date = d.optLong("date", doc.date);
            doc.tags = d.optString("tags", "");
            if (d.has("access_key"))
                doc.accessKey = d.getString("access_key");
        }
    }

    public int userId() {
        return _me;
    }

    /** Issues a new token for the seed's signed-in user. */
    public synchronized String issueToken() {
        // Tokens issued here stay valid for as long as this object lives, because nothing ever
        // removes them from the map. VK's own tokens can come with an expiry.
        String token = hex(32);
        _tokens.put(token, _me);
        return token;
    }

    public synchronized List<Message> sentMessages() {
        return new ArrayList<>(_messages);
    }

    /** The documents a user owns, newest first. */
    public synchronized List<Doc> documentsOf(int ownerId) {
        List<Doc> list = new ArrayList<>();
        for (Doc d : _docs.values())
            if (d.ownerId == ownerId)
                list.add(d);
        return newestFirst(list);
    }

    // ---- API ----

    /** Answers POST https://api.vk.com/method/&lt;method&gt; with form parameters p. */
    public synchronized JSONObject call(String method, Map<String, String> p) {
        try {
            try {
                Integer uid = _tokens.get(p.get("access_token"));
                if (uid == null)
                    throw new ApiError(5, "User authorization failed: invalid access_token.");
                return new JSONObject().put("response", invoke(method, uid, p));
            } catch (ApiError e) {
                JSONArray params = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
                for (Map.Entry<String, String> e2 : p.entrySet())
                    if (!e2.getKey().equals("access_token"))
                        params.put(new JSONObject().put("key", e2.getKey()).put("value", e2.getValue()));
                return new JSONObject().put("error", new JSONObject().put("error_code", e.code)
                        .put("error_msg", e.getMessage()).put("request_params", params));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Object invoke(String method, int uid, Map<String, String> p) throws Exception {
        switch (method) {
            case "users.get": {
                JSONArray out = new JSONArray();
                String ids = p.get("user_ids");
                for (String s : ids == null ? new String[]{String.valueOf(uid)} : ids.split(",")) {
                    Integer id = findUser(s.trim());
                    if (id != null)
                        out.put(user(id, p.get("fields")));
                }
                if (out.length() == 0)
                    throw new ApiError(113, "Invalid user id");
                return out;
            }
            case "friends.get": {
                int owner = num(p, "user_id", uid);
                List<Integer> ids = new ArrayList<>(friendsOf(owner));
                if (p.containsKey("list_id"))
                    ids.retainAll(list(owner, num(p, "list_id", 0)));
                if ("name".equals(p.get("order")))
                    Collections.sort(ids, new Comparator<Integer>() {
                        public int compare(Integer a, Integer b) {
                            return fullName(a).compareToIgnoreCase(fullName(b));
                        }
                    });
                JSONArray items = new JSONArray();
                for (int id : page(ids, p, ids.size()))
                    items.put(p.get("fields") == null ? (Object) id : user(id, p.get("fields")));
                return new JSONObject().put("count", ids.size()).put("items", items);
            }
            case "friends.search": {
                String q = p.get("q") == null ? "" : p.get("q").toLowerCase(Locale.ROOT);
                List<Integer> ids = new ArrayList<>();
                for (int id : friendsOf(num(p, "user_id", uid)))
                    if ((fullName(id) + " " + _users.get(id).optString("domain")).toLowerCase(Locale.ROOT).contains(q))
                        ids.add(id);
                JSONArray items = new JSONArray();
                for (int id : page(ids, p, 20))
                    items.put(user(id, p.get("fields")));
                return new JSONObject().put("count", ids.size()).put("items", items);
            }
            case "friends.getLists": {
                JSONArray items = new JSONArray();
                for (JSONObject l : _lists)
                    if (l.optInt("owner_id", _me) == num(p, "user_id", uid)
                            && (!l.optBoolean("system") || "1".equals(p.get("return_system"))))
                        items.put(new JSONObject().put("id", l.getInt("id")).put("name", l.getString("name")));
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "docs.get": {
                int owner = num(p, "owner_id", uid), type = num(p, "type", 0);
                if (owner != uid)
                    throw new ApiError(15, "Access denied");
                List<Doc> docs = new ArrayList<>();
                for (Doc d : documentsOf(owner))
                    if (type == 0 || d.type == type)
                        docs.add(d);
                return docList(docs, p, docs.size());
            }
            case "docs.search": {
                String q = required(p, "q").toLowerCase(Locale.ROOT);
                List<Doc> docs = new ArrayList<>();
                for (Doc d : _docs.values())
                    if (d.title.toLowerCase(Locale.ROOT).contains(q))
                        docs.add(d);
                return docList(newestFirst(docs), p, 20);
            }
            case "docs.getById": {
                JSONArray out = new JSONArray();
                for (String s : required(p, "docs").split(",")) {
                    String[] parts = s.trim().split("_");
                    Doc d = parts.length < 2 ? null : _docs.get(parts[0] + "_" + parts[1]);
                    if (d != null)
                        out.put(json(d));
                }
                return out;
            }
            case "docs.edit": {
                Doc d = ownDoc(uid, p);
                if (p.containsKey("title") && p.get("title").trim().isEmpty())
                    throw new ApiError(1152, "Invalid document title");
                if (p.containsKey("title"))
                    d.title = p.get("title");
                if (p.containsKey("tags"))
                    d.tags = p.get("tags");
                return 1;
            }
            case "docs.delete":
                _docs.remove(key(ownDoc(uid, p)));
                return 1;
            case "docs.add": {
                Doc d = doc(num(p, "owner_id", uid), num(p, "doc_id", 0));
                if (d.ownerId != uid && !d.accessKey.equals(p.get("access_key")))
                    throw new ApiError(15, "Access denied");
                Doc copy = addDoc(_nextDocId, uid, d.title, d.ext, d.bytes);
                copy.tags = d.tags;
                return copy.id;
            }
            case "docs.getUploadServer": {
                String hash = hex(16);
                _uploadHashes.put(hash, uid);
                return new JSONObject().put("upload_url", "https://pu.vk.com/upload.php?act=add_doc&mid=" + uid + "&hash=" + hash);
            }
            case "docs.save": {
                Object[] upload = _uploads.remove(required(p, "file"));
                if (upload == null || (Integer) upload[0] != uid)
                    throw new ApiError(105, "Couldn't save file");
                String name = (String) upload[1];
                Doc d = addDoc(_nextDocId, uid, p.containsKey("title") ? p.get("title") : name, extOf(name), (byte[]) upload[2]);
                d.tags = p.containsKey("tags") ? p.get("tags") : "";
                return new JSONArray().put(json(d));
            }
            case "messages.send":
                return send(uid, p);
            case "stats.trackVisitor":
                return 1;
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private Object send(int uid, Map<String, String> p) throws Exception {
        List<Integer> to = new ArrayList<>();
        for (String s : required(p, p.containsKey("user_id") ? "user_id" : "user_ids").split(",")) {
            Integer id = findUser(s.trim());
            if (id == null)
                throw new ApiError(100, "One of the parameters specified was missing or invalid: user_id");
            to.add(id);
        }
        String text = p.containsKey("message") ? p.get("message") : "";
        String attachment = p.containsKey("attachment") ? p.get("attachment") : "";
        if (text.isEmpty() && attachment.isEmpty())
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        Pattern docRef = Pattern.compile("doc(-?\\d+)_(\\d+)(?:_(\\w*))?");
        for (String a : attachment.split(",")) {
            if (a.trim().isEmpty())
                continue;
            Matcher m = docRef.matcher(a.trim());
            Doc d = m.matches() ? _docs.get(m.group(1) + "_" + m.group(2)) : null;
            if (d == null || (d.ownerId != uid && !d.accessKey.equals(m.group(3))))
                throw new ApiError(100, "One of the parameters specified was missing or invalid: attachment " + a.trim());
        }
        long now = System.currentTimeMillis();
        for (Message m : _messages)
            if (m.fromId == uid && to.contains(m.peerId) && m.text.equals(text) && m.attachment.equals(attachment)
                    && now - m.timeMillis < floodWindowMillis)
                throw new ApiError(9, "Flood control");
        JSONArray out = new JSONArray();
        for (int peer : to) {
            Message m = new Message(_nextMessageId++, uid, peer, text, attachment, now);
            _messages.add(m);
            out.put(new JSONObject().put("peer_id", peer).put("message_id", m.id));
        }
        return p.containsKey("user_id") ? (Object) _messages.get(_messages.size() - 1).id : out;
    }

    // ---- uploads and files ----

    /** The upload URL's answer: keeps the bytes until docs.save names the returned file string. */
    public synchronized JSONObject upload(String hash, String fileName, byte[] bytes) throws Exception {
        Integer uid = _uploadHashes.get(hash);
        if (uid == null || bytes == null)
            return new JSONObject().put("error", uid == null ? "invalid hash" : "no file");
        String file = uid + "|" + (_nextUpload++) + "|" + hash;
        _uploads.put(file, new Object[]{uid, fileName == null ? "file" : fileName, bytes});
        return new JSONObject().put("file", file);
    }

    /** Bytes for a document URL or a photo URL this server handed out, or null. */
    public synchronized byte[] file(String host, String path) throws Exception {
        Matcher m = Pattern.compile("/doc(-?\\d+)_(\\d+)").matcher(path);
        if (host.equals("vk.com") && m.matches()) {
            Doc d = _docs.get(m.group(1) + "_" + m.group(2));
            return d == null ? null : d.bytes;
        }
        m = Pattern.compile("/u(\\d+)_(\\d+)\\.png").matcher(path);
        if (host.equals("pu.vk.com") && m.matches() && _users.containsKey(Integer.parseInt(m.group(1))))
            return image(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)), "png");
        m = Pattern.compile("/d(-?\\d+)_(\\d+)_100\\.png").matcher(path);
        if (host.equals("pu.vk.com") && m.matches() && _docs.containsKey(m.group(1) + "_" + m.group(2)))
            return image(100, 75, Integer.parseInt(m.group(2)), "png");
        return null;
    }

    /** Content type of a document URL's bytes, from its extension. */
    public synchronized String contentType(String path) {
        Matcher m = Pattern.compile("/doc(-?\\d+)_(\\d+)").matcher(path);
        Doc d = m.matches() ? _docs.get(m.group(1) + "_" + m.group(2)) : null;
        if (d == null)
            return path.endsWith(".png") ? "image/png" : "application/octet-stream";
        switch (d.ext) {
            case "txt": return "text/plain; charset=utf-8";
            case "png": case "gif": case "bmp": return "image/" + d.ext;
            case "jpg": case "jpeg": return "image/jpeg";
            case "zip": return "application/zip";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    // ---- helpers ----

    private JSONObject user(int id, String fields) throws Exception {
        JSONObject u = _users.get(id);
        JSONObject out = new JSONObject().put("id", id).put("first_name", u.getString("first_name"))
                .put("last_name", u.getString("last_name"));
        // name_case is accepted as is: the seed's Latin names read the same in every case.
        for (String f : fields == null ? new String[0] : fields.split(","))
            if (u.has(f.trim()) && !out.has(f.trim()))
                out.put(f.trim(), u.get(f.trim()));
        return out;
    }

    private Integer findUser(String s) {
        if (s.matches("(id)?\\d+")) {
            int id = Integer.parseInt(s.replace("id", ""));
            return _users.containsKey(id) ? id : null;
        }
        for (JSONObject u : _users.values())
            if (s.equals(u.optString("domain")))
                return u.optInt("id");
        return null;
    }

    private String fullName(int id) {
        JSONObject u = _users.get(id);
        return u.optString("first_name") + " " + u.optString("last_name");
    }

    private List<Integer> friendsOf(int id) {
        if (!_friends.containsKey(id))
            _friends.put(id, new ArrayList<Integer>());
        return _friends.get(id);
    }

    private List<Integer> list(int owner, int listId) throws Exception {
        for (JSONObject l : _lists)
            if (l.optInt("owner_id", _me) == owner && l.getInt("id") == listId) {
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < l.getJSONArray("members").length(); i++)
                    ids.add(l.getJSONArray("members").getInt(i));
                return ids;
            }
        throw new ApiError(100, "One of the parameters specified was missing or invalid: list_id");
    }

    private Doc addDoc(int id, int ownerId, String title, String ext, byte[] bytes) {
        Doc d = new Doc();
        d.id = id;
        d.ownerId = ownerId;
        d.title = title;
        d.ext = ext;
        d.type = typeOf(ext);
        d.bytes = bytes;
        d.date = System.currentTimeMillis() / 1000;
        d.tags = "";
        d.accessKey = String.format("%016x", new Random(id * 7919L + ownerId).nextLong());
        _docs.put(key(d), d);
        _nextDocId = Math.max(_nextDocId, id + 1);
        return d;
    }

    private Doc doc(int ownerId, int id) {
        Doc d = _docs.get(ownerId + "_" + id);
        if (d == null)
            throw new ApiError(1150, "Invalid document id");
        return d;
    }

    private Doc ownDoc(int uid, Map<String, String> p) {
        Doc d = doc(num(p, "owner_id", uid), num(p, "doc_id", 0));
        if (d.ownerId != uid)
            throw new ApiError(15, "Access denied");
        return d;
    }

    private JSONObject docList(List<Doc> docs, Map<String, String> p, int defaultCount) throws Exception {
        JSONArray items = new JSONArray();
        for (Doc d : page(docs, p, defaultCount))
            items.put(json(d));
        return new JSONObject().put("count", docs.size()).put("items", items);
    }

    private JSONObject json(Doc d) throws Exception {
        JSONObject o = new JSONObject().put("id", d.id).put("owner_id", d.ownerId).put("title", d.title)
                .put("size", d.bytes.length).put("ext", d.ext).put("type", d.type).put("date", d.date)
                .put("url", "https://vk.com/doc" + d.ownerId + "_" + d.id + "?hash=" + d.accessKey + "&dl=0")
                .put("access_key", d.accessKey);
        if (d.type == 3 || d.type == 4)
            o.put("photo_100", "https://pu.vk.com/d" + d.ownerId + "_" + d.id + "_100.png");
        return o;
    }

    private static String key(Doc d) {
        return d.ownerId + "_" + d.id;
    }

    private static List<Doc> newestFirst(List<Doc> docs) {
        Collections.sort(docs, new Comparator<Doc>() {
            public int compare(Doc a, Doc b) {
                return a.date != b.date ? Long.compare(b.date, a.date) : Integer.compare(b.id, a.id);
            }
        });
        return docs;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p, int defaultCount) {
        int offset = Math.min(Math.max(num(p, "offset", 0), 0), all.size());
        return all.subList(offset, Math.min(all.size(), offset + Math.max(num(p, "count", defaultCount), 0)));
    }

    private static int num(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        if (v == null || v.isEmpty())
            return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " not integer");
        }
    }

    private static String required(Map<String, String> p, String name) {
        if (p.get(name) == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name + " is undefined");
        return p.get(name);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        _random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** VK's document types: 1 text, 2 archive, 3 gif, 4 image, 5 audio, 6 video, 7 e-book, 8 other. */
    static int typeOf(String ext) {
        for (int i = 0; i < KINDS.size(); i++)
            if (KINDS.get(i).contains(ext))
                return i + 1;
        return 8;
    }

    /** Seed bytes: images drawn for real, a real zip, the given text, or filler of the given size. */
    private static byte[] content(int seed, String ext, String text, int size, int w, int h) throws Exception {
        int type = typeOf(ext);
        if (type == 3 || type == 4)
            return image(w, h, seed, ext);
        if (ext.equals("zip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("readme.txt"));
                zip.write((text == null ? "readme\n" : text).getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        }
        if (text != null)
            return text.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** A plain placeholder picture: a colour picked from seed, with one lighter circle. */
    static byte[] image(int w, int h, int seed, String ext) throws Exception {
        String format = ImageIO.getImageWritersBySuffix(ext).hasNext() ? ext : "png";
        BufferedImage img = new BufferedImage(w, h, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed * 47 % 360) / 360f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor((seed * 47 % 360) / 360f, 0.25f, 0.95f));
        int r = Math.min(w, h) / 3;
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
