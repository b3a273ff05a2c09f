package app.util.model;

/**
 * A news headline or story of the quote server ("9", "10", "11"); in the trade menu also a web
 * page entry (title and url).
 */
public class NewsItem {

    private String newsId;
    private String dateTime;
    private String title;
    private String content;
    private String url;
    private int totalPages;

    public void setNewsId(String newsId) { this.newsId = newsId; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public void setContent(String content) { this.content = content; }

    /** The page of the entry; null for a plain headline. */
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public void setTotalPages(int totalPages) { this.totalPages = totalPages; }
}
