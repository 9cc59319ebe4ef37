// Stand-in for the real music service, which cannot be reached from here: serves
// from its own data file (music-data.txt), for local runs and tests.
// Usage from the repo root: java stubs/MusicApiStub.java <port> [data-file]
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MusicApiStub {
  record Song(long id, String source, String title, String singer, String vid) {}
  record Playlist(String title, List<Song> songs) {}

  static final int PAGE = 10;
  static final Map<Long, Song> songs = new LinkedHashMap<>();
  static final Map<String, String> lyrics = new HashMap<>(); // "lrc:101" -> text
  static final Map<String, Playlist> playlists = new HashMap<>();
  static String[] notice = {"", ""};

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/music-data.txt"), UTF_8)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] f = line.split("\t", -1);
      switch (f[0]) {
        case "song" -> songs.put(Long.valueOf(f[1]),
            new Song(Long.parseLong(f[1]), f[2], f[3], f[4], f.length > 5 ? f[5] : ""));
        case "lrc", "tlyric", "yrc" -> lyrics.put(f[0] + ":" + f[1], f[2].replace("\\n", "\n"));
        case "playlist" -> playlists.put(f[1],
            new Playlist(f[2], Arrays.stream(f[3].split(",")).map(s -> songs.get(Long.valueOf(s.trim()))).toList()));
        case "notice" -> notice = new String[] {f[1], f[2]};
        default -> throw new IOException("bad data line: " + line);
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try { route(ex); }
      catch (IllegalArgumentException e) { json(ex, 400, "{\"error\":\"bad request\"}"); } // bad number/%-code
      finally { ex.close(); }
    });
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // a stalled client blocks only its own thread
    server.start();
    System.out.println("MusicApiStub listening on " + port);
    System.out.flush();
  }

  static void route(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath(), host = "http://" + ex.getRequestHeaders().getFirst("Host");
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null) for (String p : raw.split("&")) {
      int i = p.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
    }
    if (!ex.getRequestMethod().equals("GET")) path = "";
    if (path.matches("/audio/\\d+\\.wav")) send(ex, 200, "audio/wav", wav(num(path)));
    else if (path.matches("/cover/\\d+\\.png")) send(ex, 200, "image/png", png(num(path)));
    else if (path.equals("/search")) {
      String src = q.get("source"), kw = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
      List<Song> hits = songs.values().stream().filter(s -> (src == null || s.source.equals(src))
          && (s.title + "\n" + s.singer).toLowerCase(Locale.ROOT).contains(kw)).toList();
      json(ex, 200, "{\"songs\":" + list(hits, (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * PAGE, host) + "}");
    } else if (path.equals("/song") || path.equals("/lyric")) {
      Song s = songs.get(Long.valueOf(q.get("id")));
      if (s == null) json(ex, 404, "{\"error\":\"not found\"}");
      else if (path.equals("/song")) json(ex, 200, song(s, host, true));
      else json(ex, 200, "{\"lrc\":" + str(lyrics.getOrDefault("lrc:" + s.id, "")) + ",\"tlyric\":"
          + str(lyrics.get("tlyric:" + s.id)) + ",\"yrc\":" + str(lyrics.get("yrc:" + s.id)) + "}");
    } else if (path.equals("/playlist") && playlists.containsKey(q.get("id"))) {
      Playlist p = playlists.get(q.get("id"));
      json(ex, 200, "{\"id\":" + str(q.get("id")) + ",\"title\":" + str(p.title) + ",\"total\":" + p.songs.size()
          + ",\"songs\":" + list(p.songs, Integer.parseInt(q.getOrDefault("offset", "0")), host) + "}");
    } else if (path.equals("/mv") && songs.values().stream().anyMatch(s -> !s.vid.isEmpty() && s.vid.equals(q.get("vid"))))
      json(ex, 200, "{\"url\":" + str(host + "/mv/" + q.get("vid") + ".mp4") + "}");
    else if (path.equals("/notice"))
      json(ex, 200, "{\"enable\":true,\"title\":" + str(notice[0]) + ",\"content\":" + str(notice[1]) + "}");
    else json(ex, 404, "{\"error\":\"not found\"}");
  }

  static long num(String path) { return Long.parseLong(path.replaceAll("\\D", "")); }

  static String list(List<Song> all, int from, String host) {
    StringJoiner j = new StringJoiner(",", "[", "]");
    for (int i = Math.max(0, from); i < Math.min(from + PAGE, all.size()); i++) j.add(song(all.get(i), host, false));
    return j.toString();
  }

  static String song(Song s, String host, boolean withUrl) {
    String r = "{\"id\":" + s.id + ",\"song\":" + str(s.title) + ",\"singer\":" + str(s.singer)
        + ",\"cover\":" + str(host + "/cover/" + s.id + ".png");
    if (!s.vid.isEmpty()) r += ",\"vid\":" + str(s.vid);
    if (withUrl) r += ",\"url\":" + str(host + "/audio/" + s.id + ".wav");
    return r + "}";
  }

  static String str(String s) {
    return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }

  static void json(HttpExchange ex, int code, String body) throws IOException {
    send(ex, code, "application/json; charset=utf-8", body.getBytes(UTF_8));
  }

  static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
  }

  static byte[] wav(long id) { // 2 s, 8000 Hz, 16-bit mono sine
    int rate = 8000, n = rate * 2;
    double freq = 300 + id % 10 * 40;
    ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(n * 2);
    for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
    return b.array();
  }

  static byte[] png(long id) throws IOException { // 64x64, one colour from the id
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (int) id * 0x9E3779 & 0xFFFFFF);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }
}
