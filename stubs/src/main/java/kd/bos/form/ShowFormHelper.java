// Stand-in of the host platform's ShowFormHelper: builds the show parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /**
     * isMultiSelect and isShowUsed are ignored in this stub, unlike the platform's helper, which
     * applies them to the list parameter.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId("bos_list");
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
