// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.meta;

public class ColumnMetaData
{
    private final String originalColumnName;
    private final boolean keyCol;
    private final DsType dataType;

    public ColumnMetaData(String originalColumnName, boolean keyCol, DsType dataType)
    {
        this.originalColumnName = originalColumnName;
        this.keyCol = keyCol;
        this.dataType = dataType;
    }

    public String getOriginalColumnName()
    {
        return originalColumnName;
    }

    public boolean isKeyCol()
    {
        return keyCol;
    }

    public DsType getDataType()
    {
        return dataType;
    }
}
