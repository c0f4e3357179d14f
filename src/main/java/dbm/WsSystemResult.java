/*
 * Read-only system details filled from JSON, ignoring unknown properties. It has no setters, so
 * any values must be set some other way, for example by field access during deserialization. Unset
 * fields keep the Java defaults: null, 0 or false.
 */
package dbm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WsSystemResult {
    private String name;
    private String version;
    private int users;
    private boolean dinLink;
    private int dinAccessWeb;
    private int licenseID;
    private long instID;
    private long time;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getUsers() {
        return users;
    }

    public boolean isDinLink() {
        return dinLink;
    }

    public int getDinAccessWeb() {
        return dinAccessWeb;
    }

    public int getLicenseID() {
        return licenseID;
    }

    public long getInstID() {
        return instID;
    }

    public long getTime() {
        return time;
    }
}
