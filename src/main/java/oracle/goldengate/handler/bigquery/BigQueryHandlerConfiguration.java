/*
 * Holds the handler's settings as a mutable bean that the handler's setters fill in before init
 * reads them. The constructor supplies the defaults: dataset "default_dataset", batch size 500,
 * flush frequency 1000, connection timeout 20000, read timeout 30000, total timeout 300000, 5
 * retries, all boolean options false and primary key updates set to ABEND. Project id, credentials
 * file, host and metacolumns template start as null, which init treats as not configured. No
 * setter validates its input, so zero, negative or null values are stored as given.
 */
package oracle.goldengate.handler.bigquery;

import oracle.goldengate.datasource.util.PkHandling;

public class BigQueryHandlerConfiguration
{
    private static final String DEFAULT_DATASET_NAME = "default_dataset";
    private static final int DEFAULT_BATCH_SIZE = 500;
    private static final int DEFAULT_BATCH_FLUSH_FREQUENCY = 1000;
    /**
     * The timeouts are in milliseconds, as the handler's summary reports; 20000 is 20 seconds to
     * connect and 30000 is 30 seconds to read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;
    /**
     * Covers every attempt together in the retry settings, so 300000 allows 5 minutes in total.
     */
    private static final int DEFAULT_TOTAL_TIMEOUT = 300000;
    /**
     * Passed to the client as the maximum number of attempts.
     */
    private static final int DEFAULT_RETRIES = 5;
    
    /**
     * When null, the handler leaves the project to the client library's default.
     */
    private String projectId;
    private String datasetId;
    /**
     * When null, no credentials are given to the client, and the summary says default
     * authentication will be used.
     */
    private String credentialsFile;
    /**
     * BigQuery endpoint; null keeps the client library's default.
     */
    private String host;
    private int batchSize;
    private int batchFlushFrequency;
    private int connectionTimeout;
    private int readTimeout;
    private int totalTimeout;
    private int retries;
    private boolean skipInvalidRows;
    private boolean ignoreUnknownValues;
    /**
     * A null or empty template means no metacolumns factory is built.
     */
    private String metaColumnsTemplate;
    private boolean auditLogMode;
    /**
     * ABEND is both the default and the fallback the handler's setter uses for an unrecognized
     * value.
     */
    private PkHandling pkHandling = PkHandling.PK_ABEND;

    private boolean mapLargeNumbersAsStrings = false;
    /**
     * The handler's summary describes true as altering the target schema when metadata changes,
     * and false as abending when BigQuery is out of sync with the source.
     */
    private boolean enableAlter = false;
    /**
     * The handler's summary describes true as cutting Numeric scales above 9 down to 9.
     */
    private boolean adjustScale = false;
    
    /**
     * The false and null assignments repeat the field defaults; only the numeric and dataset
     * values differ from Java's zero values.
     */
    public BigQueryHandlerConfiguration()
    {
        this.datasetId = DEFAULT_DATASET_NAME;
        this.batchSize = DEFAULT_BATCH_SIZE;
        this.batchFlushFrequency = DEFAULT_BATCH_FLUSH_FREQUENCY;
        this.connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.totalTimeout = DEFAULT_TOTAL_TIMEOUT;
        this.retries = DEFAULT_RETRIES;
        this.skipInvalidRows = false;
        this.ignoreUnknownValues = false;
        this.metaColumnsTemplate = null;
        this.auditLogMode = false;
    }

    public void setProjectId(String propertyValue)
    {
        this.projectId = propertyValue;
    }
    public String getProjectId()
    {
        return this.projectId;
    }

    public void setDatasetId(String propertyValue)
    {
        this.datasetId = propertyValue;
    }
    public String getDatasetId()
    {
        return this.datasetId;
    }

    public void setCredentialsFile(String propertyValue)
    {
        this.credentialsFile = propertyValue;
    }
    public String getCredentialsFile()
    {
        return this.credentialsFile;
    }

    public void setHost(String propertyValue)
    {
        this.host = propertyValue;
    }
    public String getHost()
    {
        return this.host;
    }

    public void setBatchSize(int propertyValue)
    {
        this.batchSize = propertyValue;
    }
    public int getBatchSize()
    {
        return this.batchSize;
    }

    public void setBatchFlushFrequency(int propertyValue)
    {
        this.batchFlushFrequency = propertyValue;
    }
    public int getBatchFlushFrequency()
    {
        return this.batchFlushFrequency;
    }

    public void setConnectionTimeout(int propertyValue)
    {
        this.connectionTimeout = propertyValue;
    }
    public int getConnectionTimeout()
    {
        return this.connectionTimeout;
    }

    public void setReadTimeout(int propertyValue)
    {
        this.readTimeout = propertyValue;
    }
    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    public void setTotalTimeout(int propertyValue)
    {
        this.totalTimeout = propertyValue;
    }
    public int getTotalTimeout()
    {
        return this.totalTimeout;
    }

    public void setRetries(int propertyValue)
    {
        this.retries = propertyValue;
    }
    public int getRetries()
    {
        return this.retries;
    }

    public void setSkipInvalidRows(boolean propertyValue)
    {
        this.skipInvalidRows = propertyValue;
    }
    /**
     * These two boolean getters lack a get or is prefix, so the handler calls them as
     * skipInvalidRows() and ignoreUnknownValues().
     */
    public boolean skipInvalidRows()
    {
        return this.skipInvalidRows;
    }

    public void setIgnoreUnknownValues(boolean propertyValue)
    {
        this.ignoreUnknownValues = propertyValue;
    }
    public boolean ignoreUnknownValues()
    {
        return this.ignoreUnknownValues;
    }

    public void setAuditLogMode(boolean propertyValue)
    {
        this.auditLogMode = propertyValue;
    }
    
    public boolean isAuditLogMode()
    {
        return this.auditLogMode;
    }

    public void setMetaColumnsTemplate(String metaColumnsTemplate)
    {
        this.metaColumnsTemplate = metaColumnsTemplate;
    }
    
    public String getMetaColumnsTemplate()
    {
        return this.metaColumnsTemplate;
    }
    
    /**
     * Stores the value without a null check; the handler's setter always passes a non-null
     * constant.
     */
    public void setPkUpdateHandling(PkHandling handling)
    {
        this.pkHandling = handling;
    }
    
    public PkHandling getPkUpdateHandling()
    {
        return this.pkHandling;
    }
    
    public void setMapLargeNumbersAsStrings(boolean asStrings)
    {
    	mapLargeNumbersAsStrings = asStrings;
    }
    
    public boolean getMapLargeNumbersAsStrings()
    {
    	return mapLargeNumbersAsStrings;
    }
    
    public void setEnableAlter(boolean enableAlter)
    {
    	this.enableAlter = enableAlter;
    }
    
    public boolean isAlterEnabled()
    {
    	return enableAlter;
    }
    
    public void setAdjustScale(boolean adjustScale)
    {
    	this.adjustScale = adjustScale;
    }
    
    public boolean getAdjustScale()
    {
    	return adjustScale;
    }
    
}
