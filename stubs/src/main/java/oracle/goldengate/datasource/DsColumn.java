// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource;

import java.util.Base64;

/** One column value of an image: text, binary bytes, or null. */
public class DsColumn
{
    private final String value;
    private final byte[] binary;

    public DsColumn(String value)
    {
        this.value = value;
        this.binary = null;
    }

    public DsColumn(byte[] binary)
    {
        this.value = Base64.getEncoder().encodeToString(binary);
        this.binary = binary;
    }

    public boolean isValueNull()
    {
        return value == null;
    }

    /** The text value; for a binary value, its Base64. */
    public String getValue()
    {
        return value;
    }

    public boolean hasBinaryValue()
    {
        return binary != null;
    }

    public byte[] getBinary()
    {
        return binary;
    }
}
