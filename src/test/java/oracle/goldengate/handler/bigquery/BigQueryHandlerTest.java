package oracle.goldengate.handler.bigquery;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BigQueryStandIn;
import standin.HostRunner;

/** Runs the handler as the host does, against the BigQuery stand-in. */
class BigQueryHandlerTest
{
    private static final String PROJECT = "test-project";
    private static final String CREDENTIALS = System.getenv("GOOGLE_APPLICATION_CREDENTIALS");
    private static final AtomicInteger DATASETS = new AtomicInteger();
    private static final String TABLE = "{'table':'SRC.T','columns':[{'name':'ID','type':'GG_32BIT_S','key':true},"
        + "{'name':'NAME','type':'GG_ASCII_V'}]}";
    private static final String COMMIT = "{'commit':true}";
    private static BigQueryStandIn standIn;

    private String dataset = "dataset" + DATASETS.incrementAndGet();
    private DataSourceListener handler;

    @BeforeAll
    static void startStandIn() throws Exception
    {
        standIn = new BigQueryStandIn(0, Path.of(CREDENTIALS));
    }

    /** A handler that the factory creates and the host configures and initialises. */
    private HostRunner host(String... settings) throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty("handlerFactory", BigQueryHandlerFactory.class.getName());
        properties.setProperty("host", standIn.url());
        properties.setProperty("credentialsFile", CREDENTIALS);
        properties.setProperty("projectId", PROJECT);
        properties.setProperty("datasetId", dataset);
        properties.setProperty("batchFlushFrequency", "600000");
        for (String setting : settings)
        {
            properties.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
        }
        handler = HostRunner.handler(properties);
        return new HostRunner(handler);
    }

    /** Feeds trail lines until one is not OK, and returns the last status. */
    private static GGDataSource.Status feed(HostRunner host, String... lines)
    {
        GGDataSource.Status status = OK;
        for (int line = 0; line < lines.length && status == OK; line++)
        {
            status = host.event(lines[line], line + 1);
        }
        return status;
    }

    private static String op(String op, String before, String after)
    {
        return "{'op':'" + op + "','table':'SRC.T','before':{" + before + "},'after':{" + after + "}}";
    }

    /** The stored rows of SRC_T as "insertId json", with ' for ". */
    private List<String> rows()
    {
        return standIn.rows(PROJECT, dataset, "SRC_T").stream()
            .map(row -> (row.has("insertId") ? row.get("insertId").getAsString() : "-") + " " + row.get("json"))
            .map(row -> row.replace('"', '\'')).collect(Collectors.toList());
    }

    private String schema()
    {
        StringJoiner schema = new StringJoiner(", ");
        standIn.schema(PROJECT, dataset, "SRC_T").forEach(f -> schema.add(f.getAsJsonObject().get("name").getAsString()
            + " " + f.getAsJsonObject().get("type").getAsString() + " " + f.getAsJsonObject().get("mode").getAsString()));
        return schema.toString();
    }

    @Test
    void replicatesCommittedOperationsAsRows() throws Exception
    {
        HostRunner host = host();
        assertEquals(OK, feed(host, TABLE, op("insert", "", "'ID':'1','NAME':'a'"),
            op("update", "'ID':'1','NAME':'a'", "'ID':'1','NAME':'b'"), op("delete", "'ID':'2','NAME':'c'", ""), COMMIT));
        assertEquals(List.of("1 {'deleted':false,'ID':1,'NAME':'a'}", "1 {'deleted':false,'ID':1,'NAME':'b'}",
            "2 {'deleted':true,'ID':2,'NAME':'c'}"), rows());
        assertEquals("", handler.reportStatus());
    }

    @Test
    void initReusesTheDatasetFallsBackToDefaultCredentialsAndRefusesBadMetaColumns() throws Exception
    {
        host();
        assertEquals(OK, feed(host("credentialsFile=" + CREDENTIALS + ".missing"), TABLE));
        assertThrows(ConfigException.class, () -> host("metaColumnsTemplate=${optype},optype"));
        assertThrows(ConfigException.class, () -> host("metaColumnsTemplate=${keys}"));
    }

    @Test
    void primaryKeyUpdatesAbendUnlessDeleteInsertAndTruncatesAbend() throws Exception
    {
        String pkUpdate = op("pkupdate", "'ID':'1','NAME':'a'", "'ID':'2','NAME':'a'");
        assertEquals(ABEND, feed(host("pkUpdateHandling=abend"), TABLE, pkUpdate));
        assertEquals(ABEND, feed(host("pkUpdateHandling=update"), TABLE, pkUpdate));
        assertEquals(ABEND, feed(host(), TABLE, "{'op':'truncate','table':'SRC.T'}"));
        assertEquals(OK, feed(host("pkUpdateHandling=Delete-Insert"), TABLE, pkUpdate, COMMIT));
        assertEquals(List.of("1 {'deleted':true,'ID':1,'NAME':'a'}", "2 {'deleted':false,'ID':2,'NAME':'a'}"), rows());
    }

    @Test
    void generatesTheSchemaFromMetadataWithOrWithoutAuditLogMode() throws Exception
    {
        String table = "{'table':'SRC.T','columns':[{'name':'ID','type':'GG_64BIT_S','key':true},"
            + "{'name':'AMOUNT','type':'GG_32BIT_S','scale':2},{'name':'PRICE','type':'GG_ASCII_V','subType':'GG_SUBTYPE_FLOAT'},"
            + "{'name':'DATA','type':'GG_ASCII_F','subType':'GG_SUBTYPE_BINARY'},{'name':'RATE','type':'GG_IEEE_DOUBLE'},"
            + "{'name':'AT','type':'GG_DATETIME'},{'name':'NAME','type':'GG_ASCII_V'}]}";
        assertEquals(OK, feed(host("metaColumnsTemplate=${optype},${position}"), table, op("insert", "", "'ID':'7'"), COMMIT));
        assertEquals("deleted BOOLEAN NULLABLE, optype STRING NULLABLE, position INTEGER NULLABLE, ID INTEGER REQUIRED, "
            + "AMOUNT NUMERIC NULLABLE, PRICE NUMERIC NULLABLE, DATA BYTES NULLABLE, RATE FLOAT NULLABLE, "
            + "AT TIMESTAMP NULLABLE, NAME STRING NULLABLE", schema());
        assertEquals(List.of("7 {'deleted':false,'optype':'I','position':2,'ID':7}"), rows());

        dataset = dataset + "_audit";
        assertEquals(OK, feed(host("auditLogMode=true", "mapLargeNumbersAsStrings=true"), table,
            op("insert", "", "'ID':'7','PRICE':'1.5'"), COMMIT));
        assertEquals("ID INTEGER REQUIRED, AMOUNT NUMERIC NULLABLE, PRICE STRING NULLABLE, DATA BYTES NULLABLE, "
            + "RATE FLOAT NULLABLE, AT TIMESTAMP NULLABLE, NAME STRING NULLABLE", schema());
        assertEquals(List.of("- {'ID':7,'PRICE':'1.5'}"), rows());
    }

    @Test
    void reusesACompatibleTableAndAltersAnIncompatibleOneOnlyWhenEnabled() throws Exception
    {
        String wider = TABLE.replace("]}", ",{'name':'NOTE','type':'GG_ASCII_V'}]}");
        assertEquals(OK, feed(host(), TABLE));
        assertEquals(OK, feed(host(), TABLE));
        assertEquals(ABEND, feed(host(), wider));
        assertEquals(OK, feed(host("enableAlter=true"), wider, op("insert", "", "'ID':'1','NOTE':'n'"), COMMIT));
        assertEquals("deleted BOOLEAN NULLABLE, ID INTEGER REQUIRED, NAME STRING NULLABLE, NOTE STRING NULLABLE", schema());
        assertEquals(List.of("1 {'deleted':false,'ID':1,'NOTE':'n'}"), rows());
    }

    @Test
    void convertsValuesByTheTypesOfAnExistingTable() throws Exception
    {
        host();
        BigQueryOptions.newBuilder().setHost(standIn.url()).setProjectId(PROJECT).build().getService()
            .create(TableInfo.of(TableId.of(dataset, "SRC_T"), StandardTableDefinition.of(Schema.of(
                Field.of("deleted", LegacySQLTypeName.BOOLEAN), Field.of("ID", LegacySQLTypeName.INTEGER),
                Field.of("N", LegacySQLTypeName.NUMERIC), Field.of("B", LegacySQLTypeName.BYTES),
                Field.of("BIN", LegacySQLTypeName.BYTES), Field.of("T", LegacySQLTypeName.BOOLEAN),
                Field.of("TBIN", LegacySQLTypeName.BOOLEAN), Field.of("D", LegacySQLTypeName.DATE),
                Field.of("F", LegacySQLTypeName.FLOAT), Field.of("G", LegacySQLTypeName.GEOGRAPHY)))));
        String table = "{'table':'SRC.T','columns':[{'name':'ID','type':'GG_32BIT_S','key':true},{'name':'N','type':'GG_ASCII_V'},"
            + "{'name':'B','type':'GG_ASCII_V'},{'name':'BIN','type':'GG_ASCII_V','subType':'GG_SUBTYPE_BINARY'},"
            + "{'name':'T','type':'GG_ASCII_V'},{'name':'TBIN','type':'GG_ASCII_V','subType':'GG_SUBTYPE_BINARY'},"
            + "{'name':'D','type':'GG_ASCII_V'},{'name':'F','type':'GG_ASCII_V'},{'name':'G','type':'GG_ASCII_V'}]}";
        String values = "'N':'1.23456789015','B':'abc','BIN':'AAE=','T':'TRUE','TBIN':'AA==','D':'2024-02-29','F':'1.5'";
        assertEquals(OK, feed(host("adjustScale=true"), table, op("insert", "", "'ID':'1'," + values), COMMIT));
        assertEquals(OK, feed(host(), table, op("insert", "", "'ID':'2','N':'1.23456789015'"), COMMIT));
        assertEquals(ABEND, feed(host(), table, op("insert", "", "'ID':'3','G':'POINT(1 2)'")));
        assertEquals(List.of("1 {'deleted':false,'ID':1,'N':1.234567890,'B':'YWJj','BIN':'AAE=','T':true,'TBIN':false,"
            + "'D':'2024-02-29','F':1.5}", "2 {'deleted':false,'ID':2,'N':1.23456789015}"), rows());
    }

    @Test
    void opModeFlushesFullBatchesAndTxModeProcessesAtTheCommit() throws Exception
    {
        HostRunner op = host("batchSize=2");
        assertEquals(OK, feed(op, TABLE, op("insert", "", "'ID':'1'")));
        assertEquals(0, rows().size());
        assertEquals(OK, feed(op, op("insert", "", "'ID':'2'")));
        assertEquals(2, rows().size());

        HostRunner tx = host("mode=tx", "batchSize=1");
        assertEquals(OK, feed(tx, TABLE, op("insert", "", "'ID':'3'")));
        assertEquals(2, rows().size());
        assertEquals(OK, feed(tx, COMMIT));
        assertEquals(3, rows().size());
    }

    @Test
    void timedFlushSendsRowsWithoutACommit() throws Exception
    {
        assertEquals(OK, feed(host("batchFlushFrequency=100"), TABLE, op("insert", "", "'ID':'1'")));
        for (int wait = 0; wait < 100 && rows().isEmpty(); wait++)
        {
            Thread.sleep(50);
        }
        assertEquals(List.of("1 {'deleted':false,'ID':1}"), rows());
    }

    @Test
    void insertErrorsAbendThatCommitAndEveryLaterEvent() throws Exception
    {
        HostRunner host = host();
        assertEquals(OK, feed(host, TABLE, op("insert", "", "'ID':null,'NAME':'a'")));
        assertEquals(ABEND, feed(host, COMMIT));
        assertEquals(ABEND, feed(host, op("insert", "", "'ID':'1'")));
        assertEquals(ABEND, feed(host, COMMIT));
        assertEquals(List.of(), rows());
    }
}
