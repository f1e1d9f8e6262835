// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.util;

public class ConfigException extends RuntimeException
{
    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
