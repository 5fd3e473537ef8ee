/*
 * Keeps process-wide caches of icon images keyed by an int code, plus a separate name-to-image
 * map. A code selects a base name table and entry, an optional theme folder and an optional strip
 * of a sprite sheet; buildIconPath turns it into a resource path, and getIcon loads, crops and
 * caches the result. setPinnedNames must run before any themable path is probed for a fallback
 * theme, since it loads the Image class used for the probe, and setThemes must supply the name
 * arrays before any lookup. Changing the theme empties every cache.
 */
package email40.app.icons;

import email40.app.account3.AttachmentCache;
import email40.app.resource2.ResourceLoader;
import email40.app.registry.ServiceRegistry;
import email40.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared icon cache
 */
public final class IconCache {
    private static Class imageClass;
    private static Object lock = new Object();
    private static Vector pinnedNames = new Vector();
    private static  String theme;
    private static  String fallbackTheme;
    private static  String[] primaryNames;
    private static  String[] secondaryNames;
    private static  String[] themeFolders;
    private static Hashtable icons = new Hashtable();
    private static Hashtable names = new Hashtable();
    private static Vector pins = new Vector();
    private static Hashtable cache = new Hashtable();
    private static Class loaderClass;

    /**
     * Throws NullPointerException if the Image class cannot be found. A different earlier vector
     * is emptied before it is replaced, so callers should not keep using the one they passed
     * before.
     */
    public static void setPinnedNames(Vector names) {
        if (imageClass == null) {
            try {
                imageClass = Class.forName("javax.microedition.lcdui.Image");
            } catch (ClassNotFoundException e) {
                throw new NullPointerException();
            }
        }
        synchronized (lock) {
            if (pinnedNames != null && pinnedNames != names) {
                pinnedNames.removeAllElements();
                pinnedNames = null;
                System.gc();
            }
            pinnedNames = names;
        }
    }

    public static void setThemes(String[] secondaryNames, String[] primaryNames, String[] themeFolders, String fallbackTheme) {
        synchronized (lock) {
            IconCache.primaryNames = primaryNames;
            IconCache.secondaryNames = secondaryNames;
            IconCache.themeFolders = themeFolders;
            IconCache.fallbackTheme = fallbackTheme;
        }
    }

    /**
     * Sets the top byte to 0x10 plus subIndex, which buildIconPath maps back to
     * themeFolders[subIndex]; for example subIndex 2 gives top byte 0x12, and 18 - 16 = 2. This
     * holds only while index fits in the low 24 bits.
     */
    public static int makeIconCode(int index, int subIndex) {
        return 0x10000000 + index + (subIndex << 24);
    }

    public static synchronized void clearAllCaches() {
        clearCaches();
        System.gc();
    }

