/*
 * Declares an empty event type that carries no data or behaviour.
 */
package wifi.control.ui;

public class AdClosedEvent {

}
