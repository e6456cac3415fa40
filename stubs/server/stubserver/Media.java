// Stand-in for the app's server: makes the files it serves (clips and template videos with ffmpeg, pictures with AWT).
package stubserver;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.*;
import javax.imageio.ImageIO;

final class Media {
    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    interface Maker { void make(Path out) throws Exception; }

    private record Entry(String sig, Maker maker) {}

    private final Path dir;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    Media(Path dir) throws IOException {
        this.dir = Files.createDirectories(dir);
        try (var old = Files.list(dir)) { // half-made files left by runs that ended while making them
            old.filter(p -> p.getFileName().toString().startsWith("mk") && p.toFile().lastModified() < System.currentTimeMillis() - 600_000)
                    .forEach(p -> p.toFile().delete());
        }
    }

    /** A video made of parts {lavfi source, seconds} played one after another, with a silent stereo track. */
    synchronized void video(String name, List<String[]> parts) {
        StringBuilder sig = new StringBuilder();
        parts.forEach(p -> sig.append(p[0]).append('@').append(p[1]).append(';'));
        entries.put(name, new Entry(hash(sig.toString()), out -> ffmpeg(out, parts)));
    }

    synchronized void picture(String name, String text) {
        entries.put(name, new Entry(hash(text), out -> drawCover(out, text, 0)));
    }

    /** The file for a served name, made on first use and kept across runs in the cache dir. */
    synchronized Path file(String name) throws Exception {
        Entry e = entries.get(name);
        if (e == null) return null;
        Path p = dir.resolve(e.sig + "_" + name);
        if (!Files.exists(p)) {
            Path tmp = Files.createTempFile(dir, "mk", name.substring(name.lastIndexOf('.')));
            try {
                e.maker.make(tmp);
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmp);
            }
        }
        return p;
    }

    void prepareAll() {
        List<String> names;
        synchronized (this) { names = new ArrayList<>(entries.keySet()); }
        for (String n : names) {
            try { file(n); } catch (Exception e) { System.err.println("stub server: cannot make " + n + ": " + e.getMessage()); }
        }
    }

    static void ffmpeg(Path out, List<String[]> parts) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-v", "error"));
        StringBuilder filter = new StringBuilder();
        double total = 0;
        for (int i = 0; i < parts.size(); i++) {
            String spec = parts.get(i)[0];
            total += Double.parseDouble(parts.get(i)[1]);
            cmd.addAll(List.of("-f", "lavfi", "-i", spec + (spec.contains("=") ? ":" : "=") + "size=320x568:rate=25:duration=" + parts.get(i)[1]));
            filter.append('[').append(i).append(":v]");
        }
        filter.append("concat=n=").append(parts.size()).append(":v=1:a=0,format=yuv420p[v]");
        cmd.addAll(List.of("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-filter_complex", filter.toString(),
                "-map", "[v]", "-map", parts.size() + ":a", "-t", String.valueOf(total), "-c:v", "libx264", "-preset", "ultrafast",
                "-c:a", "aac", "-movflags", "+faststart", "-f", "mp4", out.toString()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + log);
    }

    private static final Map<String, Color> COLOURS = new LinkedHashMap<>();
    static {
        String[][] c = {{"红", "d83a3a"}, {"橙", "f08a24"}, {"黄", "f2c230"}, {"绿", "3aa55a"}, {"青", "2bb3b1"}, {"蓝", "2f6fd8"},
                {"紫", "8a4fd0"}, {"粉", "ef7fb0"}, {"黑", "262626"}, {"白", "e8e8e8"}, {"金", "c9a23a"}, {"red", "d83a3a"},
                {"orange", "f08a24"}, {"yellow", "f2c230"}, {"green", "3aa55a"}, {"blue", "2f6fd8"}, {"purple", "8a4fd0"}, {"pink", "ef7fb0"}};
        for (String[] e : c) COLOURS.put(e[0], new Color(Integer.parseInt(e[1], 16)));
    }

    /** A 540x720 PNG: colours named in the text (else derived from it), varied by seed, with the text written on it. */
    static void drawCover(Path out, String text, int seed) throws IOException {
        int w = 540, h = 720, hash = text.hashCode() * 31 + seed;
        Random r = new Random(hash);
        List<Color> named = new ArrayList<>();
        String lower = text.toLowerCase(Locale.ROOT);
        COLOURS.forEach((k, v) -> { if (lower.contains(k)) named.add(v); });
        Color a = named.isEmpty() ? Color.getHSBColor(r.nextFloat(), 0.6f, 0.85f) : named.get(0);
        Color b = named.size() > 1 ? named.get(1) : Color.getHSBColor(r.nextFloat(), 0.5f, 0.3f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, a, r.nextInt(w), h, b));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            int d = 60 + r.nextInt(220);
            g.setColor(new Color(255, 255, 255, 30 + r.nextInt(40)));
            g.fillOval(r.nextInt(w) - d / 2, r.nextInt(h) - d / 2, d, d);
        }
        Font font = font(text, 40);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int cp : text.strip().codePoints().toArray()) {
            if (cp != '\n' && !font.canDisplay(cp)) continue;
            String s = new String(Character.toChars(cp));
            if (cp == '\n' || fm.stringWidth(line + s) > w - 80) { lines.add(line.toString()); line.setLength(0); }
            if (cp != '\n') line.append(s);
        }
        lines.add(line.toString());
        lines.removeIf(String::isBlank);
        List<String> shown = lines.subList(0, Math.min(lines.size(), 7));
        int y = (h - shown.size() * fm.getHeight()) / 2 + fm.getAscent();
        for (String s0 : shown) {
            String s = s0.strip();
            int x = (w - fm.stringWidth(s)) / 2;
            g.setColor(new Color(0, 0, 0, 110));
            g.drawString(s, x + 2, y + 2);
            g.setColor(Color.WHITE);
            g.drawString(s, x, y);
            y += fm.getHeight();
        }
        g.dispose();
        if (!ImageIO.write(img, "png", out.toFile())) throw new IOException("no PNG writer");
    }

    private static Font[] fonts;

    /** A font showing all of the text if the machine has one; glyphs it lacks are left out when drawing. */
    private static synchronized Font font(String text, int size) {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
        if (f.canDisplayUpTo(text) == -1) return f;
        if (fonts == null) fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        for (Font c : fonts) if (c.canDisplayUpTo(text) == -1) return c.deriveFont(Font.BOLD, (float) size);
        return f;
    }

    private static String hash(String s) {
        return Integer.toHexString(("v1" + s).hashCode());
    }
}
