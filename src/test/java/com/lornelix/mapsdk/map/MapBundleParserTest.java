/*
 * Parses bundles made by Bundles and checks what MapBundleParser and MapBundle expose. The checks
 * cover id, version, levels and their layer types, sibling and counterpart links, lookups by id
 * and by kind, and MapUtils' version-dependent id matching. They also cover the refusal of zip
 * entries that leave the output folder and the single default level built when no store id is
 * given. The parse and point helpers build small one-floor bundles for the cases that twoFloors
 * does not cover.
 */
package com.lornelix.mapsdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBundleParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsLevelsPointsAndLinks() throws Exception {
        MapBundle bundle = Bundles.parse(tmp.newFolder(), Bundles.twoFloors());

        assertEquals(42, bundle.getId());
        assertEquals(1.0f, bundle.getVersion(), 0f);
        assertEquals(2, bundle.getLevelCount());
        MapLevel one = bundle.findLevel(1);
        assertEquals(512f, one.getWidth(), 0f);
        assertEquals(30f, one.getNorthOrientation(), 0f);
        // Level 1 has tile folders in the zip and gets a SlicedMapContainer, while level 2 has
        // only its image and gets a SingleImageLayer.
        assertTrue(one.getLayer() instanceof SlicedMapContainer);
        // A null first argument makes mapToScreen return null.
        assertNull(((SlicedMapContainer) one.getLayer()).mapToScreen(null, new Rect(0, 0, 8, 8)));
        assertTrue(bundle.findLevel(2).getLayer() instanceof SingleImageLayer);
        MapPoint stair = bundle.findById(4);
        // Siblings resolve to the parsed MapPoint objects themselves, hence assertSame below.
        // Counterparts stay as ids: stair 4 links to 6 on the other floor.
        assertEquals(Collections.singleton(bundle.findById(3)), stair.getSiblings());
        assertSame(bundle.findById(3), stair.getSiblings().iterator().next());
        assertEquals(Arrays.asList(6), stair.getCounterparts());
        // The two-floor bundle counts as routable, while the one-point bundles below do not.
        assertTrue(bundle.isRoutable());
    }

    @Test
    public void queriesPointsByIdsAndKinds() throws Exception {
        MapBundle bundle = Bundles.parse(tmp.newFolder(), Bundles.twoFloors());

        assertEquals(2, bundle.findById(11).getLevel());
        assertNull(bundle.findById(99));
        assertEquals(11, bundle.findBySublocationId(8).getId());
        assertNull(bundle.findBySublocationId(99));
        List<MapPoint> level2 = bundle.getControlPoints(2);
        // Points come back in the order project.xml lists them.
        assertEquals(Arrays.asList(bundle.findById(6), bundle.findById(7), bundle.findById(11)), level2);
        // Clearing the returned list leaves the bundle's three level-2 points in place, so each
        // call hands out its own list.
        level2.clear();
        assertEquals(3, bundle.getControlPoints(2).size());
        // Point 5 is the only point marked as both entrance and exit, so it is the single item of
        // both lists.
        assertEquals(Arrays.asList(bundle.findById(5)), bundle.getAllEntrances());
        assertEquals(Arrays.asList(bundle.findById(5)), bundle.getAllExits());

        // Point 20 carries location ids 3,5 and is found by the second one, 5.
        MapBundle shops = parse("1.5", point(20, "sub-loc-entrance", " locid=\"3,5\""));
        assertEquals(20, shops.findByLocationId(5).getId());
        assertFalse("only sublocation entrances", shops.isRoutable());
        assertFalse(parse("1.0", point(21, "mid-point", "")).isRoutable());
    }

    /**
     * The bundle version picks the one id a point is matched by: 1.0 sublocation, 1.5 location,
     * 2.0 map id.
     */
    @Test
    public void matchesPointsByTheIdTheVersionNames() throws Exception {
        // The point carries all three ids (sublocid 7, locid 8, mapid 9), so only the version can
        // decide which one matches.
        String shop = point(30, "sub-loc-entrance", " sublocid=\"7\" locid=\"8\" mapid=\"9\"");
        String[] versions = {"1.0", "1.5", "2.0"};
        for (int v = 0; v < versions.length; v++) {
            MapBundle bundle = parse(versions[v], shop);
            MapPoint p = bundle.findById(30);
            // Each check passes exactly one of the three ids. For version index v only expected[v]
            // is true, so version 1.5 must give [false, true, false].
            boolean[] byId = {MapUtils.checkPointLocation(p, null, null, 7),
                MapUtils.checkPointLocation(p, null, 8, null), MapUtils.checkPointLocation(p, 9, null, null)};
            boolean[] expected = new boolean[3];
            expected[v] = true;
            assertEquals(versions[v], Arrays.toString(expected), Arrays.toString(byId));
            // Given all three ids at once (map 9, location 8, sublocation 7), both lookups must
            // find the point under every version.
            assertSame(p, MapUtils.getPointFromBundle(bundle, 9, 8, 7));
            assertEquals(Collections.singleton(p), MapUtils.getPointsFromBundle(bundle, 9, 8, 7));
            assertEquals(Collections.singleton(p), MapUtils.getPointsFromBundle(bundle,
                    Arrays.asList(9), Arrays.asList(8), Arrays.asList(7)));
        }
    }

    /**
     * Entries that would land outside the target dir are refused; a bundle without store id gets
     * one default level, here from a project.xml that sits in default/.
     */
    @Test
    public void refusesEscapingEntriesAndFallsBackToTheDefaultLevel() throws Exception {
        // Both names climb out of out with ../. The second lands in outx, a sibling folder whose
        // name begins with out, so a plain string-prefix test on the path would not catch it.
        for (String name : new String[] {"../evil.txt", "../outx/evil.txt"}) {
            File dir = tmp.newFolder();
            File zip = Bundles.zip(new File(dir, "b.zip"), Collections.<String, Object>singletonMap(name, "x"));
            File out = new File(dir, "out");
            out.mkdir();
            try {
                new MapBundleParser(zip, out).decompress();
                fail(name);
            } catch (IOException expected) {
                // substring(3) strips the leading ../ to get where the escaped file would land
                // relative to dir, such as dir/evil.txt or dir/outx/evil.txt. Neither file may
                // exist after the refusal.
                assertFalse(name, new File(dir, name.substring(3)).exists());
            }
        }

        Map<String, Object> entries = new HashMap<String, Object>();
        // With no storeid the bundle id is -1 and one level 1 is built from default/default.png.
        // Its 614 x 576 size comes from the parser, not from the 8 x 8 image.
        entries.put("default/project.xml", "<project version=\"1.0\"/>");
        entries.put("default/default.png", Bundles.png(8, 8, Color.GREEN));
        MapBundle bundle = Bundles.parse(tmp.newFolder(), entries);

        assertEquals(-1, bundle.getId());
        assertEquals(1, bundle.getLevelCount());
        MapLevel level = bundle.findLevel(1);
        assertEquals(614f, level.getWidth(), 0f);
        assertEquals(576f, level.getHeight(), 0f);
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Drawing the whole 614 x 576 level into a 4 x 4 bitmap shrinks the image over it, so the
        // pixel at (2, 2) shows its green.
        level.getLayer().draw(new Canvas(shot), new RectF(0, 0, 614, 576), new RectF(0, 0, 4, 4), 1f, null);
        assertEquals(Color.GREEN, shot.getPixel(2, 2));
    }

    /**
     * Builds a single-floor bundle on level 1, with store id 5, the given version and the given
     * point elements.
     */
    private MapBundle parse(String version, String points) throws IOException {
        return Bundles.parse(tmp.newFolder(), Collections.<String, Object>singletonMap("project.xml",
                "<project version=\"" + version + "\"><storeid>5</storeid><floors><floor level=\"1\">"
                + "<control-points>" + points + "</control-points></floor></floors></project>"));
    }

    /**
     * Builds a self-closing point at (1, 1) with no siblings. attrs is pasted in raw, so it must
     * begin with a space.
     */
    private static String point(int id, String type, String attrs) {
        return "<point id=\"" + id + "\" type=\"" + type + "\" x=\"1\" y=\"1\"" + attrs + "/>";
    }
}
