package unnamed;

/**
 * A command of a server form: where and how the form is sent, and the texts shown around it.
 */
public final class FormCommand {
    /**
     * "cancel" marks a cancel command; every other type submits.
     */
    public String type;
    public String name;
    public String action;
    public String method;
    public String destination;
    public String replaceText;
    public String submitText;
    public String waitText;
    public String confirmText;
}
