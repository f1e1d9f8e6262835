// Stand-in for the replication host: creates a handler through the factory that a properties file
// names, sets its properties, calls init, and feeds it the events of a trail file, one JSON object a
// line. Not part of the handler.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;

public class HostRunner
{
    private final DataSourceListener handler;
    private final Map<String, TableMetaData> tables = new HashMap<>();
    private DsTransaction transaction = new DsTransaction();

    public HostRunner(DataSourceListener handler)
    {
        this.handler = handler;
    }

    /** Arguments: a properties file and a trail file. Exits 1 at the first status that is not OK. */
    public static void main(String[] args) throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0])))
        {
            properties.load(reader);
        }
        DataSourceListener handler = handler(properties);
        HostRunner host = new HostRunner(handler);
        List<String> lines = Files.readAllLines(Path.of(args[1]));
        for (int line = 1; line <= lines.size(); line++)
        {
            if (!lines.get(line - 1).isBlank())
            {
                GGDataSource.Status status = host.event(lines.get(line - 1), line);
                System.out.println("line " + line + ": " + status);
                if (status != GGDataSource.Status.OK)
                {
                    System.exit(1);
                }
            }
        }
        System.out.println("end of trail; the handler reports [" + handler.reportStatus() + "]");
        System.exit(0);
    }

    /**
     * Creates the handler through the factory named by handlerFactory, calls set&lt;Key&gt; for every
     * other key with its value as the setter's type (String, int or boolean), then calls init.
     */
    public static DataSourceListener handler(Properties properties) throws Exception
    {
        HandlerFactory factory = (HandlerFactory) Class.forName(properties.getProperty("handlerFactory"))
            .getDeclaredConstructor().newInstance();
        DataSourceListener handler = factory.instantiateHandler();
        for (String name : properties.stringPropertyNames())
        {
            if (!name.equals("handlerFactory"))
            {
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Method method = Arrays.stream(handler.getClass().getMethods())
                    .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown property [" + name + "]."));
                String value = properties.getProperty(name).trim();
                Class<?> type = method.getParameterTypes()[0];
                method.invoke(handler, type == int.class ? Integer.valueOf(value)
                    : type == boolean.class ? (Object) Boolean.valueOf(value) : value);
            }
        }
        // Both arguments are freshly constructed and empty here, whereas the GoldenGate host
        // passes the handler its actual configuration and the metadata it already knows, so a
        // handler that reads either object during init finds nothing in this runner.
        handler.init(new DsConfiguration(), new DsMetaData());
        return handler;
    }

    /** Hands one trail line to the handler: a table definition, an operation, or a commit. */
    public GGDataSource.Status event(String line, long position)
    {
        JsonObject event = JsonParser.parseString(line).getAsJsonObject();
        if (event.has("columns"))
        {
            List<ColumnMetaData> columns = new ArrayList<>();
            for (JsonElement element : event.getAsJsonArray("columns"))
            {
                JsonObject column = element.getAsJsonObject();
                columns.add(new ColumnMetaData(column.get("name").getAsString(),
                    column.has("key") && column.get("key").getAsBoolean(),
                    new DsType(DsType.GGType.valueOf(column.get("type").getAsString()),
                        DsType.GGSubType.valueOf(column.has("subType") ? column.get("subType").getAsString() : "GG_SUBTYPE_DEFAULT"),
                        column.has("scale") ? column.get("scale").getAsInt() : 0)));
            }
            TableMetaData table = new TableMetaData(event.get("table").getAsString(), columns);
            tables.put(table.getTableName().getOriginalName(), table);
            // The metadata object passed here is new and empty each time and never holds the table
            // just defined, unlike GoldenGate, whose host passes its current metadata; only the
            // event carries the table.
            return handler.metaDataChanged(new DsEvent(table), new DsMetaData());
        }
        if (event.has("op"))
        {
            TableMetaData table = tables.get(event.get("table").getAsString());
            DsOperation.OpType type;
            switch (event.get("op").getAsString())
            {
                case "insert": type = DsOperation.OpType.DO_INSERT; break;
                case "update": type = DsOperation.OpType.DO_UPDATE; break;
                case "delete": type = DsOperation.OpType.DO_DELETE; break;
                case "pkupdate": type = DsOperation.OpType.DO_PK_UPDATE; break;
                case "truncate": type = DsOperation.OpType.DO_TRUNCATE; break;
                default: throw new IllegalArgumentException("Unknown operation in [" + line + "].");
            }
            DsOperation operation = new DsOperation(table, type, position,
                image(table, event.getAsJsonObject("before")), image(table, event.getAsJsonObject("after")));
            transaction.add(operation);
            return handler.operationAdded(new DsEvent(operation), transaction, operation);
        }
        if (!event.has("commit"))
        {
            throw new IllegalArgumentException("Unknown event [" + line + "].");
        }
        DsTransaction committed = transaction;
        transaction = new DsTransaction();
        return handler.transactionCommit(new DsEvent(committed), committed);
    }

    /** The image's values by column name; Base64 text for a column of binary subtype. */
    private static Map<String, DsColumn> image(TableMetaData table, JsonObject values)
    {
        Map<String, DsColumn> image = new HashMap<>();
        for (ColumnMetaData column : table.getColumnMetaData())
        {
            JsonElement value = values == null ? null : values.get(column.getOriginalColumnName());
            if (value != null)
            {
                image.put(column.getOriginalColumnName(), value.isJsonNull() ? new DsColumn((String) null)
                    : column.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY
                        ? new DsColumn(Base64.getDecoder().decode(value.getAsString())) : new DsColumn(value.getAsString()));
            }
        }
        return image;
    }
}
