package app.util.model;

/**
 * Stand-in for the ad banners: it fetches nothing remote and has no banner to show.
 */
public class BannerManager {

    public enum Type {
        InnerBanner
    }

    /**
     * Refreshes the banner list; the stand-in has none to load.
     */
    public void update() {
    }

    /**
     * @return Whether a banner of the type is shown: never, as there are none.
     */
    public boolean requestBanner(Type type) {
        return false;
    }
}
