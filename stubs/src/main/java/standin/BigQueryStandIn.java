// Stand-in for the BigQuery service: an HTTP server on this machine that keeps datasets, tables and
// rows in memory and answers the calls that the BigQuery client library makes for the handler,
// with a sign-in stand-in that hands out tokens and checks no key. Not part of the handler.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class BigQueryStandIn
{
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, JsonObject> datasets = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> tables = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> rows = new ConcurrentHashMap<>();

    /** Arguments: the port, and the path where the service-account credentials file is written. */
    public static void main(String[] args) throws Exception
    {
        BigQueryStandIn standIn = new BigQueryStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("BigQuery stand-in listening on " + standIn.url() + "; credentials written to " + args[1]);
    }

    /** Starts on 127.0.0.1 (port 0 takes a free one) and writes a credentials file that signs in here. */
    public BigQueryStandIn(int port, Path credentialsFile) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = Base64.getMimeEncoder(64, new byte[] {'\n'})
            .encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        JsonObject credentials = new JsonObject();
        credentials.addProperty("type", "service_account");
        credentials.addProperty("project_id", "standin-project");
        credentials.addProperty("private_key_id", UUID.randomUUID().toString());
        credentials.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n");
        credentials.addProperty("client_email", "handler@standin-project.iam.gserviceaccount.com");
        credentials.addProperty("client_id", "1");
        credentials.addProperty("token_uri", url() + "/token");
        Files.createDirectories(credentialsFile.toAbsolutePath().getParent());
        Files.writeString(credentialsFile, GSON.toJson(credentials));
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The rows stored in a table, each as {"insertId":..., "json":{...}}, in the order they came. */
    public List<JsonObject> rows(String project, String dataset, String table)
    {
        return rows.getOrDefault(project + ":" + dataset + "." + table, List.of());
    }

    /** A table's schema fields, or null when there is no such table. */
    public JsonArray schema(String project, String dataset, String table)
    {
        JsonObject resource = tables.get(project + ":" + dataset + "." + table);
        return resource == null ? null : resource.getAsJsonObject("schema").getAsJsonArray("fields");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : exchange.getRequestMethod();
            // /bigquery/v2/projects/{p}/datasets/{d}/tables/{t}/insertAll
            String[] path = exchange.getRequestURI().getPath().split("/");
            Object answer;
            if (path.length == 2 && path[1].equals("token"))
            {
                answer = Map.of("access_token", UUID.randomUUID().toString(), "expires_in", 3600, "token_type", "Bearer");
            }
            else if (path.length < 6 || !path[3].equals("projects") || !path[5].equals("datasets"))
            {
                throw new Refusal(404, "notFound", "Unknown call " + method + " " + exchange.getRequestURI());
            }
            else if (path.length == 6 && method.equals("POST"))
            {
                answer = createDataset(path[4], JsonParser.parseString(body).getAsJsonObject());
            }
            else
            {
                String datasetKey = path[4] + ":" + path[6];
                JsonObject dataset = found(datasets, datasetKey, "Dataset " + datasetKey);
                if (path.length == 7)
                {
                    answer = dataset;
                }
                else if (path.length == 8)
                {
                    answer = createTable(datasetKey, JsonParser.parseString(body).getAsJsonObject());
                }
                else
                {
                    String tableKey = datasetKey + "." + path[8];
                    JsonObject table = found(tables, tableKey, "Table " + tableKey);
                    if (path.length == 10 && path[9].equals("insertAll"))
                    {
                        answer = insertAll(tableKey, table, JsonParser.parseString(body).getAsJsonObject());
                    }
                    else if (method.equals("PATCH"))
                    {
                        answer = patchTable(table, JsonParser.parseString(body).getAsJsonObject());
                    }
                    else
                    {
                        answer = table;
                    }
                }
            }
            reply(exchange, 200, answer);
        }
        catch (Refusal refusal)
        {
            reply(exchange, refusal.code, Map.of("error", Map.of("code", refusal.code, "message", refusal.getMessage(),
                "errors", List.of(Map.of("reason", refusal.reason, "message", refusal.getMessage())))));
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            reply(exchange, 500, Map.of("error", Map.of("code", 500, "message", String.valueOf(e))));
        }
    }

    private JsonObject createDataset(String project, JsonObject dataset)
    {
        JsonObject reference = dataset.getAsJsonObject("datasetReference");
        reference.addProperty("projectId", project);
        String key = project + ":" + reference.get("datasetId").getAsString();
        dataset.addProperty("kind", "bigquery#dataset");
        dataset.addProperty("id", key);
        if (datasets.putIfAbsent(key, dataset) != null)
        {
            throw new Refusal(409, "duplicate", "Already Exists: Dataset " + key);
        }
        return dataset;
    }

    private JsonObject createTable(String datasetKey, JsonObject table)
    {
        String key = datasetKey + "." + table.getAsJsonObject("tableReference").get("tableId").getAsString();
        table.addProperty("kind", "bigquery#table");
        table.addProperty("id", key);
        table.addProperty("type", "TABLE");
        if (tables.putIfAbsent(key, table) != null)
        {
            throw new Refusal(409, "duplicate", "Already Exists: Table " + key);
        }
        return table;
    }

    /** Replaces the schema; like BigQuery, refuses to drop a field or to add a REQUIRED one. */
    private JsonObject patchTable(JsonObject table, JsonObject patch)
    {
        JsonObject schema = patch.getAsJsonObject("schema");
        if (schema != null)
        {
            Map<String, JsonObject> current = fields(table);
            Map<String, JsonObject> wanted = fields(patch);
            for (String name : current.keySet())
            {
                if (!wanted.containsKey(name))
                {
                    throw new Refusal(400, "invalid", "Provided Schema does not match Table. Field " + name + " is missing in new schema");
                }
            }
            for (JsonObject field : wanted.values())
            {
                if (!current.containsKey(field.get("name").getAsString()) && "REQUIRED".equals(mode(field)))
                {
                    throw new Refusal(400, "invalid", "Provided Schema does not match Table. Cannot add required field " + field.get("name").getAsString());
                }
            }
            table.add("schema", schema);
        }
        return table;
    }

    /**
     * Checks every row against the schema and reports the bad ones by index. Without
     * skipInvalidRows a bad row stops the whole request; with it, the good rows are stored.
     */
    private JsonObject insertAll(String tableKey, JsonObject table, JsonObject request)
    {
        boolean skipInvalidRows = request.has("skipInvalidRows") && request.get("skipInvalidRows").getAsBoolean();
        boolean ignoreUnknownValues = request.has("ignoreUnknownValues") && request.get("ignoreUnknownValues").getAsBoolean();
        Map<String, JsonObject> fields = fields(table);
        JsonArray requestRows = request.getAsJsonArray("rows");
        String[] problems = new String[requestRows.size()];
        boolean anyBad = false;
        for (int i = 0; i < requestRows.size(); i++)
        {
            problems[i] = check(requestRows.get(i).getAsJsonObject().getAsJsonObject("json"), fields, ignoreUnknownValues);
            anyBad |= problems[i] != null;
        }
        JsonArray insertErrors = new JsonArray();
        for (int i = 0; i < requestRows.size(); i++)
        {
            JsonObject row = requestRows.get(i).getAsJsonObject();
            if (problems[i] == null && (skipInvalidRows || !anyBad))
            {
                rows.computeIfAbsent(tableKey, k -> new CopyOnWriteArrayList<>()).add(row);
                System.out.println("stored in " + tableKey + ": insertId=" + row.get("insertId") + " " + row.get("json"));
            }
            else
            {
                String[] problem = problems[i] == null ? new String[] {"", ""} : problems[i].split("\t", 2);
                insertErrors.add(GSON.toJsonTree(Map.of("index", i, "errors", List.of(Map.of(
                    "reason", problems[i] == null ? "stopped" : "invalid", "location", problem[0], "message", problem[1])))));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("kind", "bigquery#tableDataInsertAllResponse");
        if (insertErrors.size() > 0)
        {
            response.add("insertErrors", insertErrors);
        }
        return response;
    }

    /** The row's first problem as "location TAB message", or null when it fits the schema. */
    private static String check(JsonObject json, Map<String, JsonObject> fields, boolean ignoreUnknownValues)
    {
        Map<String, JsonElement> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        json.entrySet().forEach(e -> values.put(e.getKey(), e.getValue()));
        for (Map.Entry<String, JsonElement> value : values.entrySet())
        {
            JsonObject field = fields.get(value.getKey());
            if (field == null && !ignoreUnknownValues)
            {
                return value.getKey() + "\tno such field.";
            }
            if (field != null && !value.getValue().isJsonNull() && !fits(field.get("type").getAsString(), value.getValue()))
            {
                return value.getKey() + "\tCannot convert value " + value.getValue() + " to " + field.get("type").getAsString() + ".";
            }
        }
        for (JsonObject field : fields.values())
        {
            JsonElement value = values.get(field.get("name").getAsString());
            if ("REQUIRED".equals(mode(field)) && (value == null || value.isJsonNull()))
            {
                return field.get("name").getAsString() + "\tMissing required field.";
            }
        }
        return null;
    }

    private static boolean fits(String type, JsonElement value)
    {
        if (!value.isJsonPrimitive())
        {
            return false;
        }
        String text = value.getAsString();
        try
        {
            switch (type)
            {
                case "INTEGER":
                    Long.parseLong(text);
                    break;
                case "FLOAT":
                    Double.parseDouble(text);
                    break;
                case "NUMERIC":
                    new BigDecimal(text);
                    break;
                case "BOOLEAN":
                    return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
                case "BYTES":
                    Base64.getDecoder().decode(text);
                    break;
            }
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /** A table resource's fields by name, case-insensitively as BigQuery matches them. */
    private static Map<String, JsonObject> fields(JsonObject table)
    {
        Map<String, JsonObject> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        table.getAsJsonObject("schema").getAsJsonArray("fields")
            .forEach(f -> fields.put(f.getAsJsonObject().get("name").getAsString(), f.getAsJsonObject()));
        return fields;
    }

    private static String mode(JsonObject field)
    {
        return field.has("mode") ? field.get("mode").getAsString() : "NULLABLE";
    }

    private static JsonObject found(Map<String, JsonObject> resources, String key, String what)
    {
        JsonObject resource = resources.get(key);
        if (resource == null)
        {
            throw new Refusal(404, "notFound", "Not found: " + what);
        }
        return resource;
    }

    private static void reply(HttpExchange exchange, int code, Object answer) throws IOException
    {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** An error answer of the service: its HTTP code and reason. */
    private static class Refusal extends RuntimeException
    {
        private final int code;
        private final String reason;

        Refusal(int code, String reason, String message)
        {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }
}
