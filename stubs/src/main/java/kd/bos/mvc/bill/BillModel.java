// Stand-in of the host platform's bill model: the data model of a bill form (kd.bos.standin.Model implements it).
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IBillModel;

public interface BillModel extends IBillModel {
    /** Sets the primary key of the bill to load next. */
    void setPKValue(Object pk);

    /** Loads the stored bill with the primary key in place of the current one. */
    void load(Object pk);
}
