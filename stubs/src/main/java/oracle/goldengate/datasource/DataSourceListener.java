// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.meta.DsMetaData;

/** What the host calls on a handler. */
public interface DataSourceListener
{
    void init(DsConfiguration configuration, DsMetaData metaData);

    GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta);

    GGDataSource.Status operationAdded(DsEvent e, DsTransaction tx, DsOperation operation);

    GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx);

    String reportStatus();
}
