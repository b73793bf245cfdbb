/*
 * Stand-in only (the host's storage, not a host API): one in-memory H2 database reached through
 * JDBC, with one connection per thread. The URL is the system property standin.db.url. On first use
 * it creates the tables of every entity that has a metadata file: the main table (key FID), entry
 * tables (FENTRYID, parent FID, FSEQ) and multi-select tables (FPKID, parent FID, FBASEDATAID);
 * column F + NAME, reference columns F + NAME + ID, booleans CHAR(1) '1'/'0'. Loads read whole
 * records, filter them in Java, sort and page; saves replace a record with its rows.
 */
package standin;

import java.io.File;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's database.
 */
public final class Store {

    private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<int[]> TX_DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> TX_ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    private Store() {
    }

    /**
     * A new id, well above any seeded one.
     */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    /**
     * This thread's connection; the first one made creates the tables.
     */
    private static Connection connection() {
        Connection connection = CONNECTION.get();
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        System.getProperty("standin.db.url", "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1"));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            CONNECTION.set(connection);
            createAllTables();
        }
        return connection;
    }

    /**
     * Drops every table and creates them again empty, for a host's part that needs a fresh store.
     */
    public static void reset() {
        run(() -> update("DROP ALL OBJECTS"));
        CREATED.clear();
        createAllTables();
    }

    /**
     * Opens a transaction handle; the outermost one on a thread turns auto-commit off.
     */
    public static void beginTx() {
        if (TX_DEPTH.get()[0]++ == 0) {
            TX_ROLLBACK.get()[0] = false;
            run(() -> connection().setAutoCommit(false));
        }
    }

    public static void markRollback() {
        TX_ROLLBACK.get()[0] = true;
    }

    /**
     * Closes a handle; the outermost one commits, or rolls back when any handle was marked.
     */
    public static void endTx() {
        if (--TX_DEPTH.get()[0] == 0) {
            run(() -> {
                if (TX_ROLLBACK.get()[0]) {
                    connection().rollback();
                } else {
                    connection().commit();
                }
                connection().setAutoCommit(true);
            });
        }
    }

    public static DynamicObject loadById(String entity, Object id) {
        MainEntityType type = type(entity);
        Object key = convert(id, type.property("id").getKind());
        List<DynamicObject> rows = read(type, Collections.singletonList(key)).get(key);
        return rows == null ? null : rows.get(0);
    }

    /**
     * The records the filters accept, sorted by the order text ("a asc, b.id desc"), from offset on,
     * at most limit of them.
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String order, long offset, long limit) {
        List<DynamicObject> result = new ArrayList<>();
        for (List<DynamicObject> objects : read(type(entity), null).values()) {
            for (DynamicObject object : objects) {
                if (accepts(object, filters)) {
                    result.add(object);
                }
            }
        }
        if (order != null && !order.trim().isEmpty()) {
            result.sort(comparator(order));
        }
        int from = (int) Math.min(offset, result.size());
        int to = (int) Math.min(from + Math.min(limit, Integer.MAX_VALUE), result.size());
        return new ArrayList<>(result.subList(from, to));
    }

    private static boolean accepts(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> comparator(String order) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : order.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byPath = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byPath.reversed() : byPath);
        }
        return comparator;
    }

    /**
     * Saves each object with its entry and multi-select rows; id 0 gets a new id.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            type(object.getDataEntityType().getName());
            if (isEmptyId(object.getPkValue())) {
                object.set("id", newId());
            }
            run(() -> write(object.getDataEntityType(), object, null));
        }
    }

    private static void write(DynamicObjectType type, DynamicObject object, Object parentId) throws SQLException {
        Property id = type.property("id");
        delete(type, id.getAlias(), object.getPkValue());
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("FID");
            values.add(parentId);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (!typed.isCollection() && !typed.getAlias().isEmpty()) {
                columns.add(typed.getAlias());
                values.add(typed.isRef() ? object.get(typed.getName() + "_id") : object.get(typed.getName()));
            }
        }
        update("INSERT INTO " + type.getTable() + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (typed.isCollection()) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(typed.getName())) {
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    if ("entry".equals(typed.getKind())) {
                        row.set("seq", seq++);
                    }
                    write(typed.getItemType(), row, object.getPkValue());
                }
            }
        }
    }

    /**
     * Deletes the rows whose column holds the key, with their entry and multi-select rows.
     */
    private static void delete(DynamicObjectType type, String column, Object key) throws SQLException {
        String idColumn = type.property("id").getAlias();
        List<Object> ids = new ArrayList<>();
        try (PreparedStatement statement = prepare("SELECT " + idColumn + " FROM " + type.getTable() + " WHERE " + column + " = ?", key);
                ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                ids.add(rows.getObject(1));
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (typed.isCollection()) {
                for (Object id : ids) {
                    delete(typed.getItemType(), "FID", id);
                }
            }
        }
        update("DELETE FROM " + type.getTable() + " WHERE " + column + " = ?", key);
    }

    /**
     * Reads the rows whose FID (the key of a record, the parent key of an entry or multi-select row)
     * is one of the keys, all rows for null keys, each with its own rows, grouped by FID.
     */
    private static Map<Object, List<DynamicObject>> read(DynamicObjectType type, List<Object> keys) {
        Map<Object, List<DynamicObject>> byKey = new LinkedHashMap<>();
        String where = keys == null ? "" : " WHERE FID IN (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")";
        String order = type.findProperty("seq") != null ? "FSEQ" : type.property("id").getAlias();
        run(() -> {
            try (PreparedStatement statement = prepare("SELECT * FROM " + type.getTable() + where + " ORDER BY " + order,
                    keys == null ? new Object[0] : keys.toArray()); ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    DynamicObject object = new DynamicObject(type);
                    for (IDataEntityProperty property : type.getProperties()) {
                        if (!((Property) property).isCollection() && !property.getAlias().isEmpty()) {
                            object.set(property.getName(), rows.getObject(property.getAlias()));
                        }
                    }
                    byKey.computeIfAbsent(rows.getObject("FID"), k -> new ArrayList<>()).add(object);
                }
            }
        });
        List<Object> ids = new ArrayList<>();
        for (List<DynamicObject> objects : byKey.values()) {
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (typed.isCollection() && !ids.isEmpty()) {
                Map<Object, List<DynamicObject>> rowsByParent = read(typed.getItemType(), keys == null ? null : ids);
                for (List<DynamicObject> objects : byKey.values()) {
                    for (DynamicObject object : objects) {
                        object.getDynamicObjectCollection(typed.getName())
                                .addAll(rowsByParent.getOrDefault(object.getPkValue(), Collections.emptyList()));
                    }
                }
            }
        }
        return byKey;
    }

    /**
     * Runs SQL on this thread's connection (every route is this database) and keeps its rows.
     */
    public static DataSet query(String sql, Object[] params) {
        List<Row> result = new ArrayList<>();
        run(() -> {
            try (PreparedStatement statement = prepare(sql, params); ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData meta = rows.getMetaData();
                while (rows.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i).toUpperCase(), rows.getObject(i));
                    }
                    result.add(new Row(values));
                }
            }
        });
        return new DataSet(result);
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Date) {
                param = new Timestamp(((Date) param).getTime());
            } else if (param instanceof Boolean) {
                param = (Boolean) param ? "1" : "0";
            }
            statement.setObject(i + 1, param);
        }
        return statement;
    }

    private static void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * The entity's type, its tables created on first use.
     */
    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        connection();
        if (CREATED.add(entity)) {
            run(() -> createTable(type, null));
        }
        return type;
    }

    private static synchronized void createAllTables() {
        try {
            Enumeration<URL> folders = Store.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        type(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (java.io.IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTable(DynamicObjectType type, String parentKeyType) throws SQLException {
        List<String> columns = new ArrayList<>();
        if (parentKeyType != null) {
            columns.add("FID " + parentKeyType);
        }
        String keyType = null;
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (!typed.isCollection() && !typed.getAlias().isEmpty()) {
                String sqlType = sqlType(typed);
                columns.add(typed.getAlias() + " " + sqlType + ("id".equals(typed.getKey()) ? " PRIMARY KEY" : ""));
                keyType = "id".equals(typed.getKey()) ? sqlType : keyType;
            }
        }
        update("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + String.join(", ", columns) + ")");
        for (IDataEntityProperty property : type.getProperties()) {
            if (((Property) property).isCollection()) {
                createTable(((Property) property).getItemType(), keyType);
            }
        }
    }

    private static String sqlType(Property property) {
        String kind = property.isRef()
                ? EntityMetadataCache.getDataEntityType(property.getRefEntity()).property("id").getKind()
                : property.getKind();
        switch (kind) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "bool":
                return "CHAR(1)";
            default:
                return "VARCHAR";
        }
    }

    /**
     * Converts a value to a property kind: text, long, int, decimal (null gives ZERO), date (also
     * from "yyyy-MM-dd"), bool (also from "1"/"0" and "true"/"false").
     */
    public static Object convert(Object value, String kind) {
        if (value == null || "".equals(value) && !"text".equals(kind)) {
            return "decimal".equals(kind) ? BigDecimal.ZERO : null;
        }
        switch (kind) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
                decimal = decimal.stripTrailingZeros();
                return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
            case "date":
                return value instanceof Date ? new Date(((Date) value).getTime()) : parseDate(value.toString());
            case "bool":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            default:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0;
    }

    /**
     * Compares two values as the filters and sorts do: a record compares by its id, Booleans as
     * "1"/"0", numbers by value whatever their class or when given as numeric text, dates as dates,
     * anything else as text; null comes first.
     */
    public static int compare(Object left, Object right) {
        Object a = comparable(left);
        Object b = comparable(right);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private interface SqlWork {
        void run() throws SQLException;
    }

    private static void run(SqlWork work) {
        try {
            work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
