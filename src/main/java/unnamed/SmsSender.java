package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, CommandResultListener {
    private String number;
    private String message;
    private boolean confirmFirst;
    private Element noChoice;
    private Element yesChoice;
    private ToggleListener callback;
    /**
     * Shared by every instance and left as the last answer set it, so a send without a dialog
     * proceeds only while it is true, as it is initially.
     */
    public static boolean sendEnabled = true;

    public SmsSender(String number, String message, boolean confirmFirst, ToggleListener callback) {
        this.noChoice = new Element("No", null, null, 3, 2);
        this.yesChoice = new Element("Yes", null, null, 4, 1);
        this.number = number;
        this.message = message;
        this.confirmFirst = confirmFirst;
        this.callback = callback;
    }

    public final void run() {
        boolean sent = false;
        try {
            // The dialog is used only when confirmation is requested and KeyCodes.platform is
            // nonzero; otherwise run goes straight to the send.
            if (this.confirmFirst && KeyCodes.platform != 0) {
                // Cleared before waiting, so the send stays cancelled unless onResult receives the
                // Yes element.
                SmsSender.sendEnabled = false;
                MenuScreen dialog = new DialogScreen(null, new StringBuffer().append("Send SMS to ").append(
                        this.number).append(" ?").toString(), 1);
                dialog.assignItem(this.yesChoice);
                dialog.assignItem(this.noChoice);
                dialog.listener = this;
                MainCanvas.getInstance().showScreen(dialog);
                // Blocks the calling thread until onResult calls notify on this same object.
                synchronized (this) {
                    wait();
                }
            }
            // A No answer, or a false flag left from an earlier send, brings back the previous
            // screen and returns without sending.
            if (SmsSender.sendEnabled == false) {
                MainCanvas.getInstance().showScreen(MainCanvas.previousScreen);
                if (SmsSender.sendEnabled) {
                    String status = "Message sending failed !";
                    if (this.confirmFirst && KeyCodes.platform != 0) {
                        MainCanvas.getInstance().showScreen(new DialogScreen(null, status, 2));
                    }
                    if (this.callback != null) {
                        this.callback.onToggle(false);
                    }
                }
                return;
            }
            if (this.confirmFirst && KeyCodes.platform != 0) {
                MainCanvas.getInstance().showScreen(new DialogScreen(null, "Sending message, Please wait...", 1));
            }
            // The finally block closes the connection whether or not creating or sending the
            // message throws.
            MessageConnection connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(
                    this.number).toString());
            try {
                TextMessage textMessage = (TextMessage) connection.newMessage("text");
                textMessage.setPayloadText(this.message);
                connection.send(textMessage);
            } finally {
                connection.close();
            }
            // Reached only when send returned normally, so the success text and a true callback
            // follow.
            sent = true;
            if (SmsSender.sendEnabled) {
                String status = "Message Sent !";
                if (sent == false) {
                    status = "Message sending failed !";
                }
                if (this.confirmFirst && KeyCodes.platform != 0) {
                    MainCanvas.getInstance().showScreen(new DialogScreen(null, status, 2));
                }
                if (this.callback != null) {
                    this.callback.onToggle(sent);
                    return;
                }
            }
        }
        catch (Exception e) {
            // Exceptions from the dialog, connection or send arrive here; when the send threw,
            // sent is still false, so the failure text and a false callback are reported.
            e.printStackTrace();
            if (SmsSender.sendEnabled) {
                String status = "Message Sent !";
                if (sent == false) {
                    status = "Message sending failed !";
                }
                if (this.confirmFirst && KeyCodes.platform != 0) {
                    MainCanvas.getInstance().showScreen(new DialogScreen(null, status, 2));
                }
                if (this.callback != null) {
                    this.callback.onToggle(sent);
                }
            }
            return;
        }
        catch (Throwable t) {
            // Errors are reported the same way, then rethrown.
            if (SmsSender.sendEnabled) {
                String status = "Message Sent !";
                if (sent == false) {
                    status = "Message sending failed !";
                }
                if (this.confirmFirst && KeyCodes.platform != 0) {
                    MainCanvas.getInstance().showScreen(new DialogScreen(null, status, 2));
                }
                if (this.callback != null) {
                    this.callback.onToggle(sent);
                }
            }
            throw t;
        }
    }

    /**
     * Yes and No set sendEnabled to true or false and wake the waiting run; any other Element is
     * ignored, so run keeps waiting.
     */
    public final void onResult(Element choice) {
        if (choice == this.yesChoice) {
            SmsSender.sendEnabled = true;
            synchronized (this) {
                this.notify();
            }
        }
        else {
            if (choice != this.noChoice) {
                return;
            }

            SmsSender.sendEnabled = false;
            synchronized (this) {
                this.notify();
            }
        }
    }
}
