// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

/** An event of the host; a metadata event's source is the table's TableMetaData. */
public class DsEvent
{
    private final Object eventSource;

    public DsEvent(Object eventSource)
    {
        this.eventSource = eventSource;
    }

    public Object getEventSource()
    {
        return eventSource;
    }
}
