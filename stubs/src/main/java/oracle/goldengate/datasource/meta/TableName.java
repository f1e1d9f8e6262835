// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.meta;

public class TableName
{
    private final String originalName;

    public TableName(String originalName)
    {
        this.originalName = originalName;
    }

    /** The source's name, as SCHEMA.TABLE. */
    public String getOriginalName()
    {
        return originalName;
    }
}
