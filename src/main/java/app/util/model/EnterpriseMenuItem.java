package app.util.model;

/**
 * A web page of the trade tab's enterprise menu: its title and link in the screen's language.
 */
public class EnterpriseMenuItem {

    private String title;
    private String url;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
