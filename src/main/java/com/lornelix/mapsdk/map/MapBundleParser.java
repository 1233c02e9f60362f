/*
 * Extracts a zipped map bundle into a base directory and builds a MapBundle from the extracted
 * project.xml. decompress streams each archive entry from the input into baseDir and refuses any
 * entry whose canonical path leaves it. parse then reads project.xml, or default/project.xml,
 * creates one MapLevel per floor element with its background layer, north orientation and control
 * points, and links sibling points across levels. parse expects the extracted files in baseDir,
 * where decompress writes them. While points are parsed, two instance flags record whether any
 * ordinary point lacks links and whether any non-sublocation point exists; parse combines them
 * into the bundle's routable flag.
 */
package com.lornelix.mapsdk.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.lornelix.mapsdk.map.MapPoint.PointType;

/**
 * The MapBundleParser class decompresses and parses a zipped map bundle file into a
 * {@link MapBundle}
 */
public class MapBundleParser {
    /**
     * Size of the single copy buffer that decompress allocates and reuses for every archive entry.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Element and attribute names read from project.xml; DOM lookups by these names are exact and
     * case-sensitive.
     */
    private static final String STORE_ID_TAG = "storeid";
    private static final String FLOORS_TAG = "floors";

    private static final String FLOOR_TAG = "floor";
    private static final String LEVEL_ATTR = "level";

    private static final String NORTH_ORIENTATION_TAG = "north-orientation";

    private static final String BACKGROUND_IMAGE_TAG = "background-image";
    private static final String WIDTH_ATTR = "width";
    private static final String HEIGHT_ATTR = "height";

    private static final String CONTROL_POINTS_TAG = "control-points";

    private static final String POINT_TAG = "point";
    private static final String TYPE_ATTR = "type";
    private static final String ID_ATTR = "id";
    private static final String X_ATTR = "x";
    private static final String Y_ATTR = "y";
    private static final String SUBLOC_ID_ATTR = "sublocid";
    private static final String LOC_ID_ATTR = "locid";
    private static final String MAP_ID_ATTR = "mapid";
    private static final String ENTRANCE_ATTR = "entrance";
    private static final String EXIT_ATTR = "exit";

    private static final String SIBLINGS_TAG = "siblings";
    private static final String SIBLING_TAG = "sibling";
    private static final String SIBLING_ID_ATTR = "id";

    private static final String COUNTERPARTS_TAG = "counterparts";
    private static final String COUNTERPART_TAG = "counterpart";
    private static final String COUNTERPART_ID_ATTR = "id";

    private static final String TRUE_VALUE = "true";

    /**
     * Type attribute values that parsePointType maps to PointType; any other value gives UNKNOWN.
     */
    private final class PointTypeNames {
        public static final String SUB_LOC_ENTRANCE_TYPE = "sub-loc-entrance";
        public static final String MID_POINT_TYPE = "mid-point";
        public static final String MALL_ENTRANCE_TYPE = "mall-entrance";
        public static final String STAIRS_TYPE = "stairs";
        public static final String ONE_WAY_TYPE = "one-way";
    }

    /**
     * Source of the archive bytes; decompress reads it to the end and closes it through the
     * ZipInputStream.
     */
    private InputStream input;
    /**
     * Directory that decompress writes into and parseBundle reads project.xml, images and
     * level_<n> tiles from.
     */
    private File baseDir;

    /**
     * Set by parsePoint once any point other than a sublocation entrance has no siblings, no
     * counterparts and is not an exit-only point; parse clears it before each run.
     */
    private boolean hasUnlinkedPoint = false;
    /**
     * Set by parsePoint when a point of any type other than SUBLOC_ENTRANCE is parsed.
     */
    private boolean hasNonSublocPoint = false;

    /**
     * Constructor
     *
     * @param input   the zipped map bundle file
     * @param baseDir the directory to decompress to
     */
    public MapBundleParser(File input, File baseDir) throws IOException {
        // Opens the file immediately, so a missing file fails here with FileNotFoundException
        // rather than in decompress.
        this(new FileInputStream(input), baseDir);
    }

    /**
     * Constructor
     *
     * @param input   a stream which produces the bytes of the zipped map bundle file
     * @param baseDir the directory to decompress to
     */
    public MapBundleParser(InputStream input, File baseDir) {
        this.input = input;
        this.baseDir = baseDir;
    }

