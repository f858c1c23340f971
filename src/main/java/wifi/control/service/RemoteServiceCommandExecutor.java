/*
 * Runs a command against a RemoteService passed in by executeServiceCommand.
 */
package wifi.control.service;

public interface RemoteServiceCommandExecutor {

    void onCommand(RemoteService service);

}
