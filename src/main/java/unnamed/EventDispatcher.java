package unnamed;

/**
 * Hands an account made by registration to the program, which stores it and signs on.
 */
public final class EventDispatcher {

    public final void dispatch(Application application, Account account) {
        Application.saveAccount(account);
        application.startAccount(account);
    }
}
