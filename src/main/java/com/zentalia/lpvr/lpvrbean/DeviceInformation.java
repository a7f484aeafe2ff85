/*
 * Holds eleven string properties of a device: version parts, name, project, hardware, uuid, MAC,
 * product and client identifiers, client secret and profile. Each field starts null. Each is read
 * and written only through its matching getter and setter, with no validation or conversion.
 * toString joins all eleven fields in declaration order and quotes each value.
 */
package com.zentalia.lpvr.lpvrbean;

public class DeviceInformation {
    /**
     * Field names keep their mixed capitalization. Setters whose parameter differs only in case
     * can assign without this, since Java names are case-sensitive.
     */
    private String MainVersion;
    private String SubVersion;
    private String DeviceName;
    private String Project;
    private String Hardware;
    /**
     * The uuid, productid and clientid values are stored as given, with no format check.
     */
    private String uuid;
    private String Mac;
    private String productid;
    private String clientid;
    private String clientsecret;
    private String Profile;

    public String getMainVersion() {
        return MainVersion;
    }

    public void setMainVersion(String mainVersion) {
        MainVersion = mainVersion;
    }

    public String getSubVersion() {
        return SubVersion;
    }

    public void setSubVersion(String subVersion) {
        SubVersion = subVersion;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }

    public void setClientsecret(String clientsecret) {
        this.clientsecret = clientsecret;
    }

    public String getProject() {
        return Project;
    }

    public void setProject(String project) {
        Project = project;
    }

    public String getHardware() {
        return Hardware;
    }

    public void setHardware(String hardware) {
        Hardware = hardware;
    }

    /**
     * Profile and Mac have their setter before their getter, unlike the other fields. The
     * behaviour is the same plain assignment and return.
     */
    public void setProfile(String profile){
        this.Profile = profile;
    }

    public String getProfile(){
        return Profile;
    }

    public void setMac(String mac){
        this.Mac = mac;
    }

    public String getMac(){
        return Mac;
    }

    @Override
    public String toString() {
        // Unset fields print as null inside the quotes. For example, with only Mac set to "A", the
        // output shows MainVersion='null' and Mac='A'. The clientsecret value appears in the
        // output just like the other fields.
        return "DeviceInformation{" +
                "MainVersion='" + MainVersion + '\'' +
                ", SubVersion='" + SubVersion + '\'' +
                ", DeviceName='" + DeviceName + '\'' +
                ", Project='" + Project + '\'' +
                ", Hardware='" + Hardware + '\'' +
                ", uuid='" + uuid + '\'' +
                ", Mac='" + Mac + '\'' +
                ", productid='" + productid + '\'' +
                ", clientid='" + clientid + '\'' +
                ", clientsecret='" + clientsecret + '\'' +
                ", Profile='" + Profile + '\'' +
                '}';
    }
}
