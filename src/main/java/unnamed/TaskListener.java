/*
 * Drives a two-step registration dialog. show asks for a server, and OK passes it to task.login.
 * showForm then builds a form from the server's query, and OK sends the filled fields back as a
 * jabber:iq:register query through task.setResponse. Whether query is null tells applyState which
 * of the two screens is showing.
 */
package unnamed;

import java.util.Vector;

/**
 * Screens of the registration: the server to register on, then the server's own form. OK hands
 * the filled fields to the task; cancel aborts it.
 */
public final class TaskListener implements EventSink {
    /** The form on the screen. */
    public MenuForm owner;
    private SessionAuthTask task;
    private ProtocolResponse query;
    /**
     * Field names in form order; the field with position i has id i + 1, which is how applyState
     * reads each value back.
     */
    private Vector fields = new Vector();

    public TaskListener(SessionAuthTask task) {
        this.task = task;
    }

    /** Asks for the server. */
    public final void show() {
        this.query = null;
        this.owner = new MenuForm("Registration", "Z1", "v", this);
        this.owner.addField(1, "Server", "", 64);
        this.owner.show();
    }

    /** The server's form: a field for each element of the query, and its instructions. */
    public final void showForm(ProtocolResponse form, ProtocolResponse reply) {
        if (null == form) {
            // A null form means there is no query to show, so the text of the reply's error
            // element is shown instead.
            showError(ProtocolConnection.getErrorText(reply.findChild("error")));
            return;
        }
        this.query = form;
        MenuForm f = new MenuForm("Registration", "Z1", "v", this);
        this.fields.removeAllElements();
        for (int i = 0; i < form.children.size(); ++i) {
            String name = form.childAt(i).name;
            if ("instructions".equals(name)) {
                f.addText(form.childAt(i).text);
            } else if (!"registered".equals(name) && 0 == form.childAt(i).children.size()) {
                this.fields.addElement(name);
                f.addField(this.fields.size(), name, form.childAt(i).text, 64, "password".equals(name) ? 65536 : 0);
            }
        }
        // The server screen is closed before the new form replaces it as owner.
        this.owner.close();
        this.owner = f;
        f.show();
    }

    public final void showError(String message) {
        this.owner.close();
        new BrowserException(102, 0, (byte) 0).show(message);
    }

    public final void applyState(BaseListView form, boolean ok) {
        if (!ok) {
            form.close();
            // Cancel on the server screen only closes it; cancel on the form also clears the
            // task's response.
            if (null != this.query) {
                this.task.clearResponse();
            }
            return;
        }
        if (null == this.query) {
            // The server is the field with id 1 on the first screen, trimmed.
            this.task.login(StringUtils.normalize(this.owner.getString(1)).trim());
            return;
        }
        ProtocolResponse reply = new ProtocolResponse("query").setAttribute("xmlns", "jabber:iq:register");
        for (int i = 0; i < this.fields.size(); ++i) {
            String name = (String) this.fields.elementAt(i);
            String value = StringUtils.normalize(this.owner.getString(i + 1));
            reply.add(name, value);
            // Besides going into the query, the username and password values are also handed to
            // the task.
            if ("username".equals(name)) {
                this.task.setResource(value);
            } else if ("password".equals(name)) {
                this.task.setToken(value);
            }
        }
        this.task.setResponse(reply.toString());
    }
}
