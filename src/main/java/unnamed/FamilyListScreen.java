package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The paper list: one row per paper of the family, with its logo, and a "new" mark on papers the
 * last update added. Choosing a row opens that paper.
 */
public final class FamilyListScreen extends BaseScreen implements CommandResultListener
{
    private Vector members;


    /**
     * Builds the list from the stored family, in list order, and shows it.
     */
    public FamilyListScreen()
    {
        super(App.familyName, 0, FormLayout.menuPanel);
        // The family is loaded from the store kept under "IN_FAMILY_LIST".
        members = RmsStore.loadMembers("IN_FAMILY_LIST");
        setColors(FormLayout.checkIcon2.padding, 0xFF000000, FormLayout.checkIcon.padding, FormLayout.checkIcon.padding);

        for (int i = 0; i < members.size(); i++)
        {
            FamilyMember member = (FamilyMember)members.elementAt(i);
            Image logo = decodeImage(member.photo);
            // A paper without a decodable logo gets a row with a 0 by 0 image slot.
            addItem(new ItemSlot(member.title, member.flagged ? App.labels[16] : null, logo, 3,
                    logo == null ? 0 : logo.getWidth(), logo == null ? 0 : logo.getHeight(), true, false));
            // the row of the open paper has the focus, so Back from it lands on it
            if (App.currentPage != null && member.id.equals(App.currentPage.id))
                focusIndex(i);
        }

        // Exit is the only assigned command, so every result other than select means Exit.
        assignItem(App.exitCommand);
        listener = this;
        App.setScreen(this);
    }

    /**
     * Null for null, empty or undecodable bytes; never throws.
     */
    public static Image decodeImage(byte[] bytes)
    {
        try
        {
            // Null bytes throw a NullPointerException and bad data an IllegalArgumentException;
            // both give null.
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Select opens the paper of the row; Exit asks to close the application.
     */
    public void onResult(Element e)
    {
        if (e != MenuScreen.selectItem)
        {
            App.runCommand(-1);
            return;
        }

        // The selected row indexes members, since rows were added in member order.
        App.openPage(((FamilyMember)members.elementAt(getSelectedIndex())).id);
        App.runCommand(1);
    }
}
