/*
 * Timer task that clears its ArticleScreen's dirty flag and repaints it while holding a shared
 * string-literal lock.
 */
package unnamed;

import java.util.TimerTask;

public final class CloseTask extends TimerTask
{
    public ArticleScreen owner;

    public CloseTask(final ArticleScreen owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        synchronized ("Northwind")
        {
            this.owner.dirty = false;
            this.owner.flushScreen();
        }
    }
}
