/*
 * Models a Plex client device, filled either by Gson from the JSON keys in the annotations or by
 * parseFromHeaders from a map of header values. Both constructors start the version as a
 * PlexVersion wrapping null, so getVersion returns an object until setVersion(PlexVersion) is
 * given null. getUrl joins host and port into an http base address, and supportsPlexRemoteProtocol
 * checks the product and protocol fields.
 */
package com.cynolio.wifi.plex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class PlexClient implements Serializable {

    /**
     * Compared with mProtocol ignoring case, so "Plex" and "PLEX" also match.
     */
    private static final String PLEX_REMOTE_PROTOCOL_NAME = "plex";

    @SerializedName("name")
    private String mName;

    @SerializedName("host")
    private String mHost;

    @SerializedName("address")
    private String mAddress;

    @SerializedName("port")
    private String mPort;

    @SerializedName("version")
    private PlexVersion mPlexVersion;

    @SerializedName("protocol")
    private String mProtocol;

    @SerializedName("protocolVersion")
    private String mProtocolVersion;

    @SerializedName("product")
    private String mProduct;

    @SerializedName("deviceClass")
    private String mDeviceClass;

    @SerializedName("machineIdentifier")
    private String mMachineIdentifier;

    public PlexClient(String name, String host) {
        mName = name;
        mHost = host;
        mPlexVersion = new PlexVersion(null);
    }

    public PlexClient() {
        mPlexVersion = new PlexVersion(null);
    }

    public static PlexClient parseFromHeaders(Map<String, String> headerVars) {
        PlexClient client = new PlexClient();
        client.setName(headerVars.get("Name"));
        client.setPort(headerVars.get("Port"));
        client.setMachineIdentifier(headerVars.get("machineIdentifier"));
        client.setProduct(headerVars.get("Product"));
        client.setProtocol(headerVars.get("Protocol"));
        client.setProtocolVersion(headerVars.get("Protocol-Version"));
        // A missing Version header still yields a PlexVersion, one wrapping null.
        client.setVersion(headerVars.get("Version"));

        return client;
    }

    public String getUrl() {
        return "http://" + mHost + ":" + mPort;
    }

    /**
     * Null product or protocol gives false rather than an exception.
     */
    public boolean supportsPlexRemoteProtocol() {
        return mProduct != null && mProtocol != null && mProtocol.equalsIgnoreCase(PLEX_REMOTE_PROTOCOL_NAME);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        this.mPort = port;
    }

    public PlexVersion getVersion() {
        return mPlexVersion;
    }

    /**
     * Always wraps the string, so null becomes a PlexVersion holding null.
     */
    public void setVersion(String versionString) {
        mPlexVersion = new PlexVersion(versionString);
    }

    /**
     * Stores the argument as is, so passing null makes getVersion return null.
     */
    public void setVersion(PlexVersion version) {
        mPlexVersion = version;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        this.mProtocol = protocol;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setProduct(String product) {
        this.mProduct = product;
    }

    public String getDeviceClass() {
        return mDeviceClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.mDeviceClass = deviceClass;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.mProtocolVersion = protocolVersion;
    }

    public String getMachineIdentifier() {
        return mMachineIdentifier;
    }

    public void setMachineIdentifier(String machineIdentifier) {
        this.mMachineIdentifier = machineIdentifier;
    }

    @Override
    public String toString() {
        return "PlexClient{" +
                "mName='" + mName + '\'' +
                ", mHost='" + mHost + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mPort='" + mPort + '\'' +
                ", mPlexVersion=" + mPlexVersion +
                ", mProtocol='" + mProtocol + '\'' +
                ", mProtocolVersion='" + mProtocolVersion + '\'' +
                ", mProduct='" + mProduct + '\'' +
                ", mDeviceClass='" + mDeviceClass + '\'' +
                ", mMachineIdentifier='" + mMachineIdentifier + '\'' +
                '}';
    }
}
