// Stand-in of the host platform's time service helper.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static Date today() {
        return kd.bos.standin.Values.toDate(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }
}