    /**
     * Builds the bundle and marks it routable only when at least one point besides sublocation
     * entrances was parsed and none of those points is unlinked; for example, a single mid-point
     * with no siblings or counterparts makes the bundle not routable.
     */
    public MapBundle parse() throws IOException {
        try {
            hasUnlinkedPoint = false;

            MapBundle map = parseBundle();

            map.setRoutable(!hasUnlinkedPoint && hasNonSublocPoint);

            return map;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Decompresses a map bundle file
     *
     * @throws IOException        if an I/O error occurs decompressing the file
     * @throws FileNotFoundException if an I/O error occurs decompressing the file
     */
    public void decompress() throws IOException, FileNotFoundException {
        byte[] buf = new byte[BUFFER_SIZE];
        ZipInputStream in = new ZipInputStream(input);

        OutputStream out;

        // The canonical form resolves segments such as .., so the prefix test below compares
        // resolved locations rather than raw entry names.
        String basePath = baseDir.getCanonicalPath();

        try {
            // iterate through each entry in the archive
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // get the full path relative to baseDir of the entry
                File f = new File(baseDir, entry.getName());

                // reject entries that would be written outside baseDir
                String entryPath = f.getCanonicalPath();
                // The separator suffix matters: with base /data/map, an entry resolving to
                // /data/map2/x starts with /data/map but not /data/map/, so it is rejected, and an
                // entry of ../x resolving to /data/x fails as well.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                    throw new IOException("entry outside target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    // this entry is a directory; ensure it is created
                    mkdirs(f);
                } else {
                    // this entry is a file; ensure its containing directory exists
                    mkdirs(f.getParentFile());

                    // create the file and copy the contents of the stream into it
                    out = new FileOutputStream(f);
                    try {
                        // Copies only the current entry, because ZipInputStream returns -1 at the
                        // end of each entry until getNextEntry advances to the next one.
                        copyStream(in, out, buf);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            // Closing the zip stream also closes the underlying input stream.
            in.close();
        }
    }

    /**
     * Copies until read returns 0 or -1; the caller owns the buffer, so one allocation serves
     * every entry.
     */
    private static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        int rcount = in.read(buf);
        while (rcount > 0) {
            out.write(buf, 0, rcount);
            rcount = in.read(buf);
        }
    }

    /**
     * Does nothing when the path already exists; otherwise it creates all missing parents and
     * throws if creation fails.
     */
    public static void mkdirs(File f) throws IOException {
        if (!f.exists()) {
            if (!f.mkdirs()) {
                throw new IOException("can not create " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Parses project.xml into levels, then resolves sibling links once every level exists.
     */
    private MapBundle parseBundle() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // resolve external entities to nothing so the bundle cannot pull in other resources
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        // The root project.xml is preferred and default/project.xml is the fallback; if neither
        // exists, builder.parse throws.
        File projectFile = new File(baseDir, "project.xml");
        if (!projectFile.exists()){
            projectFile = new File(baseDir, "default/project.xml");
        }

        Document doc = builder.parse(projectFile);
        doc.getDocumentElement().normalize();

        MapBundle bundle = new MapBundle();

        Element root = doc.getDocumentElement();
        // A missing version attribute yields an empty string, which Float.parseFloat rejects with
        // NumberFormatException.
        bundle.setVersion(Float.parseFloat(root.getAttribute("version")));

        bundle.setId(parseStoreId(root));
        // An id of -1 means no usable storeid; the bundle then gets a single level 1 built from
        // default/default.png at a fixed 614 by 576 size, and the floors element is not read.
        if (bundle.getId() == -1) {

            MapLevel map = new MapLevel();
            int width = 614;
            int height = 576;
            map.setSize(width, height);
            MapLayer layer = SlicedImageLoader.createLayer(new File(baseDir, "default/default.png").getPath(), width, height);
            map.setLayer(layer);
            map.setName("default/default.png");
            map.setLevel(1);
            bundle.addLevel(map);
        } else {
            // Only the first floors element is used, and floor elements anywhere beneath it are
            // added in document order.
            Element floorsNode = (Element) root.getElementsByTagName(FLOORS_TAG).item(0);
            NodeList floorNodes = floorsNode.getElementsByTagName(FLOOR_TAG);

            for (int i = 0; i < floorNodes.getLength(); i++) {
                MapLevel map = parseFloor((Element) floorNodes.item(i));
                bundle.addLevel(map);
            }
        }
        // materialize linked points
        for (int i = 0; i < bundle.getLevelCount(); i++) {
            MapLevel map = bundle.getLevel(i);
            for (MapPoint mp : map.getPoints()) {
                mp.resolveSiblings(bundle);
            }
        }
        return bundle;
    }

    /**
     * Returns the first non-empty comma-separated id from the text of the first storeid element,
     * or -1 when there is none; for example, 12,15 gives 12 and ,7 gives 7.
     */
    private int parseStoreId(Element root) {
        NodeList storeIdNodes = root.getElementsByTagName(STORE_ID_TAG);
        String storeId = "";

        try {
            if (storeIdNodes.getLength() > 0) {
                // An empty storeid element has no child node, so item(0) is null; the resulting
                // NullPointerException is caught here, which leaves storeId empty and the result
                // -1.
                storeId = storeIdNodes.item(0).getChildNodes().item(0).getNodeValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] ids = storeId.split(",");
        List<Integer> intIds = new LinkedList<Integer>();
        for (int j = 0; j < ids.length; j++) {
            if (ids[j] != null && !ids[j].equalsIgnoreCase("")) {
                // A non-numeric piece, such as a space-padded id, throws NumberFormatException,
                // and this method does not catch it.
                intIds.add(Integer.valueOf(ids[j]));
            }
        }

        return intIds.size() > 0 ? intIds.get(0) : -1;
    }

    private MapLevel parseFloor(Element node) {
        MapLevel map = new MapLevel();
        // The level attribute must be an integer; it becomes the level number used for the
        // level_<n> tile directory and is passed to every point on the floor.
        int level = Integer.valueOf(node.getAttribute(LEVEL_ATTR));
        map.setLevel(level);

        parseBackground(node, map);
        parseControlPoints(node, map);

        return map;
    }

    private void parseBackground(Element floorNode, MapLevel map) {
        // getElementsByTagName searches all descendants, so the first background-image anywhere
        // inside the floor is used.
        Element backgroundNode = (Element) floorNode.getElementsByTagName(BACKGROUND_IMAGE_TAG).item(0);

        if (backgroundNode != null) {
            String sWidth = backgroundNode.getAttribute(WIDTH_ATTR);
            String sHeight = backgroundNode.getAttribute(HEIGHT_ATTR);

            // The element must hold text only, because readText returns a child element instead of
            // a String when one is present.
            String name = (String) readText(backgroundNode);
            map.setName(name);

            // getAttribute returns "" rather than null, so a missing width or height leaves the
            // level without a size or layer.
            if (sWidth.length() > 0 && sHeight.length() > 0) {
                float width = Float.valueOf(sWidth);
                float height = Float.valueOf(sHeight);

                map.setSize(width, height);

                MapLayer layer;
                // Pre-sliced tiles in level_<n> (e.g. level_2 for floor 2) take precedence. The
                // named image is used only when loadSlicedMap returns null. Sizes are truncated,
                // so 614.9 becomes 614.
                layer = SlicedImageLoader.loadSlicedMap(new File(baseDir, "level_" + map.getLevel()).getPath(), (int) width, (int) height);
                if (layer == null) {
                    layer = SlicedImageLoader.createLayer(new File(baseDir, name).getPath(), (int) width, (int) height);
                }
                map.setLayer(layer);
            }
        }

        Element northNode = (Element) floorNode.getElementsByTagName(NORTH_ORIENTATION_TAG).item(0);
        if (northNode != null) {
            // An empty north-orientation element gives an empty string, which Float.valueOf
            // rejects.
            String sNorth = (String) readText(northNode);
            // The north-orientation text is parsed as a float.
            map.setNorthOrientation(Float.valueOf(sNorth));
        }
    }

    /**
     * Returns the first child element it meets, even after text was collected; otherwise it joins
     * all text and CDATA children and trims the result, so <a> x </a> gives x. Comments and other
     * node types are skipped.
     */
    private Object readText(Element node) {
        NodeList childNodes = node.getChildNodes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return n;
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    sb.append(n.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    /**
     * Only the first control-points element is read, and points for which parsePoint returns null
     * (those of unknown type) are dropped.
     */
    private void parseControlPoints(Element floorNode, MapLevel map) {
        NodeList pointList = floorNode.getElementsByTagName(CONTROL_POINTS_TAG);
        if (pointList.getLength() > 0) {
            NodeList pointNodes = ((Element) pointList.item(0)).getElementsByTagName(POINT_TAG);

            for (int i = 0; i < pointNodes.getLength(); i++) {
                MapPoint point = parsePoint((Element) pointNodes.item(i), map.getLevel());

                if (point != null) {
                    map.addPoint(point);
                }
            }
        }
    }

    /**
     * Returns null for an unknown type, but the id is parsed first, so even an unknown point needs
     * a numeric id attribute; points of every other type also need numeric x and y.
     */
    private MapPoint parsePoint(Element node, int level) {
        MapPoint point = null;

        PointType pointType = parsePointType(node.getAttribute(TYPE_ATTR));
        int id = Integer.valueOf(node.getAttribute(ID_ATTR));

        if (pointType != PointType.UNKNOWN) {
            String ptX = node.getAttribute(X_ATTR);
            String ptY = node.getAttribute(Y_ATTR);

            float x = new Float(ptX);
            float y = new Float(ptY);

            List<Integer> sublocations = new LinkedList<Integer>();
            List<Integer> locations = new LinkedList<Integer>();
            Integer mapid = null;

            // Location, sublocation and map ids are read only for sublocation entrances; other
            // points keep empty lists and a null map id.
            if (pointType == PointType.SUBLOC_ENTRANCE) {
                String subLoc = node.getAttribute(SUBLOC_ID_ATTR);
                if (!subLoc.equals("")) {
                    // Empty pieces between commas are skipped, so 3,,4 gives [3, 4].
                    String[] subLocAttribute = subLoc.split(",");
                    for (int i = 0; i < subLocAttribute.length; i++) {
                        if (subLocAttribute[i] != null && !subLocAttribute[i].equalsIgnoreCase("")) {
                            sublocations.add(Integer.valueOf(subLocAttribute[i]));
                        }
                    }
                }

                subLoc = node.getAttribute(LOC_ID_ATTR);
                if (!subLoc.equals("")) {
                    String[] subLocAttribute = subLoc.split(",");
                    for (int i = 0; i < subLocAttribute.length; i++) {
                        if (subLocAttribute[i] != null && !subLocAttribute[i].equalsIgnoreCase("")) {
                            locations.add(Integer.valueOf(subLocAttribute[i]));
                        }
                    }
                }

                subLoc = node.getAttribute(MAP_ID_ATTR);
                if (subLoc != null && !subLoc.equals("")) {
                    mapid = Integer.valueOf(subLoc);
                }
            }

            boolean entrance = false, exit = false;

            // Entrance and exit are read only for mall entrances, and each is true only for the
            // exact lowercase value true.
            if (pointType == PointType.MALL_ENTRANCE) {
                String entranceValue = node.getAttribute(ENTRANCE_ATTR);
                String exitValue = node.getAttribute(EXIT_ATTR);

                if (entranceValue != null && entranceValue.equals(TRUE_VALUE)) {
                    entrance = true;
                }

                if (exitValue != null && exitValue.equals(TRUE_VALUE)) {
                    exit = true;
                }
            }

            List<Integer> siblings = new LinkedList<Integer>();
            // Only the first siblings element below the point is read, and each sibling must carry
            // a numeric id.
            NodeList siblingsList = node.getElementsByTagName(SIBLINGS_TAG);
            if (siblingsList.getLength() > 0) {
                NodeList siblingNodes = ((Element) siblingsList.item(0)).getElementsByTagName(SIBLING_TAG);
                if (siblingNodes != null) {
                    for (int i = 0; i < siblingNodes.getLength(); i++) {
                        siblings.add(Integer.valueOf(((Element) siblingNodes.item(i)).getAttribute(SIBLING_ID_ATTR)));
                    }
                }
            }

            List<Integer> counterparts = new LinkedList<Integer>();
            NodeList counterpartsList = node.getElementsByTagName(COUNTERPARTS_TAG);
            if (counterpartsList.getLength() > 0) {
                NodeList counterpartNodes = ((Element) counterpartsList.item(0)).getElementsByTagName(COUNTERPART_TAG);
                if (counterpartNodes != null) {
                    for (int i = 0; i < counterpartNodes.getLength(); i++) {
                        counterparts.add(Integer.valueOf(((Element) counterpartNodes.item(i)).getAttribute(COUNTERPART_ID_ATTR)));
                    }
                }
            }

            // The exit test reduces to "not exit, or entrance", so an exit-only mall entrance
            // passes it by. Such a point, and any sublocation entrance, may lack siblings and
            // counterparts without marking the bundle unlinked.
            if ((!hasUnlinkedPoint)
                    && (siblings.size() == 0)
                    && (counterparts.size() == 0)
                    && ((!exit) || (exit && entrance))
                    && pointType != PointType.SUBLOC_ENTRANCE) {
                hasUnlinkedPoint = true;
            }

            if (pointType != PointType.SUBLOC_ENTRANCE) {
                hasNonSublocPoint = true;
            }

            point = new MapPoint(x, y, id, pointType, sublocations, locations, mapid, siblings, counterparts,
                    entrance, exit, level);
        }

        return point;
    }

    /**
     * Matching is exact and case-sensitive, so null or any unlisted value, such as Stairs, gives
     * UNKNOWN.
     */
    private static PointType parsePointType(String type) {
        PointType retval = PointType.UNKNOWN;
        if (type != null) {
            if (type.equals(PointTypeNames.SUB_LOC_ENTRANCE_TYPE)) {
                retval = PointType.SUBLOC_ENTRANCE;
            } else if (type.equals(PointTypeNames.MID_POINT_TYPE)) {
                retval = PointType.MID_POINT;
            } else if (type.equals(PointTypeNames.MALL_ENTRANCE_TYPE)) {
                retval = PointType.MALL_ENTRANCE;
            } else if (type.equals(PointTypeNames.STAIRS_TYPE)) {
                retval = PointType.STAIR;
            } else if (type.equals(PointTypeNames.ONE_WAY_TYPE)) {
                retval = PointType.ONE_WAY;
            }
        }
        return retval;
    }
}
