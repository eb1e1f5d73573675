/*
 * Keeps a static queue of ItemRecord objects and drains it in order. processQueue drops each
 * enabled entry until it meets a disabled one, for which it builds and paints a FormRequestScreen
 * and stops. A labelled entry is not dropped: remove clears its image-cache entry by label and
 * leaves it queued, so the loop steps past it.
 */
package unnamed;

import java.util.Vector;

public final class ItemQueue
{
    public static Vector items;

    static
    {
        ItemQueue.items = new Vector(1, 1);
    }

    public static void add(final ItemRecord item)
    {
        ItemQueue.items.addElement(item);
    }

    public static void remove(final ItemRecord item)
    {
        if (item.label != null)
        {
            ImageCache.removeByUrl(item.label);
            return;
        }
        ItemQueue.items.removeElement(item);
    }

    public static void processQueue()
    {
        int n = 0;
        while (n < ItemQueue.items.size())
        {
            final ItemRecord element = (ItemRecord) ItemQueue.items.elementAt(n);
            // A disabled item halts the pass, leaving it and every later item queued.
            if (!element.enabled)
            {
                final FormRequestScreen form = new FormRequestScreen(element);
                form.paintFrame();
                break;
            }
            ItemQueue.remove(element);
            // A removed item shifts the next one into index n; only a kept (labelled) one is passed.
            if (element.label != null)
            {
                ++n;
            }
        }
    }

}
