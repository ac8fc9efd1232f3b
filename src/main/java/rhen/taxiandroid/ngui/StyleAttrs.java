/*
 * Holds the styleable attribute array and index that IconPreference passes to
 * obtainStyledAttributes.
 */
package rhen.taxiandroid.ngui;

public final class StyleAttrs {
    public static final class Styleable {
        public static final int[] IconPreference=new int[] {
                0x7f010000
        };
        public static final int IconPreference_icon=0;
    }
}
