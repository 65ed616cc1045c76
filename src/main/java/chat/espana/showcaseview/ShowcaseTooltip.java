package chat.espana.showcaseview;

/**
 * Holds only the alignment and side enums, no state.
 */
public class ShowcaseTooltip {
    public enum ALIGN {START, CENTER, END}
    public enum Position {LEFT, RIGHT, TOP, BOTTOM}
}
