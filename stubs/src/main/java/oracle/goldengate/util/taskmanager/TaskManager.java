// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.util.taskmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs scheduled tasks on a daemon thread. */
public class TaskManager
{
    private static final Logger logger = LoggerFactory.getLogger(TaskManager.class);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "task-manager");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the task after initialDelay, then every period, both in milliseconds. */
    public void scheduleFutureTask(Callable<?> task, long initialDelay, long period)
    {
        executor.scheduleAtFixedRate(() -> {
            try
            {
                task.call();
            }
            catch (Exception e)
            {
                logger.error("Scheduled task failed.", e);
            }
        }, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
