/*
 * Runs the MIDlet's lifecycle and the single account. On the first start it loads languages,
 * settings and traffic statistics, then either shows the account form or calls startAccount, which
 * replaces the ContactStore, builds a new contact list and connects. The account is kept in record
 * 1 of the "accounts" store, written and read field by field in the same fixed order. As the
 * account form's EventSink, the class rebuilds the form when the protocol choice changes and saves
 * and starts the account on OK. The constructor sets the shared instance, so getInstance returns
 * null until the host has created the MIDlet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It loads the languages, settings and traffic statistics, then asks
 * for the account or signs on with the stored one.
 */
public final class Application extends MIDlet implements EventSink {
    private static Application instance;
    /** Latest version the update check found. */
    public static String latestVersion = "";

    /**
     * Set on the first startApp, so a later startApp (a resume) only reloads the top screen and
     * does not load or sign on again.
     */
    private boolean started;
    private MenuForm accountForm;
    private Account account;
    private Contact currentContact;
    private ContactRenameForm renameForm;
    private ContactStore store;
    private ItemMenu contactList;

    public Application() {
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    protected final void startApp() {
        if (this.started) {
            MainCanvas.instance.reload(MainCanvas.instance.top());
            return;
        }
        this.started = true;
        Language.loadLanguageList();
        Language.setLanguage(Language.detectLanguage());
        Settings.load();
        TrafficStats.getInstance().load();
        // A null account means nothing usable is stored, so a blank Account fills the form;
        // otherwise sign-on starts straight away.
        this.account = loadAccount();
        if (null == this.account) {
            showAccountForm(new Account());
        } else {
            startAccount(this.account);
        }
        // Runs only on the first start, after the account step has begun.
        UpdateChecker.checkPeriodically();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        TrafficStats.getInstance().saveQuietly();
    }

    /** The stored account, or null while none is stored. */
    public static Account loadAccount() {
        // The store is closed before the bytes are parsed, so a parse failure below cannot leave
        // it open.
        RecordStoreFile rs = new RecordStoreFile("accounts");
        rs.open(false);
        byte[] data = rs.read(1);
        rs.close();
        // A missing or zero-length record 1 means no account, and startApp then shows the form.
        if (null == data || 0 == data.length) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Account a = new Account();
            // The read order must match saveAccount exactly: protocol byte, login, password,
            // server, status byte, nickname, enabled flag. A change to one method must be made in
            // the other.
            a.protocol = in.readByte();
            a.login = in.readUTF();
            a.password = in.readUTF();
            a.server = in.readUTF();
            a.status = in.readByte();
            a.nickname = in.readUTF();
            a.enabled = in.readBoolean();
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites record 1 with the serialised fields. Any exception, including writeUTF's
     * NullPointerException on a null string, is only logged, and the caller goes on using the
     * account held in memory.
     */
    public static void saveAccount(Account a) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(a.protocol);
            out.writeUTF(a.login);
            out.writeUTF(a.password);
            out.writeUTF(a.server);
            out.writeByte(a.status);
            out.writeUTF(StringUtils.normalize(a.nickname));
            out.writeBoolean(a.enabled);
            RecordStoreFile rs = new RecordStoreFile("accounts");
            rs.open(true);
            rs.write(1, bout.toByteArray());
            rs.close();
        } catch (Exception e) {
            Logger.error("account: " + e);
        }
    }

    /**
     * Maps a protocol code to its position in PROTOCOL_CODES. An unknown code falls back to
     * position 0, so the form preselects the first protocol.
     */
    private static int protocolIndex(byte code) {
        for (int i = 0; i < Account.PROTOCOL_CODES.length; ++i) {
            if (code == Account.PROTOCOL_CODES[i]) {
                return i;
            }
        }
        return 0;
    }

    /** The account form: protocol, the login labelled for that protocol, and the password. */
    private void showAccountForm(Account a) {
        // The form is built once and reused; later calls only refill it.
        if (null == this.accountForm) {
            this.accountForm = new MenuForm("Account", "Z1", "v", this);
            this.accountForm.owner = this;
        }
        fillAccountForm(protocolIndex(a.protocol), a.login, a.password);
        this.accountForm.show();
    }

    /**
     * The items are cleared and added again so that the login field's label follows the chosen
     * protocol. The names, labels and codes arrays share the same positions, and the cursor goes
     * back to the first row.
     */
    private void fillAccountForm(int protocol, String login, String password) {
        MenuForm form = this.accountForm;
        form.clearItems();
        form.addChoice(1, "Protocol", Account.PROTOCOL_NAMES, protocol);
        form.addField(2, Account.PROTOCOL_LOGIN_LABELS[protocol], login, 64);
        form.addSecureField(3, "Password", password, 64);
        form.setSelectedIndex(0);
    }

    public final void onItemChanged(int id) {
        // Item 1 is the protocol choice. The form is rebuilt with the login and password just
        // typed, so changing the label keeps the user's input.
        if (1 == id) {
            MenuForm form = this.accountForm;
            fillAccountForm(form.getInt(1), form.getString(2), form.getString(3));
        }
    }

