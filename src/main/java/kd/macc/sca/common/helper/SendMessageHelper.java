/*
 * Wraps the message center call: builds one plain message for a list of users and hands it to
 * MessageCenterServiceHelper.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends the automatic execution results to users through the message center.
 */
public class SendMessageHelper {

    /**
     * Sends one message with the given text to every given user; nothing is sent to an empty list.
     */
    public static void sendMCMessage(List<Long> userIds, String content) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        MessageInfo message = new MessageInfo();
        // Sets the type to a plain message. The sender is the current request's user, read from
        // RequestContext at send time.
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setUserIds(userIds);
        message.setSenderId(RequestContext.get().getCurrUserId());
        // The title is the same localized text for every message; only the content differs from
        // call to call.
        message.setMessageTitle(new LocaleString(ResManager.loadKDString("自动执行方案执行结果", "SendMessageHelper_0", "macc-sca-common")));
        message.setMessageContent(new LocaleString(content));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
