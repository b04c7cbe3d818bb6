// The project's stand-in for the ActiveAndroid ORM library (not the library itself): transactions, and the database,
// tables and identity map that Model and the query classes share.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static volatile SQLiteDatabase sDatabase;
    /** Models whose table exists in the open database. */
    private static final Set<Class<?>> sTables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
    private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<Class<?>, List<Field>>();
    /** One object per row ("Table@Id"), kept from the first load or insert until delete(). */
    private static final Map<String, Model> sObjects = new HashMap<String, Model>();

    private ActiveAndroid() {
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }

    /** Opens the app's database with no objects loaded yet; done for each new Application. */
    public static synchronized void initialize(Context context) {
        // Unlike ActiveAndroid, which ignores a second initialize once it has been set up, this
        // stub closes any open database, opens it again and forgets every loaded object and
        // created table.
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        sTables.clear();
        synchronized (sObjects) {
            sObjects.clear();
        }
    }

    /** The rows of the type's table that match where (with ? bound to args), as its shared objects. */
    public static <T extends Model> List<T> select(Class<T> type, String where, String[] args, String orderBy,
            String limit) {
        List<Field> columns = columns(type);
        List<Object[]> rows = new ArrayList<Object[]>();
        Cursor cursor = table(type).query(quote(tableName(type)), null, where, args, null, null, orderBy, limit);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.size() + 1];
                row[0] = cursor.getLong(idIndex);
                for (int i = 0; i < columns.size(); i++) {
                    row[i + 1] = read(cursor, cursor.getColumnIndex(columnName(columns.get(i))), columns.get(i).getType());
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        // The cursor is closed before references are loaded, and no lock is held while SQL runs.
        List<T> models = new ArrayList<T>(rows.size());
        for (Object[] row : rows) {
            models.add(load(type, columns, row));
        }
        return models;
    }

    /** Deletes the rows of the type's table that match where; a null where deletes them all. */
    public static void delete(Class<? extends Model> type, String where, String[] args) {
        table(type).delete(quote(tableName(type)), where, args);
    }

    static long insert(Model model) {
        long id = table(model.getClass()).insertOrThrow(quote(tableName(model.getClass())), null, values(model));
        synchronized (sObjects) {
            sObjects.put(key(model.getClass(), id), model);
        }
        return id;
    }

    static void update(Model model) {
        table(model.getClass()).update(quote(tableName(model.getClass())), values(model), "Id = ?",
                new String[] {model.mId.toString()});
    }

    static void delete(Model model) {
        // The library also sends a change notification when a model is deleted; this stub sends
        // none, and neither does insert or update.
        delete(model.getClass(), "Id = ?", new String[] {model.mId.toString()});
        synchronized (sObjects) {
            sObjects.remove(key(model.getClass(), model.mId));
        }
    }

    static String tableName(Class<?> type) {
        // The table is always the class's simple name; the library takes the name given in the
        // model's @Table annotation, which this stub ignores.
        return type.getSimpleName();
    }

    private static SQLiteDatabase database() {
        SQLiteDatabase database = sDatabase;
        if (database == null) {
            throw new IllegalStateException("The database is opened by com.activeandroid.app.Application.onCreate");
        }
        return database;
    }

    /** The database, with the type's table made if this is its first use. */
    private static SQLiteDatabase table(Class<? extends Model> type) {
        SQLiteDatabase database = database();
        if (!sTables.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName(type)))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(quote(columnName(field))).append(' ').append(sqlType(field.getType()));
            }
            // The table is made only on first use, and an existing table is never altered. The
            // library builds its schema when the database is created and runs migrations.
            database.execSQL(sql.append(')').toString());
            sTables.add(type);
        }
        return database;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> columns = sColumns.get(type);
        if (columns == null) {
            columns = new ArrayList<Field>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
            }
            sColumns.put(type, columns);
        }
        return columns;
    }

    private static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static String sqlType(Class<?> type) {
        if (type == long.class || type == int.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        // Only long, int, double, String and model references get a column; any other field type
        // throws. The library also maps boxed, boolean, float, date and serializer-backed types.
        throw new IllegalArgumentException("No column type for " + type);
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private static String key(Class<?> type, long id) {
        return tableName(type) + '@' + id;
    }

    /** The column's value as the field's type (a reference as its row id), or null. */
    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (index < 0 || cursor.isNull(index)) {
            return null;
        } else if (type == int.class) {
            return cursor.getInt(index);
        } else if (type == double.class) {
            return cursor.getDouble(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        }
        return cursor.getLong(index);
    }

    /** The row's shared object, created on its first load and refreshed from every load; NULL leaves a field as it is. */
    private static <T extends Model> T load(Class<T> type, List<Field> columns, Object[] row) {
        long id = (Long) row[0];
        T model;
        synchronized (sObjects) {
            model = type.cast(sObjects.get(key(type, id)));
            if (model == null) {
                model = newInstance(type);
                model.mId = id;
                // Objects stay here until delete() or initialize. The library's identity cache is
                // a size-limited LRU, so it can drop rows this stub keeps.
                sObjects.put(key(type, id), model);
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            Object value = row[i + 1];
            if (value != null && Model.class.isAssignableFrom(field.getType())) {
                value = find(field.getType().asSubclass(Model.class), (Long) value);
            }
            if (value != null) {
                try {
                    field.set(model, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return model;
    }

    /** A referenced row: its shared object if loaded already, else loaded now; null if the row is gone. */
    private static Model find(Class<? extends Model> type, long id) {
        synchronized (sObjects) {
            Model model = sObjects.get(key(type, id));
            if (model != null) {
                return model;
            }
        }
        List<? extends Model> rows = select(type, "Id = ?", new String[] {Long.toString(id)}, null, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = columnName(field);
            Object value;
            try {
                value = field.get(model);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (value instanceof Model) {
                value = ((Model) value).mId;
            }
            if (value == null || value instanceof Double && ((Double) value).isNaN()) {
                values.putNull(name);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else {
                values.put(name, (String) value);
            }
        }
        return values;
    }
}
