// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import java.util.ArrayList;
import java.util.List;

/** The operations of one source transaction, in order. */
public class DsTransaction
{
    private final List<DsOperation> operations = new ArrayList<>();

    public void add(DsOperation operation)
    {
        operations.add(operation);
    }

    public List<DsOperation> getOperations()
    {
        return operations;
    }
}
