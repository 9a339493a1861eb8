// Stand-in of the host platform's service factory: gives the in-process stand-ins of the services asked for.
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            // The scheduler reads its jobs from the store, so there is nothing to refresh.
            return (T) (ScheduleManager) jobId -> { };
        }
        if (type == kd.bos.log.api.ILogService.class) {
            return (T) new kd.bos.log.api.ILogService() { };
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
