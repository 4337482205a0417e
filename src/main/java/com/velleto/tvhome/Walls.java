/*
 * Finds pictures in a fixed-name folder on the primary external storage and on each volume under
 * /storage. Each picture becomes a cached 1920×1080 JPEG, a 480×270 thumbnail and a three-colour
 * palette, all recorded in a JSON index in the app cache. scan runs on a background thread: it
 * walks pictures, calls prepare for each file, deletes stray cache files, rewrites the index, then
 * runs the callback. cached reads the index back. While a scan is running, the volatile scanning
 * flag makes further scan calls return at once, without running their callback.
 */
package com.velleto.tvhome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Scans MadarWalls folders for pictures, renders cached wallpaper
 *  + thumbnail variants off the UI thread, extracts an accent palette,
 *  and maintains an index of the results. */
class Walls {
    static final String FOLDER = "MadarWalls";
    private static final int BIG_W = 1920, BIG_H = 1080;
    private static final int SM_W = 480, SM_H = 270;
    /**
     * Cleared after the index write whether or not the scan failed, and before done runs.
     */
    private static volatile boolean scanning = false;

    /**
     * Folders listed here need not exist; pictures skips them because listFiles then returns null.
     */
    private static List<File> roots(Context c) {
        List<File> out = new ArrayList<>();
        try { out.add(new File(Environment.getExternalStorageDirectory(), FOLDER)); } catch (Exception e) {}
        try {
            File base = new File("/storage");
            File[] vols = base.listFiles();
            if (vols != null) for (File f : vols) {
                String n = f.getName();
                // These /storage entries are skipped; the primary storage folder is added by the
                // step above.
                if ("self".equals(n) || "emulated".equals(n)) continue;
                out.add(new File(f, FOLDER));
            }
        } catch (Exception e) {}
        return out;
    }

    private static boolean isPic(String n) {
        n = n.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp");
    }

    private static List<File> pictures(Context c) {
        List<File> all = new ArrayList<>();
        for (File root : roots(c)) {
            File[] kids = root.listFiles();
            if (kids == null) continue;
            // Only direct children are taken, with no recursion, and files of 1024 bytes or less
            // are dropped.
            for (File k : kids) if (k.isFile() && isPic(k.getName()) && k.length() > 1024) all.add(k);
        }
        // The case-insensitive name order becomes the index order; same-named files from different
        // volumes both stay.
        Collections.sort(all, new Comparator<File>() {
            @Override public int compare(File a, File b) { return a.getName().compareToIgnoreCase(b.getName()); }
        });
        return all;
    }

    private static File cacheDir(Context c) {
        File d = new File(c.getCacheDir(), "walls");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File indexFile(Context c) { return new File(cacheDir(c), "index.json"); }

    /**
     * The id changes when path, size or modification time changes, so an edited picture gets new
     * cache files and scan deletes the old ones.
     */
    private static String idOf(File f) {
        String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
        long h = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) h = 31 * h + key.charAt(i);
        return "uw" + Long.toHexString(h < 0 ? -h : h);
    }

    private static String nameOf(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // A leading dot is kept, so ".hidden.png" becomes ".hidden", while "Blue_Sky.jpg" becomes
        // "Blue Sky".
        if (dot > 0) n = n.substring(0, dot);
        return n.replace('_', ' ').trim();
    }

