// Stand-in for the StandOut floating-window library's flags: a small working replacement written
// from this project's callers (FloatWindow, SecondWindow); one bit per flag.
package wei.mark.standout.constants;

public class StandOutFlags {
    /** A drag on the window body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 0;
    /** Moves and resizes keep the window on the display. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 1;
    /** hide() keeps the window and posts the hidden notification instead of closing it. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
    /** Resizing keeps the width/height ratio set by Window.updateRatio. */
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 3;
    /** No focus indicator (this stand-in draws none anyway). */
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 4;
    /** A two-finger pinch on the window resizes it. */
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 5;
}
