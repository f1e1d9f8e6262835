/*
 * A one-way failure flag shared across threads by the handler, its flush task and its table
 * managers; once set, it stays set.
 */
package oracle.goldengate.handler.bigquery;

import java.util.concurrent.atomic.AtomicBoolean;

public class OGGBigQueryException
{
    private AtomicBoolean exceptionOccurred = new AtomicBoolean(false);
    
    public boolean didExceptionOccur()
    {
        return exceptionOccurred.get();
    }
    
    public void setExceptionOccurred()
    {
        exceptionOccurred.set(true);
    }
}
