/*
 * Shared values for the switch controls: alpha levels, packed RGB colours with red in bits 16 to
 * 23, sizes, a scaling exponent, delimiter patterns, and the Scale and Mode enums. The private
 * constructor prevents instances.
 */
package ex.switchx.control;

public class Constants {

    public static final int DISABLED_ALPHA = 180;
    public static final int BACKGROUND_ALPHA = 120;

    public static final int ACTIVE_COLOR = 0x00 << 16 | 0x4C << 8 | 0xA8;
    public static final int INDICATED_COLOR = 0x68 << 16 | 0xA9 << 8 | 0xDC;
    public static final int FAULTY_COLOR = 0xFF << 16 | 0x21 << 8 | 0x21;

    public static final int STROKE_THICKNESS = 1;
    public static final double MIN_FONT_SIZE = 9;

    public static final int MARGIN_SIZE = 5;
    public static final int MIN_MARGIN_SIZE = 1;

    public static final double SCALE_EXPONENT = 0.8;

    /**
     * Regex that splits on a semicolon with any surrounding whitespace, so "a ; b" yields a and b.
     */
    public static final String PATH_DELIMITER = "\\s*;\\s*";
    /**
     * Splits on ->, on a comma, or on the word to between whitespace, so "1 to 2" yields 1 and 2.
     */
    public static final String CHANNEL_DELIMITER = "\\s*(->|,|\\sto\\s)\\s*";

    public enum Scale {
        Tiny(0.25),
        Small(0.5),
        Medium(0.75),
        Large(1.0);

        private final double value;

        Scale(double value) {
            this.value = value;
        }
        public double doubleValue() {
            return value;
        }

        public static Scale DEFAULT = Small;
    }

    public enum Mode {
        DISPLAY,
        ACTIVE,
        PASSIVE
    }

    private Constants() {}
}
