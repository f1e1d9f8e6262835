/*
 * Mirrors one source table into a BigQuery table. On new metadata it finds or creates the table,
 * compares its schema with one built from the source columns, and adds missing fields when
 * altering is enabled. Each change operation then becomes a row map whose values are converted by
 * the BigQuery field type, and rows are buffered and streamed in batches through insertAll. The
 * setters must run before metadataChanged, and metadataChanged must run before process, because
 * process reads the cached schema and flush sends to the cached table. The batch, the last flush
 * time and the error flag link process and flush: once the flag is set, both return ABEND.
 */
package oracle.goldengate.handler.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableDefinition;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.OGGPrimaryKeyImpl;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.ConfigurableMetaColumnFactory;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableManager {

    private static final Logger logger = LoggerFactory.getLogger(TableManager.class);

    /**
     * Name of the boolean field placed first in the schema and in every row when audit log mode is
     * off. It is true for deletes and for the before image of a primary key update.
     */
    private static final String DELETED_NAME = "deleted";

    /**
     * Only stored and returned here; table lookup and creation use bqTableName instead.
     */
    private String tableId;

    private BigQuery bigQuery;

    /**
     * Null until metadataChanged finds or creates the table. flush sends requests to it, and
     * alterTable replaces it with the updated copy.
     */
    private Table table;
    /**
     * Schema as it currently exists in BigQuery. process looks up each column's type here, so it
     * must be set before any operation arrives.
     */
    private Schema schema;
    private Dataset dataset;
    private BigQueryHandlerConfiguration config;
    private ConfigurableMetaColumnFactory metaColumnsFactory;
    private OGGPrimaryKeyImpl primaryKeyImpl;

    /**
     * Checked at the start of process and flush, and set when a flush fails, so that after one
     * failed batch every later call returns ABEND.
     */
    private OGGBigQueryException oggBigQueryException;

    /**
     * Epoch milliseconds of the last send attempt; a timed flush waits until
     * getBatchFlushFrequency milliseconds have passed since then.
     */
    private long lastFlushTime = 0;

    /**
     * Created lazily, on the first BYTES column whose value is not binary.
     */
    private Base64.Encoder encoder = null;

    /**
     * Source table name with dots replaced by underscores, so "SRC.ORDERS" becomes "SRC_ORDERS".
     * It is used for lookup, creation and log messages.
     */
    private String bqTableName = null;

    /**
     * Rows waiting to be sent; cleared after every send attempt, whether it succeeded or failed.
     */
    private List<InsertAllRequest.RowToInsert> batch;

    public TableManager() {
        table = null;
        schema = null;
        // Starting the clock here makes the first timed flush wait a full interval.
        lastFlushTime = System.currentTimeMillis();
        batch = new ArrayList<>();
    }

    public void setBigQuery(BigQuery bigQuery) {
        this.bigQuery = bigQuery;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setConfig(BigQueryHandlerConfiguration handlerConfiguration) {
        this.config = handlerConfiguration;
    }

    public void setMetaColumnsFactory(ConfigurableMetaColumnFactory metaColumnsFactory) {
        this.metaColumnsFactory = metaColumnsFactory;
    }

    public void setPrimaryKeyImpl(OGGPrimaryKeyImpl primaryKeyImpl) {
        this.primaryKeyImpl = primaryKeyImpl;
    }

    public void setOggBigQueryException(OGGBigQueryException oggBigQueryException) {
        this.oggBigQueryException = oggBigQueryException;
    }

    public String getTableId() {
        return tableId;
    }

    /**
     * Returns ABEND when the schemas differ and altering is disabled, or when the comparison or
     * the alter fails.
     */
    public GGDataSource.Status metadataChanged(TableMetaData tableMetadata) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        // Check if table exists in BiqQuery

        bqTableName = tableMetadata.getTableName().getOriginalName().replaceAll("\\.", "_");
        // Only the first call looks up the table in BigQuery; later metadata events reuse the
        // cached table and only compare schemas.
        if (this.table == null) {
            logger.info("Evaluating BigQuery schema for table [" +
                    bqTableName + "].");
            this.table = dataset.get(bqTableName);
            // Table does not exist in BigQuery
            if(this.table == null) {
                 // A new table already has the generated schema, so comparison is skipped;
                 // createTable sets schema itself.
                 return createTable(tableMetadata);
            }
        }

        // A MAP meta column makes createSchema throw here, outside the try, so the GGException
        // reaches the caller.
        Schema sourceSchema = createSchema(tableMetadata);
        // Re-read from the cached table every time; after an earlier alter this is the updated
        // definition.
        this.schema = this.table.getDefinition().getSchema();

        try {
            // Schemas differ, check if schema evolution is enabled.
            if (!areSchemasCompatible(sourceSchema)) {
                if (this.config.isAlterEnabled()) {
                    status = alterTable(sourceSchema);
                } else {
                    logger.error("The expected schema does not match the schema in BigQuery for table {}.", bqTableName);
                    logger.error("Current schema definition in BigQuery [" + this.schema.toString() + "].");
                    logger.error("Expected schema [" + sourceSchema.toString() + "].");
                    logger.error("Alter table functionality is disabled in the BigQuery Handler.");
                    status = GGDataSource.Status.ABEND;
                }
            } else {
                logger.info("Table [" + bqTableName + "] in BiqQuery has a compatible schema with the source metadata [" +
                this.schema + "].");
            }
        } catch (Exception e) {
            // Any failure while comparing or altering ends in ABEND, with both schemas logged.
            logger.error("An exception occurred reconciling the generated and retrieved schemas for table ["  + bqTableName + "].", e);
            logger.error("The expected schema does not match the schema in BigQuery for table {}.", bqTableName);
            logger.error("Expected schema [" + sourceSchema.toString() + "].");
            logger.error("Current schema definition in BigQuery [" + this.schema.toString() + "].");
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    /**
     * Returns ABEND after an earlier failed flush, for truncates, and for any exception. This
     * includes the GGException thrown for primary key updates in abend mode, which the catch below
     * turns into a status.
     */
    public GGDataSource.Status process(DsOperation operation) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        try {
            // Stops taking new rows once a batch has failed.
            if (oggBigQueryException.didExceptionOccur()) {
                return GGDataSource.Status.ABEND;
            }

            DsOperation.OpType opType = operation.getOperationType();

            if (opType.isTruncate()) {
                logger.error("Truncate operation is not supported.");
                return GGDataSource.Status.ABEND;
            }

            TableMetaData tableMetadata = operation.getTableMetaData();
            Op op = new Op (operation, tableMetadata, null);

            // A delete writes its before image, marked as deleted.
            if (opType.isDelete()) {
                status =  process(tableMetadata, op, DsOperation.OpType.DO_DELETE, true);
            } else if (opType.isPkUpdate()) {
                if (this.config.getPkUpdateHandling() == PkHandling.PK_ABEND) {
                    logger.error("Primary key update encountered for table [" +
                            tableMetadata.getTableName().getOriginalName() + "] at position [" + op.getPosition() +
                            "].  The BigQuery handler has been configured to ABEND.");
                    throw new GGException("Primary key update encountered for table [" +
                            tableMetadata.getTableName().getOriginalName() + "] at position [" + op.getPosition() +
                            "].  The BigQuery has been configured to ABEND.");
                } else if (this.config.getPkUpdateHandling() == PkHandling.PK_DELETE_INSERT) {
                    status = process(tableMetadata, op, DsOperation.OpType.DO_DELETE, true);
                    if (status == GGDataSource.Status.OK) {
                        status = process(tableMetadata, op, DsOperation.OpType.DO_INSERT, false);
                    }
                }
            } else if (opType.isInsert()){
                status = process(tableMetadata, op, DsOperation.OpType.DO_INSERT, false);
            } else if (opType.isUpdate()) {
                // An update writes only its after image, with deleted false.
                status = process(tableMetadata, op, DsOperation.OpType.DO_UPDATE, false);
            }
        } catch (Exception e) {
            logger.error("The BigQuery Handler encountered an excpetion processing an operation for table [" + bqTableName + "].",  e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    /**
     * Builds one row from the before or after image: the deleted flag, then meta columns, then
     * each non-null column converted by the type of the same-named field in the cached BigQuery
     * schema. The first unsupported type returns ABEND before anything is added to the batch.
     */
    private GGDataSource.Status process(TableMetaData tableMetadata, Op op,  DsOperation.OpType opType, boolean beforeImage) {

        ImmutableMap.Builder<String, Object> row = new ImmutableMap.Builder<>();

        if ( !this.config.isAuditLogMode()){
            // The after image of a primary key update gets false, so only its before image is
            // marked deleted.
            if (op.getOpType().isDelete() || (beforeImage && op.getOpType().isPkUpdate())) {
                row.put(DELETED_NAME, Boolean.TRUE);
            } else {
                row.put(DELETED_NAME, Boolean.FALSE);
            }
        }

        if (this.metaColumnsFactory != null) {
            // Values are resolved for the opType passed in, so the delete half of a primary key
            // update gets values for a delete, not for the update.
            List<MetaColumn> metaColumns = this.metaColumnsFactory.getMetaColumns(op, opType);
            for (MetaColumn metaColumn : metaColumns) {
                row.put(metaColumn.getFieldName(), metaColumn.getValue());
            }
        }

        FieldList fields = schema.getFields();

        for (Col col : op) {
            DsColumn image;
            if (beforeImage) {
                image = col.getBefore();
            } else {
                image = col.getAfter();

                // Also covers an after image requested for a delete, which would otherwise have
                // nothing to write.
                if (image == null) {
                    // Handle beforeImage delete operations that modify the PK.
                    // The after value will be null in this case.
                    image = col.getBefore();
                }
            }

            // Null columns are left out of the map, so BigQuery stores NULL for them.
            if (image == null || image.isValueNull()) {
                continue;
            }
            // A column missing from the BigQuery schema makes get throw, as extractField assumes;
            // the public process turns that into ABEND.
            LegacySQLTypeName type = fields.get(col.getOriginalName()).getType();

            if (LegacySQLTypeName.STRING.equals(type)) {
                row.put(col.getOriginalName(), image.getValue());
                continue;
            }
            if (LegacySQLTypeName.INTEGER.equals(type)) {
                // Long.valueOf throws on text such as "1.5", which also ends in ABEND.
                row.put(col.getOriginalName(), Long.valueOf(image.getValue()));
                continue;
            }
            if (LegacySQLTypeName.FLOAT.equals(type)) {
                row.put(col.getOriginalName(), Double.valueOf(image.getValue()));
                continue;
            }
            if (LegacySQLTypeName.NUMERIC.equals(type)) {
                BigDecimal bd = new BigDecimal(image.getValue());
                // BigQuery NUMERIC holds at most 9 fractional digits. For example, 1.1234567895
                // has scale 10 and becomes 1.123456790 with HALF_UP.
                if (config.getAdjustScale() && bd.scale() > 9) {
                    bd = bd.setScale(9, RoundingMode.HALF_UP);
                }
                row.put(col.getOriginalName(), bd);
                continue;
            }
            if (LegacySQLTypeName.DATE.equals(type)) {
                // ISO_DATE also accepts a trailing offset; parsing to LocalDate and printing drops
                // it, leaving only yyyy-MM-dd.
                LocalDate localDate = LocalDate.parse(image.getValue(), DateTimeFormatter.ISO_DATE);
                row.put(col.getOriginalName(), localDate.toString());
                continue;
            }
            // A binary value's string is passed unchanged. Text is turned into bytes in the
            // platform default charset and base64-encoded, the form BigQuery streaming expects for
            // BYTES.
            if (LegacySQLTypeName.BYTES.equals(type)) {
                if (image.hasBinaryValue()) {
                    row.put(col.getOriginalName(), image.getValue());
                } else {
                    if (encoder == null) {
                        encoder = Base64.getEncoder();
                    }
                    byte[] bytes = image.getValue().getBytes();
                    String base64Str = encoder.encodeToString(bytes);
                    row.put(col.getOriginalName(), base64Str);
                    continue;
                }
                continue;
            }
            // TIMESTAMP, DATETIME and TIME strings are passed unchanged, so the source text must
            // already be in a format BigQuery accepts.
            if (LegacySQLTypeName.TIMESTAMP.equals(type)) {
                row.put(col.getOriginalName(), image.getValue());
                continue;
            }
            if (LegacySQLTypeName.DATETIME.equals(type)) {
                row.put(col.getOriginalName(), image.getValue());
                continue;
            }
            if (LegacySQLTypeName.TIME.equals(type)) {
                row.put(col.getOriginalName(), image.getValue());
                continue;
            }
            if (LegacySQLTypeName.BOOLEAN.equals(type)) {
                // For a binary value, only the first byte is tested: 0 is false and anything else
                // is true. For text, Boolean.valueOf is true only for "true" in any case, so "1"
                // becomes false.
                if (image.hasBinaryValue()) {
                    byte[] bytes = image.getBinary();
                    int value = bytes[0];
                    if (value == 0) {
                        row.put(col.getOriginalName(), Boolean.FALSE);
                    } else {
                        row.put(col.getOriginalName(), Boolean.TRUE);
                    }
                } else {
                    row.put(col.getOriginalName(), Boolean.valueOf(image.getValue()));
                }
                continue;
            }
            // Reached for any type not handled above, for example a field that exists only in a
            // table created outside this class.
            logger.error("The field [" + col.getOriginalName() + "] in table [" + bqTableName + "]  is of type ["
                    + type + "] which is not currently supported.");

            return GGDataSource.Status.ABEND;
        }

        InsertAllRequest.RowToInsert rowToInsert = null;

        // In audit log mode rows carry no insert id. Otherwise the id built from the key lets
        // BigQuery drop a row re-sent with the same id.
        if (this.config.isAuditLogMode()) {
            rowToInsert = InsertAllRequest.RowToInsert.of(row.build());
        } else {
            rowToInsert = InsertAllRequest.RowToInsert.of(this.primaryKeyImpl.getKey(tableMetadata, op, beforeImage), row.build());
        }

        return addRow(rowToInsert);
    }

    /**
     * Synchronized with flush so the batch is not changed while it is sent. With a batch size of
     * 100, the hundredth row triggers the send.
     */
    private synchronized GGDataSource.Status addRow(InsertAllRequest.RowToInsert rowToInsert) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        batch.add(rowToInsert);

        if (this.batch.size() >= this.config.getBatchSize()) {
            status = flush(false);
        }
        return status;
    }

    /**
     * With timedFlush false, any non-empty batch is sent. With true, the batch is sent only once
     * the interval has elapsed.
     */
    public synchronized GGDataSource.Status flush(boolean timedFlush) {

        GGDataSource.Status status = GGDataSource.Status.OK;

        if (oggBigQueryException.didExceptionOccur()) {
            return GGDataSource.Status.ABEND;
        }

        if (timedFlush) {
            // Check if it is time to flush
            long currentTime = System.currentTimeMillis();
            // For example, with lastFlushTime 10000 and a frequency of 1000, nothing is sent
            // before 11000.
            if (!(currentTime >= this.lastFlushTime + this.config.getBatchFlushFrequency())) {
                // Not time to timed flush yet
                return status;
            }
        }

        if (this.batch.size() > 0) {

            try {
                // The request is built from the batch in its order, so the error indexes below
                // refer to positions in batch.
                InsertAllRequest request = InsertAllRequest.newBuilder(table, batch).setSkipInvalidRows(this.config.skipInvalidRows()).
                        setIgnoreUnknownValues(this.config.ignoreUnknownValues()).build();
                InsertAllResponse response = bigQuery.insertAll(request);
                // Sets the flag so every later process and flush call also returns ABEND. Each
                // error is logged with the row's insert id, which is null in audit log mode.
                if (response.hasErrors()) {
                    oggBigQueryException.setExceptionOccurred();
                    logger.error("Error executing batch for target table {}", this.table.getTableId().getTable());
                    for (Map.Entry<Long, List<BigQueryError>> entry : response.getInsertErrors().entrySet()) {
                        int index = entry.getKey().intValue();
                        String id = this.batch.get(index).getId();
                        for (BigQueryError error : entry.getValue()) {
                            logger.error("id: {} location: {} message: {} reason: {}", id, error.getLocation(), error.getMessage(), error.getReason());
                        }
                    }
                    // This return still runs finally, so the failed rows are cleared and the clock
                    // is reset.
                    return GGDataSource.Status.ABEND;
                }
            } catch (Exception e) {
                logger.error("Error execute flush for target table [" + this.table.getTableId().getTable() + "].", e);
                status = GGDataSource.Status.ABEND;
                // An exception from the client is handled like row errors: ABEND, flag set, batch
                // dropped in finally.
                oggBigQueryException.setExceptionOccurred();
            } finally {
                this.batch.clear();
                this.lastFlushTime = System.currentTimeMillis();
            }
        }

        return status;
    }

    /**
     * On failure table stays null and ABEND is returned; schema is already set to the generated
     * one.
     */
    private GGDataSource.Status createTable(TableMetaData tableMetadata) {
        GGDataSource.Status status = GGDataSource.Status.OK;

        this.schema = createSchema(tableMetadata);
        TableDefinition tableDefinition = StandardTableDefinition.of(this.schema);

        logger.info("Creating table [" + bqTableName + "] in BigQuery with definition [" + this.schema + "].");
        try {
            this.table = this.dataset.create(bqTableName, tableDefinition);
        } catch (BigQueryException exception) {
            logger.error("Unable to create table [" + bqTableName +
                    "] in BiqQuery.", exception);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    /**
     * Only appends fields; existing fields are never removed or retyped. schema is refreshed from
     * the updated table so process sees the new fields.
     */
    private GGDataSource.Status alterTable(Schema genSchema) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        try {
            logger.info("Altering BigQuery Table [" + bqTableName + "].");
            Schema altSchema = generateAlterSchema(genSchema);
            logger.info("Current schema definition in BigQuery [" + this.schema.toString() + "].");
            logger.info("Altering to schema [" + altSchema.toString() + "].");
            TableDefinition tableDefinition = StandardTableDefinition.of(altSchema);

            this.table = this.table.toBuilder().setDefinition(tableDefinition).build().update();
            this.schema = this.table.getDefinition().getSchema();
        } catch (Exception e) {
            logger.error("Failed to update table.", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    /**
     * Fields are ordered as the deleted flag, then meta columns, then source columns. Each field
     * defaults to STRING and NULLABLE, and key columns are REQUIRED.
     */
    private Schema createSchema(TableMetaData tableMetadata) {

        List<Field> columns = new ArrayList<>();

        if ( !this.config.isAuditLogMode()) {
            columns.add(Field.newBuilder(DELETED_NAME, LegacySQLTypeName.BOOLEAN).setMode(Field.Mode.NULLABLE).build());
        }

        // Process Metacolumns
        if (this.metaColumnsFactory != null) {
            List<MetaColumn> metaColumns = this.metaColumnsFactory.getUnresolvedMetaColumns();
            for (MetaColumn metaColumn : metaColumns) {
                // LONG meta columns become INTEGER, MAP meta columns are rejected, and every other
                // value type is stored as STRING.
                LegacySQLTypeName type = LegacySQLTypeName.STRING;
                if (metaColumn.getValueType() == MetaColumn.ValueType.LONG) {
                    type = LegacySQLTypeName.INTEGER;
                } else if (metaColumn.getValueType() == MetaColumn.ValueType.MAP) {
                    logger.error("Unsupported Type: " + metaColumn.getValueType().toString());
                    logger.error("Error parsing metacolumn: {" + metaColumn.getFieldName() + "}.");
                    throw new GGException("The BigQuery handler does not support Map Type.");
                }

                columns.add(Field.newBuilder(metaColumn.getFieldName(), type).setMode(Field.Mode.NULLABLE).build());
            }
        }

        // Process Columns
        for (ColumnMetaData columnMetadata : tableMetadata.getColumnMetaData()) {
            LegacySQLTypeName type = LegacySQLTypeName.STRING;
            Field.Mode mode = Field.Mode.NULLABLE;

            if (columnMetadata.isKeyCol()) {
                mode = Field.Mode.REQUIRED;
            }

            switch (columnMetadata.getDataType().getGGDataType()) {
                case GG_ASCII_F:
                case GG_ASCII_F_UP:
                case GG_ASCII_V:
                case GG_ASCII_V_UP:
                    // A character column of binary subtype becomes BYTES. A float or
                    // fixed-precision subtype becomes NUMERIC unless mapLargeNumbersAsStrings is
                    // set, which keeps it as STRING.
                    if (columnMetadata.getDataType().getGGDataSubType() == DsType.GGSubType.GG_SUBTYPE_BINARY) {
                        type = LegacySQLTypeName.BYTES;
                    } else {
                        if (!config.getMapLargeNumbersAsStrings() &&
                                (columnMetadata.getDataType().getGGDataSubType() ==
                                        DsType.GGSubType.GG_SUBTYPE_FLOAT || columnMetadata.getDataType().getGGDataSubType() ==
                                        DsType.GGSubType.GG_SUBTYPE_FIXED_PREC)) {
                            type = LegacySQLTypeName.NUMERIC;
                        }
                    }
                    break;
                case GG_DOUBLE_F:
                case GG_DOUBLE_V:
                case GG_REAL:
                case GG_DOUBLE:
                case GG_IEEE_REAL:
                case GG_IEEE_DOUBLE:
                    type = LegacySQLTypeName.FLOAT;
                    break;
                case GG_16BIT_S:
                case GG_16BIT_U:
                case GG_32BIT_S:
                case GG_32BIT_U:
                case GG_64BIT_S:
                case GG_64BIT_U:
                    // Integer types with a nonzero scale, such as scale 2, become NUMERIC so the
                    // fraction is kept.
                    if (columnMetadata.getDataType().getScale() == 0) {
                        type = LegacySQLTypeName.INTEGER;
                    } else {
                        type = LegacySQLTypeName.NUMERIC;
                    }
                    break;
                case GG_DATETIME_V:
                case GG_DATETIME:
                    // Types not listed in this switch keep the STRING default.
                    type = LegacySQLTypeName.TIMESTAMP;
                    break;
            }

            columns.add(Field.newBuilder(columnMetadata.getOriginalColumnName(), type).setMode(mode).build());
        }

        return Schema.of(columns);
    }

    /**
     * True only if every generated field name exists in BigQuery; extra BigQuery fields are
     * allowed. For example, generated fields deleted, ID, NAME against BigQuery fields deleted, ID
     * give 3 > 2, so the result is false without a name check.
     */
    private boolean areSchemasCompatible(Schema genSchema) {
        boolean same = true;

        FieldList genFieldList = genSchema.getFields();
        FieldList bqFieldList = this.schema.getFields();

        if (genFieldList.size() <= bqFieldList.size()) {
            for (Field genField: genFieldList) {
                Field bqField = extractField(genField.getName(), bqFieldList);
                if (bqField == null) {
                    // Field from generated schema does not exist in
                    // fields in the BiqQuery schema
                    same = false;
                    return same;
                }
            }
        } else {
            // The generated schema has more fields then the schema in BigQuery
            logger.info("The generated schema for table [" + bqTableName + "] has [" +
                    genFieldList.size() + "] fields while the schema in BigQuery has [" +
                    bqFieldList.size()  + "] fields.");
            same = false;
        }

        return same;
    }

    /**
     * Keeps BigQuery's fields in their order and appends generated fields with new names in
     * generated order. For example, deleted, ID plus deleted, ID, NAME gives deleted, ID, NAME.
     */
    private Schema generateAlterSchema(Schema genSchema) {

        List<Field> columns = new ArrayList<>();

        FieldList genFieldList = genSchema.getFields();
        FieldList bqFieldList = this.schema.getFields();

        for (Field bqField: bqFieldList) {
            columns.add(bqField);
        }

        for (Field genField: genFieldList) {
            Field bqField = extractField(genField.getName(), bqFieldList);
            if (bqField == null) {
                columns.add(genField);
            }
        }

        return Schema.of(columns);
    }

    /**
     * Turns the exception that FieldList.get throws for an unknown name into null, so callers can
     * test for absence.
     */
    private Field extractField(String fieldName, FieldList fieldList) {
        Field rtnField;
        try {
            rtnField = fieldList.get(fieldName);
        } catch (Exception e) {
            // field does not exist
            rtnField = null;
        }
        return rtnField;
    }


}
