/*
 * Wraps the array of door results read from a status JSON reply; the array is null if none was
 * given.
 */
package dbm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WsStatusResult  {
    private WsDoorResult[] doors;

    public WsDoorResult[] getDoors () {
        return doors;
    }

    public void setDoors (WsDoorResult [] doors) {
        this.doors = doors;
    }
}
