// Stand-in of the host platform's schedule manager service: told when a job (sch_job row) has changed.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void afterUpdateJob(String jobId);
}
