// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import java.util.StringJoiner;

import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

/** Builds an operation's primary key as one string. */
public class OGGPrimaryKeyImpl
{
    /**
     * Joins the values of the key columns, or of every column when the table has no key, taken
     * from the before image when asked, else from the after image.
     */
    public String getKey(TableMetaData table, Op op, boolean before)
    {
        boolean hasKey = table.getColumnMetaData().stream().anyMatch(c -> c.isKeyCol());
        StringJoiner key = new StringJoiner(",");
        for (Col col : op)
        {
            if (!hasKey || col.getColumnMetaData().isKeyCol())
            {
                DsColumn image = before ? col.getBefore() : col.getAfter();
                key.add(image == null ? "null" : String.valueOf(image.getValue()));
            }
        }
        return key.toString();
    }
}
