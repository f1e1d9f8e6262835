// Stand-in for the replication host's API: only what the BigQuery handler and the runner call.
package oracle.goldengate.datasource.metacolumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.adapt.Col;
import oracle.goldengate.datasource.adapt.Op;

/**
 * Parses a template of comma-separated ${keyword} items: ${optype}, ${table}, ${position} and
 * ${keys}. Each item becomes a metacolumn named by its keyword.
 */
public class ConfigurableMetaColumnFactory
{
    private static final Map<String, MetaColumn.ValueType> KEYWORDS = Map.of(
        "optype", MetaColumn.ValueType.STRING, "table", MetaColumn.ValueType.STRING,
        "position", MetaColumn.ValueType.LONG, "keys", MetaColumn.ValueType.MAP);

    private final List<String> keywords = new ArrayList<>();

    public ConfigurableMetaColumnFactory(String template) throws MetaColumnException
    {
        for (String item : template.split(",", -1))
        {
            String keyword = item.trim();
            if (!keyword.startsWith("${") || !keyword.endsWith("}")
                || !KEYWORDS.containsKey(keyword.substring(2, keyword.length() - 1)))
            {
                throw new MetaColumnException("Invalid metacolumn [" + item + "] in template [" + template + "].");
            }
            keywords.add(keyword.substring(2, keyword.length() - 1));
        }
    }

    public List<MetaColumn> getUnresolvedMetaColumns()
    {
        List<MetaColumn> columns = new ArrayList<>();
        for (String keyword : keywords)
        {
            columns.add(new MetaColumn(keyword, KEYWORDS.get(keyword), null));
        }
        return columns;
    }

    public List<MetaColumn> getMetaColumns(Op op, DsOperation.OpType opType)
    {
        List<MetaColumn> columns = new ArrayList<>();
        for (String keyword : keywords)
        {
            Object value;
            switch (keyword)
            {
                case "optype":
                    value = opType.isInsert() ? "I" : opType.isDelete() ? "D" : "U";
                    break;
                case "table":
                    value = op.getTableMetaData().getTableName().getOriginalName();
                    break;
                case "position":
                    value = op.getPosition();
                    break;
                default:
                    Map<String, String> keys = new LinkedHashMap<>();
                    for (Col col : op)
                    {
                        if (col.getColumnMetaData().isKeyCol())
                        {
                            keys.put(col.getName(), col.getAfter() != null ? col.getAfter().getValue()
                                : col.getBefore() != null ? col.getBefore().getValue() : null);
                        }
                    }
                    value = keys;
            }
            columns.add(new MetaColumn(keyword, KEYWORDS.get(keyword), value));
        }
        return columns;
    }
}
