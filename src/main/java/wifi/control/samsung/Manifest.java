/*
 * Declares the C2D_MESSAGE permission name as a string constant in a nested class.
 */
package wifi.control.samsung;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "wifi.control.samsung.permission.C2D_MESSAGE";
  }
}
