package unnamed;

import java.util.TimerTask;

/**
 * A timer task that issues a delayed request for the given feed.
 */
public final class FetchTask extends TimerTask
{
    private String url;
    private String label;

    /**
     * Create the timer task controlling feed loading.
     * 
     * @param url
     *            the feed
     * @param label
     *            the label passed with the request
     */
    public FetchTask(String url, String label)
    {
        this.url = url;
        this.label = label;
    }

    /**
     * Passes the request on to the pager of the page list.
     */
    public final void run()
    {
        // Type 2 is passed with the request along with the label and feed given when the task was
        // created.
        App.categoriesScreen.pager.load(label, 2, url);
    }
}
