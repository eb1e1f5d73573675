package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A server form (formPopup or a subscription popup): one widget per form element, one soft key
 * command per form command. A submit command sends the collected values and shows the wait and
 * confirm texts; a cancel command goes back to the screen shown before.
 */
public final class FormRequestScreen extends ScrollScreen implements CommandResultListener, ResultListener,
		ResponseListener, CommandListener
{
	/** Told true once the form is sent, false when it is cancelled. */
	public ToggleListener sendListener;

	private ItemRecord form;
	private MenuScreen returnScreen;
	// every widget in display order
	private Vector widgets = new Vector(1, 1);
	// per form element: the widget holding its value (ChoiceItem or edit FormText), or null
	private Vector fields = new Vector(1, 1);
	// per form element: the entered text of an edit element
	private String[] texts;
	// parallel to form.values
	private Vector commands = new Vector(1, 1);
	private Element cancelAction;
	private TextBox editor;
	private int editing;
	// shown once the sent form is answered
	private String confirmText;

	public FormRequestScreen(ItemRecord form)
	{
		super(form.description);
		this.form = form;
		// Captured before the form is shown, so every exit returns to the screen shown before it.
		this.returnScreen = MainCanvas.previousScreen;
	}

	/**
	 * Builds the form and shows it.
	 */
	public final void paintFrame()
	{
		int count = this.form.children.size();
		// Indexed like form.children; only edit elements get a text, the rest stay null.
		this.texts = new String[count];
		for (int i = 0; i < count; i++)
		{
			FormElement element = (FormElement) this.form.children.elementAt(i);
			Widget field = null;
			switch (element.type)
			{
				case 3: // edit
					if (element.label != null)
					{
						this.widgets.addElement(new FormText(element.label, FormLayout.leftButton, false));
					}
					this.texts[i] = "";
					// Shows the entered text between brackets, "[  ]" while empty.
					field = new FormText(editText(""), FormLayout.leftButton, true);
					this.widgets.addElement(field);
					break;
				case 7: // imgLink keeps its description as a hint
					this.widgets.addElement(new FormText(element.hint, FormLayout.leftButton, false));
					break;
				case 1: // single
				case 6: // list
				case 2: // multi
				case 4: // confirm
					// a choice without options has nothing to pick and falls through to text
					if (element.options.size() > 0)
					{
						ChoiceItem choice = new ChoiceItem(element.label != null ? element.label : "",
								element.type == 1 || element.type == 6 ? 1 : 2, this);
						for (int j = 0; j < element.options.size(); j++)
						{
							Item option = (Item) element.options.elementAt(j);
							choice.addEntry(option.value != null ? option.value : option.name, null);
							if (option.flag)
							{
								// An option flagged by the server starts out selected.
								choice.select(j);
							}
						}
						field = choice;
						this.widgets.addElement(choice);
						break;
					}
				default: // info, text
					this.widgets.addElement(new FormText(element.label, FormLayout.leftButton, false));
			}
			// Keeps fields parallel to form.children, with null for elements that hold no value.
			this.fields.addElement(field);
		}
		this.layout();

		boolean hasCancel = false;
		for (int i = 0; i < this.form.values.size(); i++)
		{
			FormCommand command = (FormCommand) this.form.values.elementAt(i);
			boolean cancel = "cancel".equals(command.type);
			hasCancel |= cancel;
			// submit on the left soft key, cancel on the right
			Element e = new Element(command.name, null, null, cancel ? 3 : 4, i + 1);
			this.commands.addElement(e);
			this.assignItem(e);
		}
		if (!hasCancel)
		{
			// Added only when the server gave no cancel command, so the form can always be left.
			this.cancelAction = new Element("Cancel", null, null, 3, 1);
			this.assignItem(this.cancelAction);
		}
		this.listener = this;
		this.listener2 = this;
		this.form.enabled = true;
		App.setScreen(this);
	}

	private static String editText(String text)
	{
		return "[ " + text + " ]";
	}

	// re-adds every widget, keeping the scroll and the selection
	private void layout()
	{
		// Saved before clearing and restored after, so replacing an edit field leaves the view and
		// focus where they were.
		int scroll = this.scrollY;
		int sel = this.selected;
		int focus = this.focusIndex;
		this.clearContents();
		for (int i = 0; i < this.widgets.size(); i++)
		{
			this.addItem((Widget) this.widgets.elementAt(i));
		}
		this.scrollY = scroll;
		this.selected = sel;
		this.focusIndex = focus;
	}

	// --- ResultListener: fire on an edit field opens the text editor ---
	public final void onResult(Widget widget)
	{
		int i = this.fields.indexOf(widget);
		// Only edit fields open the editor; choice widgets keep their picks themselves.
		if (i < 0 || !(widget instanceof FormText))
		{
			return;
		}
		FormElement element = (FormElement) this.form.children.elementAt(i);
		this.editing = i;
		this.editor = new TextBox(element.label != null ? element.label : "", this.texts[i], 256, TextField.ANY);
		this.editor.addCommand(new Command("OK", Command.OK, 1));
		this.editor.addCommand(new Command("Cancel", Command.BACK, 2));
		this.editor.setCommandListener(this);
		MainCanvas.setCurrent(this.editor);
	}

	// --- CommandListener: the text editor closes ---
	public final void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			this.texts[this.editing] = this.editor.getString();
			FormText text = new FormText(editText(this.texts[this.editing]), FormLayout.leftButton, true);
			// The old widget is found through fields before fields is updated, so these two lines
			// must stay in this order.
			this.widgets.setElementAt(text, this.widgets.indexOf(this.fields.elementAt(this.editing)));
			this.fields.setElementAt(text, this.editing);
			this.layout();
		}
		// Cancel closes the editor and leaves the stored text as it was.
		this.editor = null;
		App.setScreen(this);
	}

	// --- CommandResultListener: soft key commands ---
	public final void onResult(Element e)
	{
		int i = this.commands.indexOf(e);
		if (e == this.cancelAction || (i >= 0 && "cancel".equals(((FormCommand) this.form.values.elementAt(i)).type)))
		{
			App.setScreen(this.returnScreen);
			if (this.sendListener != null)
			{
				this.sendListener.onToggle(false);
			}
			return;
		}
		if (i < 0)
		{
			return;
		}
		FormCommand command = (FormCommand) this.form.values.elementAt(i);
		String data = this.collect();
		if (command.submitText != null)
		{
			// With submitText "q=%s", replaceText "%s" and data "x=1" this sends "q=x=1"; without
			// replaceText the data is appended.
			data = command.replaceText != null ? StringUtil.replaceAll(command.submitText, command.replaceText, data)
					: command.submitText + data;
		}
		if (command.waitText != null)
		{
			App.showAlert(null, command.waitText, 1, null, null, null, null, false);
		}
		// Kept for onResponse, which runs once the server answers.
		this.confirmText = command.confirmText;
		// The action is a name relative to Network.baseUrl; a GET appends data to it as given.
		Network.getInstance().enqueue(new NetMessage(3, command.action,
				"post".equalsIgnoreCase(command.method) ? "POST" : "GET", data, 1, this, false));
	}

	/**
	 * Each element's value is its selected option names (option text when unnamed) joined by the
	 * form's option delimiter, or its entered text. An element with a submit text puts the value
	 * in place of its replaceText. Values are joined by the form's item delimiter, "&" by
	 * default. Nothing is url-encoded.
	 */
	private String collect()
	{
		String itemDelimiter = this.form.value != null ? this.form.value : "&";
		// Default joins picks as "a,b".
		String optionDelimiter = this.form.icon != null ? this.form.icon : ",";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < this.form.children.size(); i++)
		{
			FormElement element = (FormElement) this.form.children.elementAt(i);
			Object field = this.fields.elementAt(i);
			String value;
			if (field instanceof ChoiceItem)
			{
				ChoiceItem choice = (ChoiceItem) field;
				StringBuffer picked = new StringBuffer();
				for (int j = 0; j < element.options.size(); j++)
				{
					if (choice.isSelected(j))
					{
						Item option = (Item) element.options.elementAt(j);
						if (picked.length() > 0)
						{
							picked.append(optionDelimiter);
						}
						// The option name is sent while its value is shown, so the text on screen
						// can differ from what is sent.
						picked.append(option.name != null ? option.name : option.value);
					}
				}
				value = picked.toString();
			}
			else if (field != null)
			{
				value = this.texts[i];
			}
			else
			{
				// Elements with no value are skipped, so they add no delimiter either.
				continue;
			}
			if (element.value != null)
			{
				value = element.name != null ? StringUtil.replaceAll(element.value, element.name, value)
						: element.value + value;
			}
			if (out.length() > 0)
			{
				// The delimiter goes only between values: "a" and "b" give "a&b".
				out.append(itemDelimiter);
			}
			out.append(value);
		}
		return out.toString();
	}

	// --- ResponseListener ---
	public final void onError(Exception ex, NetMessage msg)
	{
		// Network follows a failure with onResponse and a null payload, handled there.
	}

	public final void onResponse(NetMessage msg)
	{
		if (msg.payload == null)
		{
			// back to the form, so it can be sent again or cancelled
			App.showAlert(null, App.labels[71], 2, null, null, null, this, false);
			return;
		}
		// a labelled (subscription) form drops its cached page; a queued form leaves the queue
		ItemQueue.remove(this.form);
		if (this.confirmText != null)
		{
			// The alert leads back to the screen shown before the form.
			App.showAlert(null, this.confirmText, 2, null, null, null, this.returnScreen, false);
		}
		else
		{
			App.setScreen(this.returnScreen);
		}
		if (this.sendListener != null)
		{
			this.sendListener.onToggle(true);
		}
	}
}
