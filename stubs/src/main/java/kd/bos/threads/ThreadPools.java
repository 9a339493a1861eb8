// Stand-in of the host platform's thread pools: runs the task at once.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        // The task runs on the calling thread before this method returns, so anything it throws
        // reaches the caller, unlike the platform's pools, which run it on another thread.
        task.run();
    }
}
