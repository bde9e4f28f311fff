package com.evdavel.ndao.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.base.DbJsonParser;
import com.evdavel.ndao.base.DbJsonWriter;
import com.evdavel.ndao.internal.FieldConfig;
import com.nine.nson.annotation.ParserAnnotation;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table DAO that maps model objects to rows: the fields named in getFieldConfigs() have their own
 * columns, the rest are kept as JSON text in the json-data column. A row becomes an object through
 * the model's @ParserAnnotation factory when it has one, else its no-argument constructor.
 * Subclasses (the generated "table_Dao" classes) describe the table.
 */
public abstract class BaseDao extends AbstractDao {

    /** Column name to field name, for columns that a DBFieldAnnotation renames. */
    private Map<String, String> renamedColumns;

    public BaseDao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    public abstract Class getGenericClass();

    public abstract FieldConfig[] getFieldConfigs();

    public abstract String getJsonDataName();

    public abstract String getSelectionOfTopFields();

    public abstract String[] getTopFieldColumns();

    public abstract int getIdentificationCount();

    @Override
    public String[] getSelectionArgsOfUniqueFields(ContentValues values) {
        return selectionArgs(values, getSelectionColumnsOfUniqueFields());
    }

    public boolean insertItem(Object item) {
        return insert(toContentValues(item), true);
    }

    public boolean insertAllItems(List items) {
        boolean ok = true;
        if (items != null) {
            for (Object item : items) {
                ok &= insertItem(item);
            }
        }
        return ok;
    }

    /** Updates the row with the item's unique fields. */
    public boolean updateItem(Object item) {
        ContentValues values = toContentValues(item);
        return update(values, getSelectionOfUniqueFields(), getSelectionArgsOfUniqueFields(values));
    }

    public boolean deleteItem(Object item) {
        ContentValues values = toContentValues(item);
        return delete(getSelectionOfUniqueFields(), getSelectionArgsOfUniqueFields(values));
    }

    public boolean deleteAllItems() {
        return delete(null, null);
    }

    /**
     * Deletes each item's row, matched by its unique fields or, with byUniqueFields false, by all
     * its column fields. results (if given) gets 1 for each item whose row was deleted, else 0.
     */
    public boolean deleteAllItems(List items, boolean byUniqueFields, int[] results) {
        if (items == null || items.isEmpty()) {
            return true;
        }
        String selection = byUniqueFields ? getSelectionOfUniqueFields() : getSelectionOfTopFields();
        String[] columns = byUniqueFields ? getSelectionColumnsOfUniqueFields() : getTopFieldColumns();
        String[] clauses = new String[items.size()];
        String[][] args = new String[items.size()][];
        for (int i = 0; i < items.size(); i++) {
            clauses[i] = selection;
            args[i] = selectionArgs(toContentValues(items.get(i)), columns);
        }
        return delete(clauses, args, results);
    }

    /** The first row that matches, or null. */
    public Object queryItem(String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = query(getAllColumns(), selection, selectionArgs, orderBy);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public List queryItems() {
        Cursor cursor = query(getAllColumns(), null, null, null);
        return readAll(cursor);
    }

    public List queryItemsBySql(String sql, String[] selectionArgs) {
        Cursor cursor;
        synchronized (AbstractDao.class) {
            cursor = holdDatabase(getReadableDatabase().rawQuery(sql, selectionArgs));
        }
        return readAll(cursor);
    }

    public void execSql(String sql) {
        synchronized (AbstractDao.class) {
            getWritableDatabase().execSQL(sql);
        }
    }

    private List readAll(Cursor cursor) {
        List items = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                Object item = fromCursor(cursor);
                if (item != null) {
                    items.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private static String[] selectionArgs(ContentValues values, String[] columns) {
        String[] args = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object value = values.get(columns[i]);
            if (value instanceof Boolean) {
                value = ((Boolean) value) ? 1 : 0;
            }
            args[i] = value == null ? "" : String.valueOf(value);
        }
        return args;
    }

    /** The item's column values, and its other fields as JSON text in the json-data column. */
    public ContentValues toContentValues(Object item) {
        JSONObject json = new JSONObject();
        DbJsonWriter.DEFAULT.toJson(item, json);
        ContentValues values = new ContentValues();
        for (FieldConfig config : getFieldConfigs()) {
            if (config.isFakeField) {
                continue;
            }
            Object value = json.opt(config.fieldName);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            String type = config.typeCanonicalName;
            if ("int".equals(type) || "java.lang.Integer".equals(type) || "short".equals(type)) {
                values.put(config.fieldName, ((Number) value).intValue());
            } else if ("long".equals(type) || "java.lang.Long".equals(type)) {
                values.put(config.fieldName, ((Number) value).longValue());
            } else if ("double".equals(type) || "float".equals(type) || "java.lang.Double".equals(type)) {
                values.put(config.fieldName, ((Number) value).doubleValue());
            } else if ("boolean".equals(type) || "java.lang.Boolean".equals(type)) {
                values.put(config.fieldName, ((Boolean) value) ? 1 : 0);
            } else {
                values.put(config.fieldName, value.toString());
            }
        }
        JSONObject data = json.optJSONObject(getJsonDataName());
        values.put(getJsonDataName(), data == null ? "" : data.toString());
        return values;
    }

    /** Builds the model object of the cursor's current row. */
    public Object fromCursor(Cursor cursor) {
        try {
            JSONObject json = new JSONObject();
            Map<String, String> renamed = getRenamedColumns();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String column = cursor.getColumnName(i);
                if (cursor.isNull(i)) {
                    continue;
                }
                Object value;
                if (column.equals(getJsonDataName())) {
                    String text = cursor.getString(i);
                    if (text == null || text.isEmpty()) {
                        continue;
                    }
                    value = new JSONObject(text);
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    value = cursor.getLong(i);
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    value = cursor.getDouble(i);
                } else {
                    value = cursor.getString(i);
                }
                json.put(column, value);
                if (renamed.containsKey(column)) {
                    json.put(renamed.get(column), value);
                }
            }
            Object item = null;
            Class<?> cls = getGenericClass();
            ParserAnnotation parser = cls.getAnnotation(ParserAnnotation.class);
            if (parser != null && !parser.method().isEmpty()) {
                // the model's own factory picks the class (e.g. a device subclass by type)
                Method factory = cls.getDeclaredMethod(parser.method(), JSONObject.class);
                factory.setAccessible(true);
                item = factory.invoke(null, json);
            }
            if (item == null) {
                Constructor<?> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                item = constructor.newInstance();
            }
            DbJsonParser.DEFAULT.fromJson(json, item);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private synchronized Map<String, String> getRenamedColumns() {
        if (renamedColumns == null) {
            renamedColumns = new HashMap<>();
            for (Class<?> c = getGenericClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    DBFieldAnnotation ann = field.getAnnotation(DBFieldAnnotation.class);
                    if (ann != null && ann.fieldName() != null && !ann.fieldName().isEmpty()) {
                        renamedColumns.put(ann.fieldName(), field.getName());
                    }
                }
            }
        }
        return renamedColumns;
    }
}
