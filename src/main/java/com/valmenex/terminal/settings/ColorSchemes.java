/*
 * Holds a fixed set of terminal color schemes and two lookups over them. Each scheme is a static
 * ColorScheme built from a display name and 21 packed color ints. All state is static and is
 * filled during class initialization, in this order: the scheme fields, then the schemes list,
 * then the static block. The static block fills schemeNames, derives the lowercase-keyed
 * canonicalNames map from it, and registers 18 schemes in schemes. findByName searches schemes by
 * exact name and falls back to Terminal Basic, while canonicalName fixes letter case only for the
 * 11 names in schemeNames.
 */
package com.valmenex.terminal.settings;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used only through static members, so everything is ready as soon as the class is first touched.
 */
public final class ColorSchemes {
    /**
     * Each constant except DEFAULT names one scheme below; findByName matches that exact spelling,
     * and the ones also put in schemeNames become the values of canonicalNames.
     */
    private static final String DEFAULT = "Default";
    private static final String VAUGHN = "Vaughn";
    private static final String SILVER_AEROGEL = "Silver Aerogel";
    private static final String DARK_PASTEL = "Dark Pastel";
    private static final String DESERT = "Desert";
    private static final String SYMFONIC = "Symfonic";
    private static final String PRO = "Pro";
    private static final String KIBBLE = "Kibble";
    private static final String IDLETOES = "idleToes";
    private static final String RED_SANDS = "Red Sands";
    private static final String NOVEL = "Novel";
    private static final String MAN_PAGE = "Man Page";
    private static final String GRASS = "Grass";
    private static final String OCEAN = "Ocean";
    private static final String TERMINAL_BASIC = "Terminal Basic";
    private static final String HOMEBREW = "Homebrew";
    private static final String ZENBURN = "Zenburn";
    private static final String SOLARIZED_DARK = "Solarized Dark";
    private static final String SOLARIZED_LIGHT = "Solarized Light";

    /**
     * Public and mutable, filled with 11 names in the static block. canonicalNames is derived from
     * it only once, so a name added later gets no canonical mapping. The seven schemes registered
     * in schemes but absent here, such as Desert or Zenburn, are found by findByName yet yield
     * null from canonicalName.
     */
    public static final List<String> schemeNames = new ArrayList<String>();

    /**
     * Maps each schemeNames entry in lowercase to its registered spelling, for example "solarized
     * dark" to "Solarized Dark"; a later name with the same lowercase key would overwrite the
     * earlier one.
     */
    private static final Map<String, String> canonicalNames = new HashMap<String, String>();

    /**
     * Scans schemes in list order and returns the first whose name equals the argument exactly, so
     * the match is case-sensitive: "Grass" returns the grass scheme, while "grass" matches nothing
     * and returns Terminal Basic. Passing user input through canonicalName first corrects the case
     * for listed names.
     */
    public static ColorScheme findByName(String name) {
        for (ColorScheme colorScheme : schemes) {
            if (colorScheme.getName().equals(name)) {
                return colorScheme;
            }
        }
        // Any name with no match, including "Default", returns terminalBasic rather than null;
        // fallbackName returns that same scheme's name.
        return terminalBasic;
    }

    /**
     * Returns the name of the scheme that findByName falls back to, so a setting reset to this
     * value resolves to the same scheme by exact match.
     */
    public static String fallbackName() {
        return TERMINAL_BASIC;
    }

    /**
     * A non-empty name is lowercased with the default locale and looked up in canonicalNames:
     * "OCEAN" becomes "Ocean", while "Desert" becomes null because Desert is not in schemeNames.
     * Null or empty input is returned exactly as given.
     */
    public static String canonicalName(String name) {
        return !TextUtils.isEmpty(name) ? canonicalNames.get(name.toLowerCase()) : name;
    }

    /**
     * Returns "Default", a name no scheme here carries: findByName resolves it to Terminal Basic
     * and canonicalName maps it to null.
     */
    public static String defaultName() {
        return DEFAULT;
    }

