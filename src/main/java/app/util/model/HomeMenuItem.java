package app.util.model;

/**
 * An entry of a menu list (home menu tabs, trade menu): a title (text or string resource), an
 * icon and the screen it opens.
 */
public class HomeMenuItem {

    private String title;
    private int titleResId = -1;
    private final int iconResId;
    private final boolean highlighted;
    private final boolean locked;
    private final Class<?> activityClass;
    private final int pageId;

    public HomeMenuItem(int titleResId, int iconResId, boolean highlighted, Class<?> activityClass) {
        this(titleResId, iconResId, highlighted, false, activityClass, -1);
    }

    /**
     * @param pageId The page that the screen opens with (extra "page_id").
     */
    public HomeMenuItem(int titleResId, int iconResId, boolean highlighted, Class<?> activityClass, int pageId) {
        this(titleResId, iconResId, highlighted, false, activityClass, pageId);
    }

    /**
     * @param locked True for an entry shown but not available to the user.
     */
    public HomeMenuItem(int titleResId, int iconResId, boolean highlighted, boolean locked, Class<?> activityClass) {
        this(titleResId, iconResId, highlighted, locked, activityClass, -1);
    }

    public HomeMenuItem(String title, int iconResId, boolean highlighted, Class<?> activityClass) {
        this(-1, iconResId, highlighted, false, activityClass, -1);
        this.title = title;
    }

    private HomeMenuItem(int titleResId, int iconResId, boolean highlighted, boolean locked, Class<?> activityClass, int pageId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.highlighted = highlighted;
        this.locked = locked;
        this.activityClass = activityClass;
        this.pageId = pageId;
    }

    /** The title's text, used when the title has no string resource (-1). */
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public int getTitleResId() { return titleResId; }
    public void setTitleResId(int titleResId) { this.titleResId = titleResId; }

    public int getIconResId() { return iconResId; }

    /** Shown in bold. */
    public boolean isHighlighted() { return highlighted; }

    public boolean isLocked() { return locked; }

    /** The screen that the entry opens, or null for an entry the menu handles itself. */
    public Class<?> getActivityClass() { return activityClass; }

    /** -1 when the screen opens without a page id. */
    public int getPageId() { return pageId; }
}
