/*
 * Runs a scheduled job that reads a scheme id and an app id from the job parameters. When both are
 * present, it runs that automatic-execution scheme through ScaAutoExecShemeHelper with the
 * EXEC_TASK execution type.
 */
package kd.macc.sca.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.sca.common.enums.ExecuteTypeEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @category 参数设置->自动执行方案
 */
@SdkDeprecated
public class ScaAutoExecSchemeTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ScaAutoExecSchemeTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object objSchemeId= map.get("schemeId");
        if(objSchemeId==null){
            logger.info("参数schemeId=null");
            return;
        }
        // The id can arrive as any object, so it is parsed from its string form; a non-numeric
        // value throws NumberFormatException here rather than being skipped.
        Long schemeId=Long.parseLong(objSchemeId.toString());
        String appId=(String) map.get("appId");
        logger.info(String.format("schemeId = %s, appId = %s", schemeId, appId));
        // Both values are logged before this check, so a missing appId still shows in the log and
        // the task then ends without running the scheme.
        if(appId==null){
            return;
        }
        ScaAutoExecShemeHelper.executeSchemeById(ExecuteTypeEnum.EXEC_TASK,schemeId,null,appId);

    }
}
