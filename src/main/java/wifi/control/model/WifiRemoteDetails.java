/*
 * Holds one saved remote's connection details as a mutable bean, filled through its setters when
 * read back and read through its getters when written. Equality and hash code depend only on id,
 * so a set keeps one entry per id whatever the other fields hold.
 */
package wifi.control.model;

import com.cynolio.wifi.RemoteType;

/**
 * A stored TV, written to preferences as JSON (Jackson): where it is, its type by constant name,
 * and what pairing left (password, extraData). Stored in sets, so identity is the id.
 */
public class WifiRemoteDetails {
  private String id;
  private String name;
  private String ip;
  private String port;
  private String macAddress;
  private RemoteType type;
  private String extraData;
  private String password;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public RemoteType getType() {
    return type;
  }

  public void setType(RemoteType type) {
    this.type = type;
  }

  public String getExtraData() {
    return extraData;
  }

  public void setExtraData(String extraData) {
    this.extraData = extraData;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public boolean equals(Object o) {
    // Both ids go through String.valueOf, so two null ids compare equal, and a null id also equals
    // an id that is the literal text "null".
    return o instanceof WifiRemoteDetails && String.valueOf(id).equals(String.valueOf(((WifiRemoteDetails) o).id));
  }

  @Override
  public int hashCode() {
    // Uses the same String.valueOf(id) text as equals, so objects that compare equal always share
    // a hash code, including when the id is null.
    return String.valueOf(id).hashCode();
  }
}