    /** Decode a bitmap down-sampled to roughly the requested box. */
    private static Bitmap read(File f, int maxW, int maxH) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int s = 1;
            while (o.outWidth / (s * 2) >= maxW && o.outHeight / (s * 2) >= maxH) s *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = s;
            d.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), d);
        } catch (Throwable t) { return null; }
    }

    /** Centre-crop / scale a bitmap to fill exactly w×h. */
    private static Bitmap fit(Bitmap b, int w, int h) {
        if (b == null) return null;
        // The larger ratio makes both sides cover the box. For 3000×2000, the ratios are 0.64 and
        // 0.54, so the image scales to 1920×1280 and is cropped from y=100.
        float s = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
        int sw = Math.max(1, Math.round(b.getWidth() * s)), sh = Math.max(1, Math.round(b.getHeight() * s));
        Bitmap scaled = Bitmap.createScaledBitmap(b, sw, sh, true);
        int x = Math.max(0, (sw - w) / 2), y = Math.max(0, (sh - h) / 2);
        Bitmap out = Bitmap.createBitmap(scaled, x, y, Math.min(w, sw), Math.min(h, sh));
        // createBitmap can hand back the same bitmap when the crop covers all of it, so recycling
        // then would destroy the result.
        if (scaled != out) scaled.recycle();
        return out;
    }

    private static void writeJpeg(Bitmap b, File to, int q) throws Exception {
        FileOutputStream fos = new FileOutputStream(to);
        try { b.compress(Bitmap.CompressFormat.JPEG, q, fos); } finally { fos.close(); }
    }

    private static int[] mix(int[] rgb, int[] toward, double t) {
        return new int[] {
            (int) Math.round(rgb[0] + (toward[0] - rgb[0]) * t),
            (int) Math.round(rgb[1] + (toward[1] - rgb[1]) * t),
            (int) Math.round(rgb[2] + (toward[2] - rgb[2]) * t)
        };
    }

    /** [deep, accent, soft] colours derived from the bitmap. */
    private static JSONArray palette(Bitmap full) throws Exception {
        // Sampling 48×27, or 1296 pixels, keeps the per-pixel loop cheap.
        Bitmap s = Bitmap.createScaledBitmap(full, 48, 27, true);
        long r = 0, g = 0, b = 0; int n = s.getWidth() * s.getHeight();
        int bestVal = -1; int[] vivid = null;
        for (int y = 0; y < s.getHeight(); y++) for (int x = 0; x < s.getWidth(); x++) {
            int px = s.getPixel(x, y);
            int pr = (px >> 16) & 0xff, pg = (px >> 8) & 0xff, pb = px & 0xff;
            r += pr; g += pg; b += pb;
            int mx = Math.max(pr, Math.max(pg, pb)), mn = Math.min(pr, Math.min(pg, pb));
            int chroma = mx - mn; // saturation * value
            // Chroma weighted by brightness; the strict > in the next line lets the first pixel
            // win ties.
            int val = (int) (chroma * (mx / 255.0));
            if (val > bestVal && mx > 120) { bestVal = val; vivid = new int[] {pr, pg, pb}; }
        }
        s.recycle();
        int[] avg = new int[] {(int) (r / n), (int) (g / n), (int) (b / n)};
        // Darkens the average 78% toward black: a channel of 100 becomes round(100 - 78) = 22.
        int[] deep  = mix(avg, new int[] {0, 0, 0}, 0.78);
        // The fixed warm colour is used when no pixel has a channel above 120.
        int[] accent = vivid != null ? mix(vivid, new int[] {255, 255, 255}, 0.15) : new int[] {230, 200, 140};
        int[] soft = mix(avg, new int[] {0, 0, 0}, 0.35);
        JSONArray out = new JSONArray();
        // Each colour is stored as an [r,g,b] array, in the order deep, accent, soft.
        for (int[] c : new int[][] {deep, accent, soft}) out.put(new JSONArray(Arrays.asList(c[0], c[1], c[2])));
        return out;
    }

    private static JSONObject prepare(Context c, File f) {
        String id = idOf(f);
        File big = new File(cacheDir(c), id + ".jpg");
        File sm  = new File(cacheDir(c), id + "_s.jpg");
        try {
            JSONObject item = new JSONObject();
            item.put("id", id); item.put("name", nameOf(f));
            item.put("url", big.getAbsolutePath()); item.put("thumb", sm.getAbsolutePath());
            // Reuse needs both files and a palette in the previous index; otherwise everything is
            // rebuilt. Each check reads the whole index file again through cached.
            if (big.exists() && sm.exists()) {
                // Reuse from index if palette known.
                JSONObject prev = find(cached(c), id);
                if (prev != null && prev.has("pal")) { item.put("pal", prev.getJSONArray("pal")); return item; }
            }
            Bitmap src = read(f, BIG_W, BIG_H);
            // Returning null makes scan leave the picture out of the index and out of the keep
            // set.
            if (src == null) return null;
            Bitmap full = fit(src, BIG_W, BIG_H);
            // fit always returns a new bitmap for non-null input here, so the decoded source is
            // freed before compressing.
            if (full != src) src.recycle();
            if (full == null) return null;
            item.put("pal", palette(full));
            writeJpeg(full, big, 90);
            // The thumbnail is cut from the already fitted 1920×1080 image rather than re-decoded
            // from the source.
            Bitmap small = fit(full, SM_W, SM_H);
            writeJpeg(small, sm, 84);
            small.recycle(); full.recycle();
            return item;
        } catch (Throwable t) { return null; }
    }

    private static JSONObject find(JSONArray arr, String id) {
        try {
            for (int i = 0; i < arr.length(); i++)
                if (id.equals(arr.getJSONObject(i).optString("id"))) return arr.getJSONObject(i);
        } catch (Exception e) {}
        return null;
    }

    /** Current index (empty if never scanned). */
    static JSONArray cached(Context c) {
        try {
            File f = indexFile(c);
            if (!f.exists()) return new JSONArray();
            FileInputStream fis = new FileInputStream(f);
            // The buffer is sized from the file length; the loop stops early at end of stream, and
            // only the bytes read are decoded.
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            try {
                while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) off += n;
            } finally { fis.close(); }
            return new JSONArray(new String(buf, 0, off, "UTF-8"));
        } catch (Throwable t) { return new JSONArray(); }
    }

    /** Scan in background, rebuild the index and drop cache files of removed pictures; runs done afterwards. */
    static void scan(final Context c, final Runnable done) {
        if (scanning) return;
        scanning = true;
        new Thread(new Runnable() { @Override public void run() {
            try {
                JSONArray out = new JSONArray();
                List<File> pics = pictures(c);
                HashSet<String> keep = new HashSet<>();
                for (File f : pics) {
                    JSONObject item = prepare(c, f);
                    if (item == null) continue;
                    out.put(item);
                    // These names must match the ones prepare writes, or the cleanup below deletes
                    // freshly rendered files.
                    keep.add(item.optString("id") + ".jpg");
                    keep.add(item.optString("id") + "_s.jpg");
                }
                // Garbage-collect cache files for pictures no longer present.
                File[] files = cacheDir(c).listFiles();
                if (files != null) for (File cf : files)
                    if (!cf.getName().endsWith(".json") && !keep.contains(cf.getName())) cf.delete();
                // The index is written only after rendering and cleanup; on any earlier exception
                // the old index stays in place.
                FileOutputStream fos = new FileOutputStream(indexFile(c));
                try { fos.write(out.toString().getBytes("UTF-8")); } finally { fos.close(); }
            } catch (Throwable ignore) {}
            scanning = false;
            // done runs on the background thread, not the UI thread.
            if (done != null) done.run();
        }}).start();
    }

    /** Wallpaper folder path, created if missing. */
    static String folderHint(Context c) {
        // Creates the folder on primary storage if needed; the /sdcard path is returned only if
        // that throws.
        try { File f = new File(Environment.getExternalStorageDirectory(), FOLDER); if (!f.exists()) f.mkdirs(); return f.getAbsolutePath(); }
        catch (Throwable t) { return "/sdcard/" + FOLDER; }
    }
}
