/*
 * Builds map bundles for tests as a map from entry name to content: a String for text such as
 * project.xml, or bytes for PNG images. png makes the images, and point assembles the XML that
 * twoFloors puts into project.xml. zip writes the entries in the map's iteration order. parse
 * chains zip, MapBundleParser.decompress and MapBundleParser.parse, in that order.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds zipped map bundles for tests: project.xml plus solid-colour PNGs.
 */
public final class Bundles {

    private Bundles() {
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int color) throws IOException {
        // ARGB_8888 with eraseColor fills every pixel with exactly the given colour, so tests can
        // compare pixels against Color constants.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the colour survives decoding; the quality value 100 is ignored for
        // PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Zips the entries (name to bytes or String) into the file. */
    public static File zip(File file, Map<String, Object> entries) throws IOException {
        // try-with-resources closes the stream, which writes the zip's central directory; the file
        // is a readable archive only after that.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                Object v = e.getValue();
                // Any value that is not a String is cast to byte[], so a value of another type
                // throws ClassCastException.
                zip.write(v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v);
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Unzips and parses the entries in dir. */
    public static MapBundle parse(File dir, Map<String, Object> entries) throws IOException {
        // mkdirs lets the caller pass a folder that does not exist yet; the zip and the out folder
        // are both placed inside it.
        dir.mkdirs();
        File zip = zip(new File(dir, "bundle.zip"), entries);
        MapBundleParser parser = new MapBundleParser(zip, new File(dir, "out"));
        // The entries are unpacked into dir/out before parse is called.
        parser.decompress();
        return parser.parse();
    }

    /**
     * Two floors. Level 1 (512 x 256) is pre-sliced: red tiles at full detail (folder 1.0) and a
     * half-detail folder 2.0; level 2 (400 x 200) is one blue background image. Points: level 1
     * mid-points 1 (64,64), 2 (256,64), 3 (448,64), stair 4 (448,192), exit 5 (64,192), shop
     * entrance 10 (sublocid 7) next to 2, unreachable mid-point 9 (256,200) that only links out;
     * level 2 stair 6 (300,100), mid-point 7 (100,100), shop entrance 11 (sublocid 8) next to 7.
     */
    public static Map<String, Object> twoFloors() throws IOException {
        // LinkedHashMap keeps insertion order, so project.xml is the first entry written to the
        // zip.
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        entries.put("project.xml", "<project version=\"1.0\"><storeid>42</storeid><floors>"
                + "<floor level=\"1\"><background-image width=\"512\" height=\"256\">one.png</background-image>"
                + "<north-orientation>30</north-orientation><control-points>"
                + point(1, "mid-point", 64, 64, "", 2, 5)
                + point(2, "mid-point", 256, 64, "", 1, 3, 10)
                + point(3, "mid-point", 448, 64, "", 2, 4)
                + "<point id=\"4\" type=\"stairs\" x=\"448\" y=\"192\"><siblings><sibling id=\"3\"/></siblings>"
                + "<counterparts><counterpart id=\"6\"/></counterparts></point>"
                + "<point id=\"5\" type=\"mall-entrance\" x=\"64\" y=\"192\" entrance=\"true\" exit=\"true\">"
                + "<siblings><sibling id=\"1\"/></siblings></point>"
                + point(10, "sub-loc-entrance", 256, 40, " sublocid=\"7\"", 2)
                + point(9, "mid-point", 256, 200, "", 5)
                + "</control-points></floor>"
                + "<floor level=\"2\"><background-image width=\"400\" height=\"200\">two.png</background-image>"
                + "<control-points>"
                + "<point id=\"6\" type=\"stairs\" x=\"300\" y=\"100\"><siblings><sibling id=\"7\"/></siblings>"
                + "<counterparts><counterpart id=\"4\"/></counterparts></point>"
                + point(7, "mid-point", 100, 100, "", 6, 11)
                + point(11, "sub-loc-entrance", 100, 80, " sublocid=\"8\"", 7)
                + "</control-points></floor></floors></project>");
        // Two 256 x 256 tiles span the 512 x 256 level at full detail. The single 256 x 128 tile
        // in 2.0 holds the same area at half the pixels per unit.
        byte[] red = png(256, 256, Color.RED);
        entries.put("level_1/1.0/0_0.png", red);
        entries.put("level_1/1.0/1_0.png", red);
        entries.put("level_1/2.0/0_0.png", png(256, 128, Color.RED));
        // two.png is 200 x 100 for a 400 x 200 level, so SingleImageLayer scales it by 2 when it
        // draws.
        entries.put("two.png", png(200, 100, Color.BLUE));
        return entries;
    }

    /**
     * Writes a point element with one sibling child per id, and an empty siblings element when no
     * ids are given. extra is pasted in verbatim after y, so it must begin with a space.
     */
    private static String point(int id, String type, int x, int y, String extra, int... siblings) {
        StringBuilder s = new StringBuilder("<point id=\"" + id + "\" type=\"" + type + "\" x=\"" + x
                + "\" y=\"" + y + "\"" + extra + "><siblings>");
        for (int sibling : siblings) {
            s.append("<sibling id=\"").append(sibling).append("\"/>");
        }
        return s.append("</siblings></point>").toString();
    }
}
