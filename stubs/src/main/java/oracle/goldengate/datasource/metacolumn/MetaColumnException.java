// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.metacolumn;

public class MetaColumnException extends Exception
{
    public MetaColumnException(String message)
    {
        super(message);
    }
}
