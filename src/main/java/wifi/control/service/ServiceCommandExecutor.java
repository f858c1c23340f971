package wifi.control.service;

/**
 * Base interface for executing service scoped commands
 */
public interface ServiceCommandExecutor {

    /**
     * Command run against any BaseService, without remote-specific members.
     */
    void onCommand(BaseService service);

}
