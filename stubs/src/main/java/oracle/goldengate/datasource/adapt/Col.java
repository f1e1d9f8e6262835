// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.adapt;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.ColumnMetaData;

/** One column of an operation with its before and after values. */
public class Col
{
    private final ColumnMetaData columnMetaData;
    private final DsOperation operation;

    Col(ColumnMetaData columnMetaData, DsOperation operation)
    {
        this.columnMetaData = columnMetaData;
        this.operation = operation;
    }

    public ColumnMetaData getColumnMetaData()
    {
        return columnMetaData;
    }

    public String getName()
    {
        return columnMetaData.getOriginalColumnName();
    }

    public String getOriginalName()
    {
        return columnMetaData.getOriginalColumnName();
    }

    /** Null where the before image lacks the column. */
    public DsColumn getBefore()
    {
        return operation.getBefore(getName());
    }

    /** Null where the after image lacks the column. */
    public DsColumn getAfter()
    {
        return operation.getAfter(getName());
    }
}
