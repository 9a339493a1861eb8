// Stand-in of the host platform's i operate info.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();
}
