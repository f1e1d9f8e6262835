// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

/** Named in the host's properties; gives the handler that the host configures and feeds. */
public abstract class HandlerFactory
{
    public abstract DataSourceListener instantiateHandler();
}
