// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.adapt;

import java.util.Iterator;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.meta.TableMetaData;

/** An operation seen through its table: one Col per column of the table, in order. */
public class Op implements Iterable<Col>
{
    private final DsOperation operation;
    private final TableMetaData tableMetaData;

    public Op(DsOperation operation, TableMetaData tableMetaData, Object config)
    {
        this.operation = operation;
        this.tableMetaData = tableMetaData;
    }

    public TableMetaData getTableMetaData()
    {
        return tableMetaData;
    }

    public long getPosition()
    {
        return operation.getPosition();
    }

    public DsOperation.OpType getOpType()
    {
        return operation.getOperationType();
    }

    @Override
    public Iterator<Col> iterator()
    {
        return tableMetaData.getColumnMetaData().stream().map(c -> new Col(c, operation)).iterator();
    }
}