    public final void applyState(BaseListView dialog, boolean ok) {
        if (dialog != this.accountForm) {
            return;
        }
        MenuForm form = this.accountForm;
        // On cancel, when no contact list was ever built (a first start without an account),
        // nothing else can be shown and the MIDlet ends.
        if (!ok) {
            form.close();
            if (null == this.contactList) {
                notifyDestroyed();
            }
            return;
        }
        // A new Account is built from the form. The login is normalised and trimmed, the password
        // only normalised, and fields the form lacks keep the Account defaults. It is saved before
        // sign-on.
        Account a = new Account();
        a.protocol = Account.PROTOCOL_CODES[form.getInt(1)];
        a.login = StringUtils.normalize(form.getString(2)).trim();
        a.password = StringUtils.normalize(form.getString(3));
        a.enabled = true;
        saveAccount(a);
        this.account = a;
        form.close();
        startAccount(a);
    }

    /** The protocol object of the account, or null when its protocol is not supported. */
    public static ContactStore createStore(Account a) {
        // Protocol code 0 gives the phone book and codes 1 and 4 give null (unsupported). Every
        // other code gives an IRC connection.
        switch (a.protocol) {
            case 0:
                return new PhoneBook(a);
            case 1:
            case 4:
                return null;
            default:
                return new IrcConnection(a);
        }
    }

    /** Shows the contact list of the account and signs on. */
    public final void startAccount(Account a) {
        // The old store is disconnected first, so at most one store stays connected.
        if (null != this.store) {
            this.store.disconnect();
        }
        this.store = createStore(a);
        if (null == this.store) {
            // The error carries the protocol as its sub-code and the non-fatal flag 0, and the
            // form is shown again so another protocol can be picked. The store field stays null.
            new BrowserException(101, a.protocol, (byte) 0).show(null);
            showAccountForm(a);
            return;
        }
        // Each start builds a fresh list and fills it from the store before showing it. Connecting
        // comes only after the list is on screen.
        this.contactList = new ItemMenu();
        this.contactList.actions = this.contactList.model;
        this.contactList.setGroup(this.store);
        this.contactList.show();
        this.store.connect();
    }

    public final ContactStore getStore() {
        return this.store;
    }

    public final ItemMenu getContactList() {
        return this.contactList;
    }

    /** Shows the contact list. */
    public static void showMain() {
        ItemMenu list = getInstance().contactList;
        if (null != list) {
            list.show();
        }
    }

    /** Lays the contact list out again from the account's roster; one thread at a time. */
    public final synchronized void updateContactList() {
        ItemMenu list = this.contactList;
        if (null != list && null != this.store) {
            list.setGroup(this.store);
        }
    }

    /** The contact's menu shows the new state when it is built again. */
    public static void refreshStatus(Contact contact) {
        getInstance().updateContactList();
    }

    /** The group under the cursor of the contact list, or null. */
    public final ContactGroup getSelectedGroup() {
        ItemMenu list = this.contactList;
        // An index at or past the item count, or a row that is not a ContactGroup, gives null.
        if (null == list || list.getSelectedIndex() >= list.getItemCount()) {
            return null;
        }
        Object row = list.getRow(list.getSelectedIndex());
        return row instanceof ContactGroup ? (ContactGroup) row : null;
    }

    /** Menu of the account node. */
    public final void populate(ChoiceModel menu, ContactStore s) {
        // The entry codes 1 to 6 are handled by writeSection. Codes 1, 2, 3 and 5 are offered only
        // while connected, code 4 only while disconnected, and code 6 always.
        if (s.isConnected()) {
            menu.addEntry("J2", 1);
            menu.addEntry("c", 2);
            menu.addEntry("k0", 3);
            menu.addEntry("Disconnect", 5);
        } else {
            menu.addEntry("Connect", 4);
        }
        menu.addEntry("Account", 6);
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel menu, int id) {
        ContactStore s = this.store;
        // Codes 1 to 3 start a RenameTask in modes 0, 1 and 2, and mode 2 is prefilled with the
        // store's screen name. Unknown codes are ignored.
        switch (id) {
            case 1:
                new RenameTask(s).setMode((byte) 0);
                break;
            case 2:
                new RenameTask(s).setMode((byte) 1);
                break;
            case 3: {
                RenameTask task = new RenameTask(s);
                task.setValue(0, s.screenName);
                task.setMode((byte) 2);
                break;
            }
            case 4:
                s.connect();
                break;
            case 5:
                s.disconnect();
                break;
            case 6:
                showAccountForm(this.account);
                break;
            default:
        }
    }

    public final ContactRenameForm getRenameForm() {
        // One rename form is created on first use and shared afterwards.
        if (null == this.renameForm) {
            this.renameForm = new ContactRenameForm();
        }
        return this.renameForm;
    }

    public final void setCurrentContact(Contact contact) {
        // AlertFactory reads this to quote the contact's last message.
        this.currentContact = contact;
    }

    public final Contact getCurrentContact() {
        return this.currentContact;
    }

    /** The screen on top. */
    public static LayoutConstants getScreen() {
        // This can be null when no screen is shown, which is why goBack and refresh check for it.
        return MainCanvas.instance.top();
    }

    /** Closes the screen on top. */
    public static void goBack() {
        LayoutConstants top = getScreen();
        if (null != top) {
            top.close();
        }
    }

    public final void refresh() {
        LayoutConstants top = getScreen();
        if (null != top) {
            top.refresh();
        }
    }

    /** Hands the address to the platform, such as the browser. */
    public static void openUrl(String url) {
        try {
            // platformRequest can throw ConnectionNotFoundException; that and any other exception
            // are only logged.
            getInstance().platformRequest(url);
        } catch (Exception e) {
            Logger.error("platformRequest: " + e);
        }
    }
}
