// Stand-in of the host platform's DateTimeProp: a date-time property; time zone trans type 2 is a time-zone converted date-time.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    private int timeZoneTransType;

    public DateTimeProp(String name) {
        super(name);
    }

    /** Its column: f and its name. */
    @Override
    public String getAlias() {
        return "f" + getName();
    }

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }
}
