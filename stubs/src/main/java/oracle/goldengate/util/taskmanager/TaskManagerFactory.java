// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.util.taskmanager;

public class TaskManagerFactory
{
    private static final TaskManager TASK_MANAGER = new TaskManager();

    public static TaskManager getTaskManager()
    {
        return TASK_MANAGER;
    }
}
