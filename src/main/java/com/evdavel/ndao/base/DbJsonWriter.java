/*
 * Turns a Java object into the JSONObject stored for a database row, the counterpart that
 * DbJsonParser reads back. toJson picks the json-data key from the nearest DBTableAnnotation, then
 * walks the object's declared fields class by class up through its superclasses. At the top level,
 * fields with DBFieldAnnotation are written directly under their own or annotated name, while the
 * other kept fields are gathered into one sub-object under the json-data key by pushJsonData.
 * Nested objects go through the same walk with isTopLevel false, where every field is written
 * under its own name.
 */
package com.evdavel.ndao.base;

import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBFieldExcluderAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.evdavel.ndao.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 从java对象中提取json数据 */
public class DbJsonWriter {

    /**
     * Shared instance. Each toJson call sets mJson_data to the table annotation's key, or to the
     * default key when there is no annotation, so no key carries over to later calls.
     */
    public static final DbJsonWriter DEFAULT = new DbJsonWriter();
    /**
     * java对象转json数据时存储非基本数据类型数据的json名字
     */
    private String mJson_data = "_json_data";

    /**
     * 普通对象引用处理
     * 
     * @param obj
     * @param field
     * @param json
     *            存储的哪一层json
     * @throws IllegalAccessException
     * @throws JSONException
     */
    private void handleCommonClass(Object obj, Field field, JSONObject json, boolean isTopLevel)
            throws IllegalAccessException, JSONException {

        // 跳过java.lang.Object类
        if (obj.getClass() != Object.class) {
            // The Object check is on the owner obj, not on the field value; a null field value
            // writes nothing at all.
            Object object = field.get(obj);
            JSONObject nestedJson = new JSONObject();
            if (object != null) {
                // The referenced object is walked with isTopLevel false, so its fields, including
                // its superclasses', land directly in nestedJson and never in a json-data
                // sub-object.
                parseJavaClass(object, object.getClass(), nestedJson, false);

                if (isTopLevel) {
                    // 取注解中的字段名
                    String fieldName = field.getName();
                    if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
                        DBFieldAnnotation fieldAnn = field
                                .getAnnotation(DBFieldAnnotation.class);
                        // An empty fieldName in the annotation falls back to the Java field name.
                        if (fieldAnn.fieldName() == null || fieldAnn.fieldName().equals("")) {
                            // Nested objects are stored as JSON text rather than as a JSONObject,
                            // so an address field holding city x is written as the string
                            // {"city":"x"}, which DbJsonParser.parseClass parses again.
                            json.put(fieldName, nestedJson.toString());
                        } else {
                            json.put(fieldAnn.fieldName(), nestedJson.toString());
                        }
                    } else {
                        // Without the annotation the field goes into the json-data sub-object,
                        // e.g. {"_json_data":{"address":"{...}"}} with the default key.
                        pushJsonData(json, fieldName, nestedJson.toString());
                    }
                } else {
                    json.put(field.getName(), nestedJson.toString());
                }

            }
        }
    }

    /**
     * 普通对象引用处理2
     * 
     * @param object
     * @return
     */
    private JSONObject handleCommonClass(Object object) {
        // Returns null for an instance of exactly Object, which callers skip; any other object
        // becomes a JSONObject of its fields.
        if (object.getClass() != Object.class) {
            JSONObject json = new JSONObject();
            parseJavaClass(object, object.getClass(), json, false);
            return json;
        }
        return null;
    }

    /**
     * 基本数据类型或字符串类型处理
     * 
     * @param obj
     * @param field
     * @param json
     *            存储的哪一层json
     * @throws IllegalAccessException
     * @throws JSONException
     */
    private void handlePrimitiveOrStringType(Object obj, Field field, JSONObject json,
            boolean istop) throws IllegalAccessException, JSONException {
        // The value is written as read; JSONObject.put with a null value removes the name, so a
        // null String field leaves no key.
        Object object = field.get(obj);

        if (istop) {
            // 取注解中的字段名
            String fieldName = field.getName();
            if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
                DBFieldAnnotation fieldAnn = field
                        .getAnnotation(DBFieldAnnotation.class);
                if (fieldAnn.fieldName() == null || fieldAnn.fieldName().equals("")) {
                    json.put(fieldName, object);
                } else {
                    json.put(fieldAnn.fieldName(), object);
                }
            } else {
                // An int age of 30 with no annotation gives {"_json_data":{"age":30}} under the
                // default key.
                pushJsonData(json, fieldName, object);
            }

        } else {
            json.put(field.getName(), object);
        }
    }

    /**
     * 父类处理
     * 
     * @param obj
     * @param superCls
     * @param json
     */
    private void handleSuperClass(Object obj, Class<?> superCls, JSONObject json, boolean istop) {
        // Stops once the chain passes Object; the same isTopLevel applies to inherited fields, so
        // a superclass's fields are placed exactly like the subclass's.
        if (superCls == null)
            return;
        parseJavaClass(obj, superCls, json, istop);
    }

    /**
     * 本类声明字段转json
     * 
     * @param obj
     * @param clas
     * @param json
     *            存储在哪一层json(java类中嵌套引用的类会根据类的嵌套层次放在其json对象的不同层)
     * @param isTopLevel
     *            是否存储在最上层json对象
     */
    private void handleThisClass(Object obj, Class<?> clas, JSONObject json, boolean isTopLevel) {
        // Only this class's own fields; handleSuperClass covers inherited ones.
        Field[] fields = clas.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                field.setAccessible(true);
                try {
                    // Unlike the parser, fields with DBFieldAnnotation are written here; only
                    // DBFieldExcluderAnnotation and the FilterUtils test drop a field.
                    if (FilterUtils.isNotStaticOrShadow(field)
                            && !field.isAnnotationPresent(DBFieldExcluderAnnotation.class)) {

                        if (!TypeUtils.isPrimitiveOrString(field.getType())) {
                            if (TypeUtils.isGenericType(field.getGenericType())) {
                                parseGenericTypeClass(obj, field, json, isTopLevel);
                            } else {
                                handleCommonClass(obj, field, json, isTopLevel);
                            }
                        } else {
                            handlePrimitiveOrStringType(obj, field, json, isTopLevel);
                        }
                    }
                } catch (Exception e) {
                    // A failing field is printed and skipped so the rest of the object is still
                    // written.
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Tests a list element's runtime class against String and the boxed wrappers by name; matching
     * elements go into the array as plain values.
     */
    private boolean isPrimitiveType(Object obj) {
        return obj.getClass().getName().equals(String.class.getName())
                || obj.getClass().getName().equals(Integer.class.getName())
                || obj.getClass().getName().equals(Long.class.getName())
                || obj.getClass().getName().equals(Float.class.getName())
                || obj.getClass().getName().equals(Double.class.getName())
                || obj.getClass().getName().equals(Character.class.getName())
                || obj.getClass().getName().equals(Boolean.class.getName())
                || obj.getClass().getName().equals(Byte.class.getName())
                || obj.getClass().getName().equals(Short.class.getName());
    }

    /**
     * 泛型字段处理(List/ArrayList或Map/HashMap)
     * 
     * @param obj
     * @param field
     * @param json
     *            存储的哪一层json
     * @throws IllegalAccessException
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
    private void parseGenericTypeClass(Object obj, Field field, JSONObject json, boolean istop)
            throws IllegalAccessException, JSONException {

        // 判断实际类型
        ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
        Type rawType = parameterizedType.getRawType();
        // 容器类
        if (((Class<?>) rawType).getName().equals(List.class.getName())
                || ((Class<?>) rawType).getName().equals(ArrayList.class.getName())) {
            // A null list writes nothing, leaving no key.
            List<?> list = (List<?>) field.get(obj);
            if (list != null) {

                JSONArray array = new JSONArray();
                JSONObject object;
                for (int i = 0; i < list.size(); i++) {
                    Object element = list.get(i);
                    // ["a", 1] stays ["a",1], while a list of objects becomes an array of their
                    // field objects, such as [{"x":1}].
                    if (element != null && isPrimitiveType(element)) {
                        array.put(element);
                    } else {
                        if (element == null) {
                            // Null elements are dropped, so later elements move up one position in
                            // the array.
                            continue;
                        }

                        // This tests the declared field type, not the element's; when it holds,
                        // the element is wrapped in an object keyed by its list index, e.g.
                        // {"2":element}.
                        if (TypeUtils.isPrimitiveOrString(field.getType())) {
                            object = new JSONObject();
                            object.put(i + "", element);
                        } else {

                            object = handleCommonClass(element);

                        }
                        if (object != null) {
                            array.put(object);
                        }
                    }
                }

                // Unlike nested objects, and maps at the top level, a list is stored as a
                // JSONArray at both levels.
                if (istop) {
                    // 取注解中的字段名
                    String fieldName = field.getName();
                    if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
                        DBFieldAnnotation fieldAnn = field
                                .getAnnotation(DBFieldAnnotation.class);
                        if (fieldAnn.fieldName() == null || fieldAnn.fieldName().equals("")) {
                            json.put(fieldName, array);
                        } else {
                            json.put(fieldAnn.fieldName(), array);
                        }
                    } else {
                        pushJsonData(json, fieldName, array);
                    }

                } else {
                    json.put(field.getName(), array);
                }

            }
        } else if (((Class<?>) rawType).getName().equals(Map.class.getName())
                || ((Class<?>) rawType).getName().equals(HashMap.class.getName())) {

            Map<Object, Object> mMap = (Map<Object, Object>) field.get(obj);

            if (mMap != null) {

                JSONArray array = new JSONArray();
                JSONObject object = null;

                // Each entry becomes a one-key object, so {1:"a", 2:"b"} gives
                // [{"1":"a"},{"2":"b"}], and an object value is nested under its key, as in
                // [{"1":{"city":"x"}}]. The order follows the map's own iteration order, and null
                // values are skipped.
                for (Object key : mMap.keySet()) {

                    Object value = mMap.get(key);

                    if (value == null) {
                        continue;
                    }

                    // A value whose class counts as primitive or string is written under its key
                    // as is.
                    if (TypeUtils.isPrimitiveOrString(value.getClass())) {
                        object = new JSONObject();
                        object.put(key + "", value);
                    } else {
                        object = handleCommonClass(value);
                        if (object != null) {
                            object = new JSONObject().put(key + "", object);
                        }
                    }
                    if (object != null) {
                        array.put(object);
                    }

                }

                // At the top level the map's array is stored as JSON text, which DbJsonParser
                // parses back from the string; below the top level it stays a JSONArray.
                if (istop) {
                    // 取注解中的字段名
                    String fieldName = field.getName();
                    String jsonData = array.toString();
                    if (field.isAnnotationPresent(DBFieldAnnotation.class)) {
                        DBFieldAnnotation fieldAnn = field
                                .getAnnotation(DBFieldAnnotation.class);
                        if (fieldAnn.fieldName() == null || fieldAnn.fieldName().equals("")) {
                            json.put(fieldName, jsonData);
                        } else {
                            json.put(fieldAnn.fieldName(), jsonData);
                        }
                    } else {
                        pushJsonData(json, fieldName, jsonData);
                    }
                } else {
                    json.put(field.getName(), array);
                }
            }

        }
    }

    /**
     * 内部类和常规类解析
     * 
     * @param obj
     * @param clas
     * @param json
     *            存储的哪一层json
     */
    private void parseJavaClass(Object obj, Class<?> clas, JSONObject json, boolean isTopLevel) {
        // Own fields first, then inherited ones, all written into the same json at the same level.
        handleThisClass(obj, clas, json, isTopLevel);
        handleSuperClass(obj, clas.getSuperclass(), json, isTopLevel);
    }

    /**
     * 添加json数据(用于存储非基本数据类型数据)
     * @param json
     * @param key
     * @param value
     */
    private void pushJsonData(JSONObject json, String key, Object value) {
        try {
            // mJson_data was set by toJson for the current call, so every top-level field of one
            // object uses the same key.
            String jData = mJson_data;
            JSONObject j_data = null;
            // Reuses the sub-object if an earlier field already created it, so all non-annotated
            // top-level fields gather under one key; the put below is what attaches a newly
            // created one.
            if (json.has(jData)) {
                j_data = json.getJSONObject(jData);
            } else {
                j_data = new JSONObject();
            }
            j_data.put(key, value);
            json.put(jData, j_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取出Table相关注解
     * 
     * @param clas
     * @return
     */
    public DBTableAnnotation getDBTableAnnotation(Class<?> clas) {
        // Climbs from clas toward Object and returns the first annotation found, so a subclass's
        // annotation wins over its parent's; null when none is found.
        Class<?> tmpCls = clas;
        while (true) {
            if (tmpCls.isAnnotationPresent(DBTableAnnotation.class)) {
                return tmpCls.getAnnotation(DBTableAnnotation.class);
            } else {
                if (tmpCls.getSuperclass() == null) { return null; }
                tmpCls = tmpCls.getSuperclass();
            }
        }
    }

    /**
     * java对象转json数据
     * 
     * @param obj
     * @param json
     */
    public synchronized void toJson(Object obj, JSONObject json) {
        // A null object leaves json untouched.
        if (obj == null) {
            return;
        }

        // Setting the key on every call stops an annotated class's key from carrying into a later
        // call for an unannotated one; synchronized keeps this shared field fixed while
        // pushJsonData reads it during the walk.
        DBTableAnnotation dbTableAnn = getDBTableAnnotation(obj.getClass());
        if (dbTableAnn != null) {
            mJson_data = dbTableAnn.jsonField();
        } else {
            mJson_data = "_json_data";
        }

        // isTopLevel true sends the object's fields through the DBFieldAnnotation and json-data
        // placement; values are added to the caller's json, so existing keys with the same name
        // are replaced.
        parseJavaClass(obj, obj.getClass(), json, true);

    }
}
