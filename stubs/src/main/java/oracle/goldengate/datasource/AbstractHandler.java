// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/** Base of a handler: keeps the host's mode (op unless the host sets tx); its events answer OK. */
public abstract class AbstractHandler implements DataSourceListener
{
    private TxOpMode mode = TxOpMode.op;

    public void setMode(String mode)
    {
        this.mode = "tx".equalsIgnoreCase(mode) ? TxOpMode.tx : TxOpMode.op;
    }

    public TxOpMode getMode()
    {
        return mode;
    }

    @Override
    public void init(DsConfiguration configuration, DsMetaData metaData)
    {
    }

    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
    {
        return GGDataSource.Status.OK;
    }

    @Override
    public GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation)
    {
        return GGDataSource.Status.OK;
    }

    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
    {
        return GGDataSource.Status.OK;
    }
}
