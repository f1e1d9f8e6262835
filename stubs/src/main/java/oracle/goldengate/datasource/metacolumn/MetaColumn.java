// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.metacolumn;

/** A column that the host adds to each row: a field name, a value type and, once resolved, a value. */
public class MetaColumn
{
    public enum ValueType { STRING, LONG, MAP }

    private final String fieldName;
    private final ValueType valueType;
    private final Object value;

    public MetaColumn(String fieldName, ValueType valueType, Object value)
    {
        this.fieldName = fieldName;
        this.valueType = valueType;
        this.value = value;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public ValueType getValueType()
    {
        return valueType;
    }

    public Object getValue()
    {
        return value;
    }
}
