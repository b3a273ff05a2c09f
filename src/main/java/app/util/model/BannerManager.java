package app.util.model;

/**
 * Stand-in for the ad banners: it fetches nothing remote and has no banner to show.
 */
public class BannerManager {

    public enum Type {
        InnerBanner
    }

    private long lastUpdate;

    /**
     * Refreshes the banner list; the stand-in has none to load and only notes the time.
     */
    public void update() {
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * @return Whether a banner of the type is shown: never, as there are none.
     */
    public boolean requestBanner(Type type) {
        return false;
    }
}
