/*
 * Replicates captured change operations into one BigQuery dataset, handing each source table's
 * work to a TableManager that is created on first use and kept in a concurrent map keyed by the
 * table's original name. The setters must run before init, because init reads the shared
 * configuration once to log it, check the metacolumns template, build the BigQuery client, fetch
 * or create the dataset and schedule a periodic flush task. Operations reach a manager one at a
 * time in operationAdded (op mode) or all together in transactionCommit (tx mode), and every
 * commit that gets this far then flushes all managers. The background flush task and every manager
 * share one failure flag, and once it is set each later commit returns ABEND.
 */
package oracle.goldengate.handler.bigquery;

import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.DatasetId;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.http.HttpTransportOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.DsEvent;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsTransaction;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.OGGPrimaryKeyImpl;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.metacolumn.ConfigurableMetaColumnFactory;
import oracle.goldengate.datasource.metacolumn.MetaColumn;
import oracle.goldengate.datasource.metacolumn.MetaColumnException;
import oracle.goldengate.datasource.util.PkHandling;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public class BigQueryHandler extends AbstractHandler
{
    /**
     * Starts with the constructor's defaults, is filled in by the setters below, and is passed by
     * reference to every TableManager, so the managers and the handler read the same settings
     * object.
     */
    private BigQueryHandlerConfiguration config = new BigQueryHandlerConfiguration();
    private static final Logger logger = 
        LoggerFactory.getLogger(BigQueryHandler.class);
    
    private BigQuery bigQuery = null;
    private Dataset dataset = null;
    /**
     * A ConcurrentHashMap because FlushTask walks the values on the task manager's thread while
     * the pipeline thread may be adding managers in getTableManager; its iterators never throw
     * ConcurrentModificationException.
     */
    private Map<String, TableManager> tableManagers = new ConcurrentHashMap<>();
    /**
     * Stays null when no metacolumns template is configured, and is then handed to the managers as
     * null.
     */
    private ConfigurableMetaColumnFactory metaColumnsFactory = null;
    private OGGPrimaryKeyImpl primaryKeyImpl;
    private FlushTask flushTask;
    
    /**
     * One flag shared by the flush task and all managers; no shown code ever clears it.
     */
    private OGGBigQueryException oggBigQueryException = new OGGBigQueryException();
    
    /**
     * Thread task to flush the current batch at regular intervals.
     */
    public class FlushTask implements Callable<Object>
    {
        /**
         * Flushes each manager with flush(true) and stops at the first ABEND. It always returns
         * null, so a failure reaches the pipeline only through the shared flag, which the next
         * transactionCommit turns into ABEND.
         */
        @Override
        public Object call()
            throws Exception
        {
            logger.trace("Flush Task Executing");
            GGDataSource.Status status = GGDataSource.Status.OK;
            try
            {
                TableManager tableManager;
                
                // A manager added while this loop runs may or may not be visited, because the
                // map's iterator is weakly consistent.
                for (Iterator<TableManager> iterator = tableManagers.values().iterator();
                    iterator.hasNext();)
                {
                    tableManager = iterator.next();
                    
                    status = tableManager.flush(true);
                    
                    // Only ABEND stops the loop; any other non-OK status is overwritten by the
                    // next table's result and otherwise ignored.
                    if(status == GGDataSource.Status.ABEND)
                    {
                        oggBigQueryException.setExceptionOccurred();
                        logger.error("Error executing flush for table [ " + tableManager.getTableId() + "].");
                        return null;
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception, including one thrown by a manager's flush, counts as a failure in
                // the same way as an ABEND status.
                oggBigQueryException.setExceptionOccurred();
                logger.error("Error executing flushTask.", e);
            }
            return null;
        }
    }
    
    /**
     * Steps run in order: log the settings, validate the template, build the client, obtain the
     * dataset, and finally schedule flushing. Any failure throws ConfigException before the flush
     * task is scheduled, so the task never runs against a half-built client.
     */
    @Override
    public void init(final DsConfiguration configuration,
    		final DsMetaData metaData)
    {
        super.init(configuration, metaData);
     
        // The summary is only assembled when INFO logging is on, so no string building happens
        // otherwise.
        if(logger.isInfoEnabled())
        {
            StringBuilder msg = new StringBuilder();
            
            msg.append(System.lineSeparator());
            msg.append("**** Begin Google BigQuery Handler - Configuration Summary ****").append(System.lineSeparator());

            msg.append("  Project Id is set to ").append(config.getProjectId()).append(System.lineSeparator());

            msg.append("  Dataset Id is set to ").append(config.getDatasetId()).append(System.lineSeparator());
            
            if(config.getCredentialsFile() != null)
            {
                msg.append("  Path to Credentials file is set to ").append(config.getCredentialsFile()).append(System.lineSeparator());
            }
            else
            {
                msg.append("  Credentials file path is not set. The BigQuery handler will try to connect to Google BigQuery " + 
                		"using default authentication options. ").append(System.lineSeparator());
            }
            msg.append("  BigQuery host is set to ").append(config.getHost()).append(System.lineSeparator());
            
            msg.append("  Batch size is set to ").append(config.getBatchSize()).append(System.lineSeparator());
            
            msg.append("  Batch flush frequency is set to ").append(config.getBatchFlushFrequency()).append(" ms.").append(System.lineSeparator());
            
            msg.append("  Skip invalid rows is set to ").append(config.skipInvalidRows()).append(System.lineSeparator());
            
            msg.append("  Ignore unknown values is set to ").append(config.ignoreUnknownValues()).append(System.lineSeparator());
            
            msg.append("  Metacolumns template is set to ").append(config.getMetaColumnsTemplate()).append(System.lineSeparator());
            
            msg.append("  PkUpdate handling is set to ").append(config.getPkUpdateHandling().toString()).append(System.lineSeparator());
            
            msg.append("  Audit log mode is set to ").append(config.isAuditLogMode()).append(System.lineSeparator());
            
            msg.append("  Connection timeout is set to ").append(config.getConnectionTimeout()).append(" ms.").append(System.lineSeparator());
            
            msg.append("  Read timeout is set to ").append(config.getReadTimeout()).append(" ms.").append(System.lineSeparator());
            
            msg.append("  Max number of retries is set to [");
            msg.append(config.getRetries()).append("].").append(System.lineSeparator());
            msg.append("  Max retry time period is set to [");
            msg.append(config.getTotalTimeout()).append("] ms.").append(System.lineSeparator());
            
            if(config.getMapLargeNumbersAsStrings())
            {
            	msg.append("  Large numbers are configured to be mapped as strings.");
            }
            else
            {
            	msg.append("  Large numbers are configured to be mapped as numerics.");
            }
            msg.append(System.lineSeparator());
            
            if(config.isAlterEnabled())
            {
            	msg.append("  Handler will attempt to alter target schema if metadata change is detected.");
            }
            else
            {
            	msg.append("  Handler will abend if schema in BigQuery is out of sync with the source.");
            }
            msg.append(System.lineSeparator());
            
            if(config.getAdjustScale())
            {
                msg.append("  The BigQuery Numeric data type supports a maximum scale of 9.  Source numbers with "
                    + "scales larger than 9 mapped into Numeric data types will have their scale "
                    + "adjusted to 9.");
                msg.append(System.lineSeparator());
            }
            msg.append("**** End Google BigQuery Handler - Configuration Summary ****").append(System.lineSeparator());
            
            logger.info(msg.toString());
        }
        
        // Create the MetaColumnFactory.
        // Do a quick sanity check before instantiation.
        String template = config.getMetaColumnsTemplate();
        // A null or empty template skips factory creation, and init does not fail in that case.
        if( (template != null) && (!template.isEmpty()) )
        {
            try
            {
                metaColumnsFactory = new ConfigurableMetaColumnFactory(template);
            }
            catch(MetaColumnException e)
            {
                logger.error("Error parsing the metacolumns template: {}",  template);
                throw new ConfigException("Error parsing the metacolumns template.", e);
            }
        }
        
        if(metaColumnsFactory != null)
        {
            // A template that parses is still rejected if any unresolved metacolumn has a MAP
            // value type.
            for (MetaColumn metaColumn :  metaColumnsFactory.getUnresolvedMetaColumns())
            {
                if(metaColumn.getValueType() == MetaColumn.ValueType.MAP)
                {
                    logger.error("Unsupported Type: " + metaColumn.getValueType().toString());
                    logger.error("Error parsing metacolumn: {" + metaColumn.getFieldName() + "}.");
                    throw new ConfigException("The BigQuery handler does not support Map Type.");
                }
            }
        }
        
        ServiceAccountCredentials credentials = null;
        
        // If the file cannot be read, the error is logged and credentials stay null. The builder
        // then gets no credentials, exactly as when no file is configured.
        if(config.getCredentialsFile() != null)
        {
        	File credentialsPath = new File(config.getCredentialsFile());
                try(FileInputStream serviceAccountStream = new FileInputStream(credentialsPath))
                {
                        credentials = ServiceAccountCredentials.fromStream(serviceAccountStream);
                } catch (IOException e)
                {
                	logger.error("Failed to access the credentials file for BigQuery.", e);
                }
        }

        try
        {
        	BigQueryOptions.Builder builder = BigQueryOptions.newBuilder();
        	
        	if(credentials != null)
        	{
        		builder.setCredentials(credentials);
        	}
        	
        	// A null project id or host leaves the client library's default in place.
        	if(config.getProjectId() != null)
        	{
        		builder.setProjectId(config.getProjectId());
        	}
        	
        	if(config.getHost() != null)
        	{
        		builder.setHost(config.getHost());
        	}
        	
            // The summary reports both values in ms; with the defaults, the connect timeout is
            // 20000 and the read timeout is 30000.
            builder.setTransportOptions(
                HttpTransportOptions.newBuilder()
                    .setConnectTimeout(config.getConnectionTimeout())
                    .setReadTimeout(config.getReadTimeout())
                    .build()
            );
            
            // The retry count becomes the maximum number of attempts, and the total timeout bounds
            // all attempts together; for example, the default of 300000 ms gives a 5-minute
            // window.
            builder.setRetrySettings(
                RetrySettings.newBuilder()
                .setMaxAttempts(config.getRetries())
                .setTotalTimeout(Duration.ofMillis(config.getTotalTimeout()))
                .build());

        	bigQuery = builder.build().getService();
        }
        catch(Exception e)
        {
        	logger.error("BigQuery builder failed. Connection error.", e);
        	throw new ConfigException("Initialization of the BigQuery Handler failed.", e);
        }
        
        if(bigQuery == null)
        {
        	logger.error("Instantiation of the BigQuery client object failed.");
        	throw new ConfigException("Instantiation of the BigQuery client object failed.");
        }

        
        // The id carries only the dataset name, so the project comes from the client's options.
        DatasetId datasetId = DatasetId.of(config.getDatasetId());
        try
        {
        	// The BigQuery client returns null rather than throwing when the dataset does not
        	// exist, which is why null falls through to the creation branch below.
        	dataset = bigQuery.getDataset(datasetId);
        }
        catch(Exception e)
        {
        	logger.error("Unable to fetch dataset.", e);
        	throw new ConfigException("Unable to fetch dataset.", e);
        }
        
        if (dataset == null)
        {
            // Dataset doesn't exist. Create an instance.
        	logger.info("Dataset {} was not found and will be created.", config.getDatasetId());
        	// The dataset is created with only its id set, so all other properties take the
        	// service's defaults.
        	DatasetInfo datasetInfo = DatasetInfo.newBuilder(datasetId).build();
        	
        	try
        	{
        		dataset = bigQuery.create(datasetInfo);
        	}
        	catch(Exception e)
        	{
        		logger.error("Unable to create dataset.", e);
        		throw new ConfigException("Unable to create dataset.", e);
        	}
        }
        
        if(dataset == null)
        {
        	logger.error("Dataset not present. Aborting ...");
        	throw new ConfigException("Initialization of the BigQuery Handler failed.");
        }
        logger.info("Using Dataset {}.", dataset.getDatasetId().getDataset());

        // A single primary key helper is shared by every TableManager.
        primaryKeyImpl = new OGGPrimaryKeyImpl();
        
        // Create the flush task.
        flushTask = new FlushTask();
        // Schedule the flush task to run at regular intervals.
        TaskManagerFactory.getTaskManager().scheduleFutureTask(flushTask, 
            config.getBatchFlushFrequency(), 
            config.getBatchFlushFrequency()
            );
        
    }
    
    /**
     * Calls super first, then replaces its status with the manager's result; this may create the
     * manager for a table seen for the first time. A failed cast of the event source, or any other
     * exception, becomes ABEND.
     */
    @Override
    public GGDataSource.Status metaDataChanged(DsEvent e, DsMetaData meta)
	{
		GGDataSource.Status status = super.metaDataChanged(e, meta);
		
		try
		{
			TableMetaData tableMetaData = (TableMetaData)e.getEventSource();
			TableManager tableManager = getTableManager(tableMetaData.getTableName().getOriginalName());
			
			status = tableManager.metadataChanged(tableMetaData);
		}
		catch(Exception exception)
		{
			logger.error("An exception occurred on the metadata change event.", exception);
			status = GGDataSource.Status.ABEND;
		}
		
		return status;
	}
    
    /**
     * In op mode each operation goes straight to its table's manager. In tx mode only super runs
     * here, and the operations wait for transactionCommit. The failure flag is not checked on this
     * path.
     */
    @Override
    public GGDataSource.Status operationAdded(DsEvent e, final DsTransaction tx, final DsOperation dsOperation)
    {
        logger.trace("Invoked BigQuery Handler method \"operationAdded\".");

    	GGDataSource.Status status = super.operationAdded(e, tx, dsOperation);

    	// Process just the operation (one by one).
    	if (getMode() == TxOpMode.op)
    	{
        	TableManager tableManager = getTableManager(dsOperation.getTableMetaData().getTableName().getOriginalName());
        	
        	status = tableManager.process(dsOperation);
        }

    	return status;
    }

    /**
     * The flag is checked first, so after any background flush failure the transaction is neither
     * processed nor flushed. In tx mode operations go to their managers in order and stop at the
     * first non-OK status. In op mode the status from super alone decides whether flushing
     * happens.
     */
    @Override
    public GGDataSource.Status transactionCommit(DsEvent e, DsTransaction tx)
    {
        logger.trace("Invoked BigQuery Handler method \"transactionCommit\".");
        GGDataSource.Status status = super.transactionCommit(e, tx);
        
        if(oggBigQueryException.didExceptionOccur())
        {
            return GGDataSource.Status.ABEND;
        }
        
    	// When a tx-mode transaction has no operations, the loop leaves the status from super
    	// unchanged.
    	if (getMode() == TxOpMode.tx)
    	{
    		for (DsOperation dsOperation : tx.getOperations())
    		{
            	TableManager tableManager = getTableManager(dsOperation.getTableMetaData().getTableName().getOriginalName());
            	
            	status = tableManager.process(dsOperation);

                if (status != GGDataSource.Status.OK)
                {
        			break;
        		}
    		}
    	}
        
        // Commit.
    	if(status == GGDataSource.Status.OK)
        {
            status = flushBatches();
        }
        
        return status;
    }
    
    /**
     * Calls flush(false) on every manager and returns the first non-OK status at once, leaving
     * later managers unflushed for this commit. With no managers it returns OK.
     */
    private GGDataSource.Status flushBatches()
    {
        TableManager tableManager;
        GGDataSource.Status status = GGDataSource.Status.OK;
        
        for (Iterator<TableManager> iterator = tableManagers.values().iterator();
            iterator.hasNext();)
        {
            tableManager = iterator.next();
            status = tableManager.flush(false);
            
            if(status != GGDataSource.Status.OK)
            {
                logger.error("Flush failed for table [ " + tableManager.getTableId() + "].");
                return status;
            }
        }
        return status;
    }

    public String reportStatus()
    {
        return "";
    }


    /**
     * Each setter below only stores a property in config. Values that init reads (client, dataset,
     * flush schedule) must be set before init to have any effect.
     */
    public void setProjectId(String projectId)
    {
        config.setProjectId(projectId);
    }
    
    public void setDatasetId(String datasetId)
    {
        config.setDatasetId(datasetId);
    }
    
    public void setCredentialsFile(String propertyValue)
    {
        config.setCredentialsFile(propertyValue);
    }
    
    public void setHost(String propertyValue)
    {
        config.setHost(propertyValue);
    }
    
    public void setBatchSize(int propertyValue)
    {
        config.setBatchSize(propertyValue);
    }

    public void setBatchFlushFrequency(int propertyValue)
    {
        config.setBatchFlushFrequency(propertyValue);
    }
    
    public void setConnectionTimeout(int propertyValue)
    {
        config.setConnectionTimeout(propertyValue);
    }
    
    public void setReadTimeout(int propertyValue)
    {
        config.setReadTimeout(propertyValue);
    }
    
    public void setTotalTimeout(int propertyValue)
    {
        config.setTotalTimeout(propertyValue);
    }

    public void setRetries(int propertyValue)
    {
        config.setRetries(propertyValue);
    }
    
    public void setSkipInvalidRows(boolean propertyValue)
    {
        config.setSkipInvalidRows(propertyValue);
    }
    
    public void setIgnoreUnknownValues(boolean propertyValue)
    {
        config.setIgnoreUnknownValues(propertyValue);
    }
    
    
    public void setAuditLogMode(boolean propertyValue)
    {
        config.setAuditLogMode(propertyValue);
    }
    
    public void setMetaColumnsTemplate(String template)
    {
        config.setMetaColumnsTemplate(template);
    }
    
    /**
     * Any value that matches neither action is logged as a warning and falls back to PK_ABEND; for
     * example, "update" gives PK_ABEND.
     */
    public void setPkUpdateHandling(String propertyValue)
    {
        PkHandling handling = null;
        
        if(PkHandling.PK_ABEND.compareAction(propertyValue))
        {
            handling = PkHandling.PK_ABEND;
        }
        else if (PkHandling.PK_DELETE_INSERT.compareAction(propertyValue))
        {
            handling = PkHandling.PK_DELETE_INSERT;
        }
        else
        {
            logger.warn("The value in the BigQuery Handler of [" + propertyValue + "] for primary key " +
                 "handling is not valid.  The default behavior is to ABEND");
            handling = PkHandling.PK_ABEND;
        }
        config.setPkUpdateHandling(handling);
    }
    
    
    public void setMapLargeNumbersAsStrings(boolean propertyValue)
    {
    	config.setMapLargeNumbersAsStrings(propertyValue);
    }
    
    
    public void setEnableAlter(boolean propertyValue)
    {
    	config.setEnableAlter(propertyValue);
    }
    
    public void setAdjustScale(boolean propertyValue)
    {
        config.setAdjustScale(propertyValue);
    }
    
    /**
     * Creates a manager lazily per original table name and wires in the client, dataset, config,
     * metacolumns factory, key helper and failure flag. It must only run after init, or the new
     * manager receives a null client and null dataset.
     */
    private TableManager getTableManager(String tableName)
    {
    	TableManager tableManager = tableManagers.get(tableName);
    	
    	if(tableManager == null)
    	{
    		tableManager = new TableManager();
    		tableManager.setBigQuery(bigQuery);
    		tableManager.setDataset(dataset);
    		tableManager.setTableId(tableName);
    		tableManager.setConfig(config);
    		tableManager.setMetaColumnsFactory(metaColumnsFactory);
    		tableManager.setPrimaryKeyImpl(primaryKeyImpl);
    		tableManager.setOggBigQueryException(oggBigQueryException);
    		
    		tableManagers.put(tableName, tableManager);
    	}
    	return tableManager;
    }
}
