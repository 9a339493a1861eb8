// Stand-in of the host platform's message center: a sent message is stored as a wf_msg_message row
// (receivers "1,2", title, content, type, sender).
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        StringBuilder receivers = new StringBuilder();
        for (Long userId : message.getUserIds()) {
            receivers.append(receivers.length() == 0 ? "" : ",").append(userId);
        }
        row.set("receivers", receivers.toString());
        row.set("title", message.getMessageTitle() == null ? null : message.getMessageTitle().toString());
        row.set("content", message.getMessageContent() == null ? null : message.getMessageContent().toString());
        row.set("type", message.getType());
        row.set("sender", message.getSenderId());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }
}
