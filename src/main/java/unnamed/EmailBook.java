package unnamed;

/**
 * Account of a protocol whose ids are e-mail addresses.
 */
public abstract class EmailBook extends ContactStore {

    protected EmailBook(Account account, IconSet icons) {
        super(account, icons);
    }
}
