// Stand-in of the host platform's business log service.
package kd.bos.log.api;

public interface ILogService {
}