    /**
     * Uses the class monitor rather than lock. Returns null when no bytes are cached for the name
     * or when they do not decode as an image.
     */
    public static synchronized Image loadImage(String name) {
        Image result = null;
        byte[] bytes = null;

        if ((bytes = AttachmentCache.getCachedBytes(name)) != null) {
            try {
                result = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static Image getIcon(int index) {
        synchronized (lock) {
            String m = null;
            /* True while the image came from the per-index cache entry */
            boolean hasIndex = true;
            Image r = null;
            // Bits 4-7 give how many equal-width strips the image is split into and bits 0-3 which
            // strip to return; for example max 4 on a 96-pixel-wide image gives 24-pixel strips,
            // and num 2 starts at x = 48.
            int max = (index >> 4) & 0xF;
            int num = index & 0xF;

            String base = getIconBase(index);
            if (!StringUtils.hasText(m = (String) names.get(String.valueOf(index)))) {
                m = buildIconPath(index, null, null);
                names.put(String.valueOf(index), m);
            }

            try {
                // A cropped strip is cached under the decimal index; only when that is absent is
                // the whole image looked up by its path, and hasIndex is then cleared so the strip
                // is cut and cached below.
                if ((r = (Image) icons.get(String.valueOf(index))) == null) {
                    r = (Image) icons.get(m);
                    hasIndex = false;
                }

                if (r == null) {
                    ResourceLoader loader;
                    // A registered ResourceLoader service takes precedence over loading directly
                    // from the application resources.
                    if ((loader = (ResourceLoader) ServiceRegistry.getService((loaderClass == null) ? (loaderClass = loadClass("email40.app.resource2.ResourceLoader")) : loaderClass)) != null) {
                        r = (Image) loader.load(m);
                    } else {
                        r = Image.createImage(m);
                    }

                    if (r != null) {
                        if (pinnedNames.indexOf(base) > -1) {
                            pins.addElement(m);
                        }
                        icons.put(m, r);
                    } else {
                        throw new IOException();
                    }
                }
            } catch (IOException e) {
                // Failures are not cached, so each later call for the same icon tries the load
                // again.
                return null;
            }

            if (max != 0 && !hasIndex) {
                int width = r.getWidth() / max;
                r = Image.createImage(r, width * num, 0, width, r.getHeight(), Sprite.TRANS_NONE);
                if (pinnedNames.indexOf(base) > -1) {
                    pins.addElement(String.valueOf(index));
                }
                icons.put(String.valueOf(index), r);
            }

            return r;
        }
    }

    /**
     * The first image stored under a name is kept; later puts for the same name, and null images,
     * are ignored.
     */
    public static void putNamedImage(Image image, String name) {
        boolean exists = false;
        for (Enumeration keys = cache.keys(); keys.hasMoreElements(); ) {
            if (name.equals(keys.nextElement())) {
                exists = true;
            }
        }

        if (!exists && image != null) {
            cache.put(name, image);
        }
    }

    public static Image getNamedImage(String name) {
        Image r = null;

        try {
            r = (Image) cache.get(name);
        } catch (Exception e) {
        }

        return r;
    }

    private static String getIconBase(int index) {
        String base = null;
        synchronized (lock) {
            // Bit 16 clear selects primaryNames and set selects secondaryNames; bits 8-15 give the
            // entry, and an entry out of range yields null.
            boolean であってる = (index & 0x10000) == 0;
            index = (index >> 8) & 0xFF;
            String[] names = であってる ? primaryNames : secondaryNames;
            base = index < names.length ? names[index] : null;
        }
        return base;
    }

    /**
     * Build path string used to locate requested icon.
     * @param index icon index
     * @return full path name to icon resource
     */
    public static String getIconPath(int index) {
        return buildIconPath(index, null, null);
    }

    public static String buildIconPath(int index, String files, String theme) {
        synchronized (lock) {
            boolean themable = (index & 0x10000) == 0;
            boolean hasIndex = false;
            int num = -1;
            final String base = getIconBase(index);
            StringBuffer icon = new StringBuffer("/email40/icons/");

            if (theme == null) {
                theme = IconCache.theme;
            }

            if (themable) {
                // A nonzero top nibble marks a theme override: the top byte minus 16 indexes
                // themeFolders, and a value outside its range keeps the current theme.
                hasIndex = (index & 0xF0000000) != 0;
                if (hasIndex) {
                    short k = (short) (index >>> 24);
                    num = k - 16;
                }
                if (num >= 0 && num < themeFolders.length) {
                    theme = themeFolders[num];
                }

                icon.append(theme);
                icon.append("/");
                icon.append(base);
                icon.append(".png");

                hasIndex = files == null;
                // When a listing is given, the path without its leading slash, lowercased and with
                // backslashes, must appear in it; otherwise the file is treated as possibly
                // missing.
                if (!hasIndex && files.indexOf(icon.toString().substring(1).toLowerCase().replace('/', '\\')) == -1) {
                    hasIndex = true;
                }

                if (hasIndex && StringUtils.hasText(fallbackTheme) && !fallbackTheme.equals(theme)) {
                    InputStream input = null;
                    // The fallback theme folder is used only when the themed file is absent from
                    // the resources.
                    if ((input = imageClass.getResourceAsStream(icon.toString())) == null) {
                        icon = new StringBuffer("/email40/icons/");
                        icon.append(fallbackTheme);
                        icon.append("/");
                        icon.append(base);
                        icon.append(".png");
                    } else {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                // Non-themable icons sit directly under the icons folder, with no theme segment.
                icon.append(base);
                icon.append(".png");
            }

            return icon.toString();
        }
    }

    public static void setTheme(String theme) {
        synchronized (lock) {
            // Caches are cleared only when the theme actually changes, so setting the current
            // theme again keeps loaded icons.
            if (IconCache.theme == null || !IconCache.theme.equals(theme)) {
                IconCache.theme = theme;
                clearCaches();
            }
        }
    }

    public static void clearCaches() {
        synchronized (lock) {
            boolean free = true;
            synchronized (lock) {
                icons.clear();
                names.clear();
                pins.removeAllElements();
                cache.clear();
            }
            System.gc();
        }
    }

    /**
     * A missing class is turned into NoClassDefFoundError so the failure stays unchecked.
     */
    private static Class loadClass(String className) {
        Class result;
        try {
            result = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }
}
