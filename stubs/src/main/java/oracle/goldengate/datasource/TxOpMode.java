// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

/** op: a handler processes each operation as it arrives; tx: all of them at the commit. */
public enum TxOpMode { op, tx }
