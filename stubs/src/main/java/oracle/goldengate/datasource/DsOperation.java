// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;

/** One captured operation: its type, its table, its position and its before and after images by column name. */
public class DsOperation
{
    public enum OpType
    {
        DO_INSERT, DO_UPDATE, DO_DELETE, DO_PK_UPDATE, DO_TRUNCATE;

        public boolean isInsert() { return this == DO_INSERT; }
        public boolean isUpdate() { return this == DO_UPDATE; }
        public boolean isDelete() { return this == DO_DELETE; }
        public boolean isPkUpdate() { return this == DO_PK_UPDATE; }
        public boolean isTruncate() { return this == DO_TRUNCATE; }
    }

    private final TableMetaData tableMetaData;
    private final OpType operationType;
    private final long position;
    private final Map<String, DsColumn> before;
    private final Map<String, DsColumn> after;

    public DsOperation(TableMetaData tableMetaData, OpType operationType, long position,
        Map<String, DsColumn> before, Map<String, DsColumn> after)
    {
        this.tableMetaData = tableMetaData;
        this.operationType = operationType;
        this.position = position;
        this.before = before;
        this.after = after;
    }

    public OpType getOperationType()
    {
        return operationType;
    }

    public TableMetaData getTableMetaData()
    {
        return tableMetaData;
    }

    public long getPosition()
    {
        return position;
    }

    /** The column's before value, or null where the before image lacks it. */
    public DsColumn getBefore(String column)
    {
        return before.get(column);
    }

    /** The column's after value, or null where the after image lacks it. */
    public DsColumn getAfter(String column)
    {
        return after.get(column);
    }
}
