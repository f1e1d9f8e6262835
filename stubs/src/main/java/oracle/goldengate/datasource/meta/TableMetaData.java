// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.meta;

import java.util.List;

/** A source table's definition: its name and its columns in order. */
public class TableMetaData
{
    private final TableName tableName;
    private final List<ColumnMetaData> columns;

    public TableMetaData(String originalName, List<ColumnMetaData> columns)
    {
        this.tableName = new TableName(originalName);
        this.columns = columns;
    }

    public TableName getTableName()
    {
        return tableName;
    }

    public List<ColumnMetaData> getColumnMetaData()
    {
        return columns;
    }
}
