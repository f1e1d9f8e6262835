// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.util;

/** What a handler does with an update of a primary key. */
public enum PkHandling
{
    PK_ABEND("abend"), PK_UPDATE("update"), PK_DELETE_INSERT("delete-insert");

    private final String action;

    PkHandling(String action)
    {
        this.action = action;
    }

    /** True when the value names this action, in any case; false for null. */
    public boolean compareAction(String value)
    {
        return action.equalsIgnoreCase(value);
    }
}
