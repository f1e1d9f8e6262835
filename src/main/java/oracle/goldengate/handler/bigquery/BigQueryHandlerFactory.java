/*
 * Creates a new BigQueryHandler, with default configuration, each time the framework asks for a
 * handler.
 */
package oracle.goldengate.handler.bigquery;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;

public class BigQueryHandlerFactory extends HandlerFactory
{
    public DataSourceListener instantiateHandler()
    {
        return new BigQueryHandler();
   }
}