    /**
     * Each constructor call takes the scheme name and then 21 color ints. Color.rgb packs opaque
     * ARGB as 0xff000000 | r<<16 | g<<8 | b, so Color.rgb(37, 35, 78) is 0xff25234e. Vaughn is
     * registered in schemes but not in schemeNames.
     */
    private static final ColorScheme vaughn = new ColorScheme(
            VAUGHN,
            Color.rgb(37, 35, 78),
            Color.rgb(181, 213, 255),
            Color.rgb(255, 85, 85),
            Color.rgb(36, 35, 79),
            Color.rgb(112, 144, 128),
            Color.rgb(112, 80, 80),
            Color.rgb(220, 163, 163),
            Color.rgb(96, 180, 138),
            Color.rgb(96, 180, 138),
            Color.rgb(223, 175, 143),
            Color.rgb(240, 223, 175),
            Color.rgb(85, 85, 255),
            Color.rgb(85, 85, 255),
            Color.rgb(240, 140, 195),
            Color.rgb(236, 147, 211),
            Color.rgb(140, 208, 211),
            Color.rgb(147, 224, 227),
            Color.rgb(112, 144, 128),
            Color.WHITE,
            Color.rgb(220, 220, 204),
            Color.rgb(255, 94, 125));

    /**
     * Mixes Color.rgb with framework constants; Color.BLACK is 0xff000000 and Color.BLUE is
     * 0xff0000ff, the same ints that Color.rgb(0, 0, 0) and Color.rgb(0, 0, 255) produce.
     */
    private static final ColorScheme silverAerogel = new ColorScheme(
            SILVER_AEROGEL,
            Color.rgb(0x91, 0x91, 0x91),
            Color.rgb(0x65, 0x66, 0x8a),
            Color.rgb(0xd9, 0xd9, 0xd9),
            Color.BLACK,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x99, 0x00, 0x00),
            Color.rgb(0xe5, 0x00, 0x00),
            Color.rgb(0x00, 0xa6, 0x00),
            Color.rgb(0x00, 0xd9, 0x00),
            Color.rgb(0x99, 0x99, 0x00),
            Color.rgb(0xe5, 0xe5, 0x00),
            Color.rgb(0x00, 0x00, 0xb2),
            Color.BLUE,
            Color.rgb(0xb2, 0x00, 0xb2),
            Color.rgb(0xe5, 0x00, 0xe5),
            Color.rgb(0x00, 0xa6, 0xb2),
            Color.rgb(0x00, 0xe5, 0xe5),
            Color.rgb(0xbf, 0xbf, 0xbf),
            Color.rgb(0xe5, 0xe5, 0xe5),
            Color.BLACK,
            Color.WHITE);

    /**
     * Positions six through seventeen come as six pairs of equal colors, such as Color.rgb(255,
     * 85, 85) twice. Registered in schemes only, so canonicalName returns null for "Dark Pastel".
     */
    private static final ColorScheme darkPastel = new ColorScheme(
            DARK_PASTEL,
            Color.rgb(0, 0, 0),
            Color.rgb(181, 213, 255),
            Color.rgb(187, 187, 187),
            Color.rgb(0, 0, 0),
            Color.rgb(85, 85, 85),
            Color.rgb(255, 85, 85),
            Color.rgb(255, 85, 85),
            Color.rgb(85, 255, 85),
            Color.rgb(85, 255, 85),
            Color.rgb(255, 255, 85),
            Color.rgb(255, 255, 85),
            Color.rgb(85, 85, 255),
            Color.rgb(85, 85, 255),
            Color.rgb(255, 85, 255),
            Color.rgb(255, 85, 255),
            Color.rgb(85, 255, 255),
            Color.rgb(85, 255, 255),
            Color.rgb(187, 187, 187),
            Color.WHITE,
            Color.WHITE,
            Color.rgb(255, 94, 125));

    /**
     * Uses the same paired layout in positions six through seventeen, and positions eighteen to
     * twenty are all Color.WHITE; in schemes only.
     */
    private static final ColorScheme symfonic = new ColorScheme(
            SYMFONIC,
            Color.BLACK,
            Color.rgb(7, 54, 66),
            Color.rgb(220, 50, 47),
            Color.BLACK,
            Color.rgb(27, 29, 33),
            Color.rgb(220, 50, 47),
            Color.rgb(220, 50, 47),
            Color.rgb(86, 219, 58),
            Color.rgb(86, 219, 58),
            Color.rgb(255, 132, 0),
            Color.rgb(255, 132, 0),
            Color.rgb(0, 132, 212),
            Color.rgb(0, 132, 212),
            Color.rgb(183, 41, 217),
            Color.rgb(183, 41, 217),
            Color.rgb(204, 204, 255),
            Color.rgb(204, 204, 255),
            Color.WHITE,
            Color.WHITE,
            Color.WHITE,
            Color.rgb(255, 132, 0));

    /**
     * Shares positions four to eleven and thirteen to nineteen with terminalBasic, in the same hex
     * form; the first three colors, position twelve (0x1f, 0x08, 0xdb) and the last two differ.
     */
    private static final ColorScheme pro = new ColorScheme(
            PRO,
            Color.BLACK,
            Color.rgb(0x41, 0x41, 0x41),
            Color.rgb(0x4d, 0x4d, 0x4d),
            Color.BLACK,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x99, 0x00, 0x00),
            Color.rgb(0xe5, 0x00, 0x00),
            Color.rgb(0x00, 0xa6, 0x00),
            Color.rgb(0x00, 0xd9, 0x00),
            Color.rgb(0x99, 0x99, 0x00),
            Color.rgb(0xe5, 0xe5, 0x00),
            Color.rgb(0x1f, 0x08, 0xdb),
            Color.rgb(0x00, 0x00, 0xff),
            Color.rgb(0xb2, 0x00, 0xb2),
            Color.rgb(0xe5, 0x00, 0xe5),
            Color.rgb(0x00, 0xa6, 0xb2),
            Color.rgb(0x00, 0xe5, 0xe5),
            Color.rgb(0xbf, 0xbf, 0xbf),
            Color.rgb(0xe5, 0xe5, 0xe5),
            Color.rgb(0xf2, 0xf2, 0xf2),
            Color.rgb(0xff, 0xff, 0xff));

    /**
     * Every color is given through decimal Color.rgb with no framework constants; Color.rgb(255,
     * 255, 255) at position nineteen equals Color.WHITE. Registered in schemes only.
     */
    private static final ColorScheme kibble = new ColorScheme(
            KIBBLE,
            Color.rgb(14, 16, 10),
            Color.rgb(155, 166, 134),
            Color.rgb(159, 218, 156),
            Color.rgb(77, 77, 77),
            Color.rgb(90, 90, 90),
            Color.rgb(199, 0, 49),
            Color.rgb(240, 21, 120),
            Color.rgb(41, 207, 19),
            Color.rgb(108, 224, 92),
            Color.rgb(216, 227, 14),
            Color.rgb(243, 247, 158),
            Color.rgb(52, 73, 209),
            Color.rgb(151, 164, 247),
            Color.rgb(132, 0, 255),
            Color.rgb(196, 149, 240),
            Color.rgb(7, 152, 171),
            Color.rgb(104, 242, 224),
            Color.rgb(226, 209, 227),
            Color.rgb(255, 255, 255),
            Color.rgb(247, 247, 247),
            Color.rgb(202, 99, 29));

    /**
     * The name keeps its lowercase first letter, so findByName matches only "idleToes". The scheme
     * is not in schemeNames, so canonicalName cannot restore that spelling from another casing.
     */
    private static final ColorScheme idleToes = new ColorScheme(
            IDLETOES,
            Color.rgb(50, 50, 50),
            Color.rgb(91, 91, 91),
            Color.rgb(214, 214, 214),
            Color.rgb(50, 50, 50),
            Color.rgb(83, 83, 83),
            Color.rgb(210, 82, 82),
            Color.rgb(240, 112, 112),
            Color.rgb(127, 225, 115),
            Color.rgb(157, 255, 144),
            Color.rgb(255, 198, 109),
            Color.rgb(255, 228, 139),
            Color.rgb(64, 152, 255),
            Color.rgb(94, 183, 247),
            Color.rgb(245, 127, 255),
            Color.rgb(255, 157, 255),
            Color.rgb(190, 214, 255),
            Color.rgb(220, 244, 255),
            Color.rgb(238, 238, 236),
            Color.WHITE,
            Color.WHITE,
            Color.rgb(255, 255, 169));

    /**
     * Listed in both collections, so canonicalName("red sands") returns "Red Sands", which
     * findByName then resolves to this object.
     */
    private static final ColorScheme redSands = new ColorScheme(
            RED_SANDS,
            Color.rgb(0x79, 0x24, 0x1e),
            Color.rgb(0xa4, 0xa3, 0x90),
            Color.WHITE,
            Color.BLACK,
            Color.rgb(0x55, 0x55, 0x55),
            Color.rgb(0xff, 0x3f, 0x00),
            Color.rgb(0xbb, 0x00, 0x00),
            Color.rgb(0x00, 0xbb, 0x00),
            Color.rgb(0x00, 0xbb, 0x00),
            Color.rgb(0xe7, 0xb0, 0x00),
            Color.rgb(0xe7, 0xb0, 0x00),
            Color.rgb(0x00, 0x71, 0xff),
            Color.rgb(0x00, 0x71, 0xae),
            Color.rgb(0xbb, 0x00, 0xbb),
            Color.rgb(0xff, 0x55, 0xff),
            Color.rgb(0x00, 0xbb, 0xbb),
            Color.rgb(0x55, 0xff, 0xff),
            Color.rgb(0xbb, 0xbb, 0xbb),
            Color.rgb(0xff, 0xff, 0xff),
            Color.rgb(0xd7, 0xc9, 0xa7),
            Color.rgb(0xdf, 0xbd, 0x22));

    /**
     * Mixes hex and decimal arguments to Color.rgb; both produce the same packed int, so (0xdf,
     * 0xdb, 0xc3) equals Color.rgb(223, 219, 195).
     */
    private static final ColorScheme novel = new ColorScheme(
            NOVEL,
            Color.rgb(0xdf, 0xdb, 0xc3),
            Color.rgb(0xa4, 0xa3, 0x90),
            Color.rgb(115, 99, 90),
            Color.BLACK,
            Color.rgb(127, 127, 127),
            Color.rgb(204, 0, 0),
            Color.rgb(204, 0, 0),
            Color.rgb(0, 150, 0),
            Color.rgb(0, 150, 0),
            Color.rgb(208, 107, 0),
            Color.rgb(208, 107, 0),
            Color.rgb(0, 0, 204),
            Color.rgb(0, 0, 204),
            Color.rgb(204, 0, 204),
            Color.rgb(204, 0, 204),
            Color.rgb(0, 135, 204),
            Color.rgb(0, 134, 203),
            Color.rgb(204, 204, 204),
            Color.WHITE,
            Color.rgb(59, 35, 34),
            Color.rgb(142, 42, 25));

    /**
     * Written in decimal and ends with two Color.BLACK values; reachable through canonicalName as
     * "Man Page".
     */
    private static final ColorScheme manPage = new ColorScheme(
            MAN_PAGE,
            Color.rgb(254, 244, 156),
            Color.rgb(164, 201, 205),
            Color.rgb(127, 127, 127),
            Color.BLACK,
            Color.rgb(102, 102, 102),
            Color.rgb(204, 0, 0),
            Color.rgb(229, 0, 0),
            Color.rgb(0, 166, 0),
            Color.rgb(0, 217, 0),
            Color.rgb(153, 153, 0),
            Color.rgb(229, 229, 0),
            Color.rgb(0, 0, 178),
            Color.rgb(0, 0, 255),
            Color.rgb(178, 0, 178),
            Color.rgb(229, 0, 229),
            Color.rgb(0, 166, 178),
            Color.rgb(0, 229, 229),
            Color.rgb(204, 204, 204),
            Color.rgb(229, 229, 229),
            Color.BLACK,
            Color.BLACK);

    /**
     * First in schemeNames but third in schemes; the two orders are set independently in the
     * static block.
     */
    private static final ColorScheme grass = new ColorScheme(
            GRASS,
            Color.rgb(0x13, 0x77, 0x3c),
            Color.rgb(0xb6, 0x49, 0x26),
            Color.rgb(0x8c, 0x28, 0x00),
            Color.BLACK,
            Color.rgb(0x55, 0x55, 0x55),
            Color.rgb(0xbb, 0x00, 0x00),
            Color.rgb(0xbb, 0x00, 0x00),
            Color.rgb(0x00, 0xbb, 0x00),
            Color.rgb(0x00, 0xbb, 0x00),
            Color.rgb(0xe7, 0xb0, 0x00),
            Color.rgb(0xe7, 0xb0, 0x00),
            Color.rgb(0x00, 0x00, 0xa3),
            Color.rgb(0x00, 0x00, 0xbb),
            Color.rgb(0x95, 0x00, 0x61),
            Color.rgb(0xff, 0x55, 0xff),
            Color.rgb(0x00, 0xbb, 0xbb),
            Color.rgb(0x55, 0xff, 0xff),
            Color.rgb(0xbb, 0xbb, 0xbb),
            Color.rgb(0xff, 0xff, 0xff),
            Color.rgb(0xff, 0xf0, 0xa5),
            Color.rgb(0xff, 0xb0, 0x3b));

    /**
     * Matches terminalBasic in positions three to nineteen. It differs only in the first two
     * colors and the last two, which are Color.WHITE here instead of Color.BLACK.
     */
    private static final ColorScheme ocean = new ColorScheme(
            OCEAN,
            Color.rgb(0x22, 0x4f, 0xbc),
            Color.rgb(0x21, 0x6d, 0xff),
            Color.rgb(127, 127, 127),
            Color.BLACK,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x99, 0x00, 0x00),
            Color.rgb(0xe5, 0x00, 0x00),
            Color.rgb(0x00, 0xa6, 0x00),
            Color.rgb(0x00, 0xd9, 0x00),
            Color.rgb(0x99, 0x99, 0x00),
            Color.rgb(0xe5, 0xe5, 0x00),
            Color.rgb(0x00, 0x00, 0xb2),
            Color.rgb(0x00, 0x00, 0xff),
            Color.rgb(0xb2, 0x00, 0xb2),
            Color.rgb(0xe5, 0x00, 0xe5),
            Color.rgb(0x00, 0xa6, 0xb2),
            Color.rgb(0x00, 0xe5, 0xe5),
            Color.rgb(0xbf, 0xbf, 0xbf),
            Color.rgb(0xe5, 0xe5, 0xe5),
            Color.WHITE,
            Color.WHITE);

    /**
     * The object findByName returns when no name matches. Like every scheme field, it must be
     * assigned before the static block adds it to schemes, which its place above the block
     * ensures.
     */
    private static final ColorScheme terminalBasic = new ColorScheme(
            TERMINAL_BASIC,
            Color.WHITE,
            Color.rgb(0xab, 0xdf, 0xf3),
            Color.rgb(127, 127, 127),
            Color.BLACK,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x99, 0x00, 0x00),
            Color.rgb(0xe5, 0x00, 0x00),
            Color.rgb(0x00, 0xa6, 0x00),
            Color.rgb(0x00, 0xd9, 0x00),
            Color.rgb(0x99, 0x99, 0x00),
            Color.rgb(0xe5, 0xe5, 0x00),
            Color.rgb(0x00, 0x00, 0xb2),
            Color.rgb(0x00, 0x00, 0xff),
            Color.rgb(0xb2, 0x00, 0xb2),
            Color.rgb(0xe5, 0x00, 0xe5),
            Color.rgb(0x00, 0xa6, 0xb2),
            Color.rgb(0x00, 0xe5, 0xe5),
            Color.rgb(0xbf, 0xbf, 0xbf),
            Color.rgb(0xe5, 0xe5, 0xe5),
            Color.BLACK,
            Color.BLACK);

    /**
     * Differs from terminalBasic only in positions one to three and in the last two, which are
     * Color.GREEN (0xff00ff00).
     */
    private static final ColorScheme homebrew = new ColorScheme(
            HOMEBREW,
            Color.BLACK,
            Color.rgb(0x08, 0x38, 0x05),
            Color.rgb(0x23, 0xff, 0x18),
            Color.BLACK,
            Color.rgb(0x66, 0x66, 0x66),
            Color.rgb(0x99, 0x00, 0x00),
            Color.rgb(0xe5, 0x00, 0x00),
            Color.rgb(0x00, 0xa6, 0x00),
            Color.rgb(0x00, 0xd9, 0x00),
            Color.rgb(0x99, 0x99, 0x00),
            Color.rgb(0xe5, 0xe5, 0x00),
            Color.rgb(0x00, 0x00, 0xb2),
            Color.rgb(0x00, 0x00, 0xff),
            Color.rgb(0xb2, 0x00, 0xb2),
            Color.rgb(0xe5, 0x00, 0xe5),
            Color.rgb(0x00, 0xa6, 0xb2),
            Color.rgb(0x00, 0xe5, 0xe5),
            Color.rgb(0xbf, 0xbf, 0xbf),
            Color.rgb(0xe5, 0xe5, 0xe5),
            Color.GREEN,
            Color.GREEN);

    /**
     * The last two arguments, Color.rgb(0xdc, 0xdc, 0xcc), equal the decimal Color.rgb(220, 220,
     * 204) at position eighteen, since 0xdc is 220 and 0xcc is 204.
     */
    private static final ColorScheme zenburn = new ColorScheme(
            ZENBURN,
            Color.rgb(0x3f, 0x3f, 0x3f),
            Color.rgb(0x21, 0x32, 0x2f),
            Color.rgb(115, 99, 90),
            Color.rgb(77, 77, 77),
            Color.rgb(112, 144, 128),
            Color.rgb(112, 80, 80),
            Color.rgb(220, 163, 163),
            Color.rgb(96, 180, 138),
            Color.rgb(195, 191, 159),
            Color.rgb(240, 223, 175),
            Color.rgb(224, 207, 159),
            Color.rgb(80, 96, 112),
            Color.rgb(148, 191, 243),
            Color.rgb(220, 140, 195),
            Color.rgb(236, 147, 211),
            Color.rgb(140, 208, 211),
            Color.rgb(147, 224, 227),
            Color.rgb(220, 220, 204),
            Color.WHITE,
            Color.rgb(0xdc, 0xdc, 0xcc),
            Color.rgb(0xdc, 0xdc, 0xcc));

    /**
     * Uses raw ARGB int literals instead of Color.rgb. The leading 0xff byte is the opaque alpha,
     * which makes each literal a negative Java int, the same form Color.rgb returns.
     */
    private static final ColorScheme solarizedDark = new ColorScheme(
            SOLARIZED_DARK,
            0xff002b36,
            0xff073642,
            0xff93a1a1,
            0xff073642,
            0xff002b36,
            0xffdc322f,
            0xffcb4b16,
            0xff859900,
            0xff586e75,
            0xffb58900,
            0xff657b83,
            0xff268bd2,
            0xff839496,
            0xffd33682,
            0xff6c71c4,
            0xff2aa198,
            0xff93a1a1,
            0xffeee8d5,
            0xfffdf6e3,
            0xff657b83,
            0xff93a1a1);

    /**
     * Positions four to twenty are identical to solarizedDark; only the first three colors and the
     * last one differ.
     */
    private static final ColorScheme solarizedLight = new ColorScheme(
            SOLARIZED_LIGHT,
            0xfffdf6e3,
            0xffeee8d5,
            0xff657b83,
            0xff073642,
            0xff002b36,
            0xffdc322f,
            0xffcb4b16,
            0xff859900,
            0xff586e75,
            0xffb58900,
            0xff657b83,
            0xff268bd2,
            0xff839496,
            0xffd33682,
            0xff6c71c4,
            0xff2aa198,
            0xff93a1a1,
            0xffeee8d5,
            0xfffdf6e3,
            0xff657b83,
            0xff586e75);

    /**
     * Registered in schemes only; Color.GREEN at position three is 0xff00ff00, the same as
     * Color.rgb(0, 255, 0).
     */
    private static final ColorScheme desert = new ColorScheme(
            DESERT,
            Color.rgb(0x33, 0x33, 0x33),
            Color.rgb(181, 213, 255),
            Color.GREEN,
            Color.rgb(0x4d, 0x4d, 0x4d),
            Color.rgb(85, 85, 85),
            Color.rgb(255, 43, 43),
            Color.rgb(255, 85, 85),
            Color.rgb(152, 251, 152),
            Color.rgb(85, 255, 85),
            Color.rgb(240, 230, 140),
            Color.rgb(255, 255, 85),
            Color.rgb(205, 133, 63),
            Color.rgb(135, 206, 255),
            Color.rgb(255, 222, 173),
            Color.rgb(255, 85, 255),
            Color.rgb(255, 160, 160),
            Color.rgb(255, 215, 0),
            Color.rgb(245, 222, 179),
            Color.WHITE,
            Color.WHITE,
            Color.rgb(255, 215, 0));

    /**
     * Sets the search order for findByName, which returns the first name match. Static
     * initializers run in textual order, so this list must be declared before the static block;
     * otherwise schemes.add would hit a null list.
     */
    private static final List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    static {
        schemeNames.add(GRASS);
        schemeNames.add(HOMEBREW);
        schemeNames.add(MAN_PAGE);
        schemeNames.add(NOVEL);
        schemeNames.add(OCEAN);
        schemeNames.add(PRO);
        schemeNames.add(RED_SANDS);
        schemeNames.add(SILVER_AEROGEL);
        schemeNames.add(TERMINAL_BASIC);
        schemeNames.add(SOLARIZED_DARK);
        schemeNames.add(SOLARIZED_LIGHT);

        // Runs after the adds above, so the map holds exactly these entries, keyed by the same
        // default-locale lowercase form that canonicalName looks up.
        for (String name : schemeNames) {
            canonicalNames.put(name.toLowerCase(), name);
        }

        // Adds 18 schemes. Each ColorScheme field is already assigned here because its initializer
        // comes earlier in the file; a field declared after this block would be added as null.
        schemes.add(darkPastel);
        schemes.add(desert);
        schemes.add(grass);
        schemes.add(homebrew);
        schemes.add(idleToes);
        schemes.add(kibble);
        schemes.add(manPage);
        schemes.add(novel);
        schemes.add(ocean);
        schemes.add(pro);
        schemes.add(redSands);
        schemes.add(silverAerogel);
        schemes.add(symfonic);
        schemes.add(terminalBasic);
        schemes.add(vaughn);
        schemes.add(zenburn);
        schemes.add(solarizedDark);
        schemes.add(solarizedLight);
    }
}
