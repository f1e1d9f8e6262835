// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.util;

public class GGException extends RuntimeException
{
    public GGException(String message)
    {
        super(message);
    }
}
