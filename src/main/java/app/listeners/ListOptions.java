package app.listeners;

/**
 * List screen operations an adapter asks for: reload, recount progress, sync one account.
 */
public interface ListOptions {

    void refreshList();

    void refreshProgress();

    void syncTask(int accountId);
}
