/*
 * Fills an existing Java object from JSON read back from a database row, the reverse of
 * DbJsonWriter. fromJson first hands the whole row to the nson JsonParser, then looks for a nested
 * object under the json-data key and walks the declared fields of the object's class and each
 * superclass through parseJson, handleThisClass and handleSuperClass. Each field is set by its
 * type: primitives and strings directly, List/ArrayList and Map/HashMap fields from JSON arrays,
 * and other objects by creating an instance and recursing into it. Non-static member classes are
 * created with the object being filled as their outer instance.
 */
package com.evdavel.ndao.base;

import com.nine.nson.annotation.ParserAnnotation;
import com.nine.nson.base.JsonParser;
import com.evdavel.ndao.annotation.DBFieldAnnotation;
import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.util.FilterUtils;
import com.evdavel.ndao.util.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** json转Java Class解析类 */
public class DbJsonParser {

    /**
     * Shared instance. fromJson reads the table annotation's key when present and mJson_data
     * otherwise.
     */
    public static final DbJsonParser DEFAULT = new DbJsonParser();

    /**
     * 数据库转java对象时存储非基本数据类型数据的json名字
     *
     */
    private String mJson_data = "_json_data";

    /** 按泛型实际类型实例化对象(内部类时以obj为外部实例) */
    @SuppressWarnings("rawtypes")
    private Object getActualTypeInstance(Object obj, Type type) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The type argument must be a plain class, since a parameterized or wildcard argument is
        // not a Class and this cast throws ClassCastException.
        Class clas = (Class) type;
        // For an inner class, obj is passed on so getInnerInstance can choose between a static
        // nested class and one that needs obj as its outer instance; otherwise the no-argument
        // constructor is used.
        if (TypeUtils.isInnerClass(clas)) {
            return getClassInstance(obj, clas);
        } else {
            return getClassInstance(null, clas);
        }
    }

    /** 实例化字段类型(obj不为空时按内部类实例化) */
    private Object getClassInstance(Object obj, Field field) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A null obj means a non-inner type, created through its no-argument constructor, which
        // must exist and be accessible for newInstance to succeed.
        if (obj == null) {
            return field.getType().newInstance();
        } else {
            return getInnerInstance(obj, field);
        }
    }

    /** 内部类字段类型实例化 */
    private Object getInnerInstance(Object obj, Field field) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A static nested class has no hidden outer parameter, so its no-argument constructor is
        // enough.
        if (Modifier.isStatic(field.getType().getModifiers())) {
            return field.getType().newInstance();
        } else {
            // A non-static member class's constructor takes the outer instance as its parameter;
            // the lookup uses obj's runtime class, which getDeclaredConstructor matches exactly
            // against that parameter type.
            Constructor<?> constructor = field.getType().getDeclaredConstructor(
                    new Class[] {obj.getClass()});
            // Lets a private constructor be called as well.
            constructor.setAccessible(true);
            return constructor.newInstance(new Object[] {obj});
        }
    }

    /** 通过@ParserAnnotation指定的静态方法创建对象 */
    @SuppressWarnings("rawtypes")
    private Object getInstanceByParserAnnotation(Class clas, JSONObject json) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Callers check that ParserAnnotation is present before calling, so annotation is not null
        // here. The named method must be declared on this very class, take one JSONObject and be
        // static, because it is invoked with a null target.
        ParserAnnotation annotation = (ParserAnnotation) clas.getAnnotation(ParserAnnotation.class);
        Method getInstance = clas.getDeclaredMethod(annotation.method(), JSONObject.class);
        getInstance.setAccessible(true);
        return getInstance.invoke(null, json);
    }

    /**
     * 获取容器类集合子类泛型的基本值
     * @param clas  基本类型的class
     * @param json
     * @param index
     * @return
     * @throws JSONException
     */
    @SuppressWarnings("rawtypes")
    private Object getPrimitiveTypeValue(Class clas, JSONArray json, int index) throws JSONException {
        // Types are matched by name against the boxed classes; Short and Float are narrowed from
        // getInt and getDouble, so 3.5 in a List<Float> becomes 3.5f. String, Character and Byte,
        // the other names isPrimitiveType accepts, all reach the getString branch and are added as
        // strings.
        Object object = null;
        if (clas.getName().equals(Short.class.getName())) {
            object = (short) json.getInt(index);
        } else if (clas.getName().equals(Integer.class.getName())) {
            object = json.getInt(index);
        } else if (clas.getName().equals(Long.class.getName())) {
            object = json.getLong(index);
        } else if (clas.getName().equals(Float.class.getName())) {
            object = (float) json.getDouble(index);
        } else if (clas.getName().equals(Double.class.getName())) {
            object = json.getDouble(index);
        } else if (clas.getName().equals(Boolean.class.getName())) {
            object = json.getBoolean(index);
        } else {
            object = json.getString(index);
        }
        return object;
    }

    /**
     * 基本数据类型或字符串类型处理
     * 
     * @param arg
     * @param field
     * @param json
     */
    private void handlePrimitiveOrStringType(Object arg, Field field, JSONObject json) {
        // Only int, boolean, double, long and String fields are set, in primitive or boxed form; a
        // float, short, byte or char field, or a missing key, leaves the field as it was. A
        // failure such as a JSON value of the wrong type is printed and swallowed, so the caller
        // moves on to the next field.
        try {
            if (json.has(field.getName())) {
                if ((field.getType() == int.class) || (field.getType() == Integer.class)) {

                    field.set(arg, json.getInt(field.getName()));

                } else if ((field.getType() == boolean.class)
                        || (field.getType() == Boolean.class)) {

                    field.set(arg, json.getBoolean(field.getName()));

                } else if ((field.getType() == double.class)
                        || (field.getType() == Double.class)) {

                    field.set(arg, json.getDouble(field.getName()));

                } else if ((field.getType() == long.class) || (field.getType() == Long.class)) {

                    field.set(arg, json.getLong(field.getName()));

                } else if (field.getType() == String.class) {

                    field.set(arg, json.getString(field.getName()));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 父类处理
     * 
     * @param obj
     * @param superCls
     * @param json
     */
    private void handleSuperClass(Object obj, Class<?> superCls, JSONObject json) {
        // Asking java.lang.Object for its superclass gives null, which ends the upward recursion
        // that parseJson starts.
        if (superCls == null)
            return;
        parseJson(obj, superCls, json);
    }

    /**
     * 本类声明字段处理
     * 
     * @param obj
     * @param clas
     * @param json
     */
    private void handleThisClass(Object obj, Class<?> clas, JSONObject json) {
        // getDeclaredFields returns only this class's own fields, so inherited ones come from the
        // separate handleSuperClass pass.
        Field[] fields = clas.getDeclaredFields();
        if (fields != null && fields.length > 0) {
            for (Field field : fields) {
                // Needed so private fields can be set by reflection.
                field.setAccessible(true);
                try {
                    // Fields carrying DBFieldAnnotation are skipped here because the writer puts
                    // them at the row's top level, not inside the json-data object this method
                    // reads.
                    if (FilterUtils.isNotStaticOrShadow(field)
                            && !field.isAnnotationPresent(DBFieldAnnotation.class)
                            && FilterUtils.excluderAnnotationFilter(field, 1)) {
                        // Non-primitive fields split into parameterized types, handled as
                        // containers, and plain classes, which are instantiated and filled
                        // recursively.
                        if (!TypeUtils.isPrimitiveOrString(field.getType())) {
                            if (TypeUtils.isGenericType(field.getGenericType())) {
                                parseGenericTypeClass(obj, json, field);
                            } else {
                                boolean isInnerClas = TypeUtils.isInnerClass(field.getType());
                                parseClass(obj, json, field, isInnerClas);
                            }
                        } else {
                            handlePrimitiveOrStringType(obj, field, json);
                        }
                    }
                } catch (Exception e) {
                    // A failing field is printed and skipped so the remaining fields are still
                    // filled.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断类型是否为基本类型
     * @param clas
     * @return
     */
    @SuppressWarnings("rawtypes")
    private boolean isPrimitiveType(Class clas) {
        // Matches String and the boxed wrapper classes by name; primitive classes such as
        // int.class do not match, which suits its use on generic type arguments, since those are
        // always reference types.
        return clas.getName().equals(String.class.getName())
                || clas.getName().equals(Integer.class.getName())
                || clas.getName().equals(Long.class.getName())
                || clas.getName().equals(Float.class.getName())
                || clas.getName().equals(Double.class.getName())
                || clas.getName().equals(Character.class.getName())
                || clas.getName().equals(Boolean.class.getName())
                || clas.getName().equals(Byte.class.getName())
                || clas.getName().equals(Short.class.getName());
    }

    /**
     * 普通类解析(跟进字段的类型判断用getClassInstance实例化还是getInnerInstance实例化内部类)
     * 
     * @param obj
     * @param json
     * @param field
     * @param isInnerClas
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws JSONException
     */
    private void parseClass(Object obj, JSONObject json, Field field, boolean isInnerClas)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException {

        // A missing key leaves the field untouched rather than setting it to null.
        if (!json.has(field.getName())) {
            return;
        }

        // The writer stores a nested object as its JSON text, so the value is read as a string and
        // parsed again; the string {"city":"x"} yields the JSONObject whose fields are copied
        // below.
        String data = json.getString(field.getName());
        JSONObject jsonData = new JSONObject(data);

        Class<?> clas = field.getType();
        // A class with ParserAnnotation builds itself from the JSONObject through its own static
        // method, and no field walk is done for it.
        if (clas.isAnnotationPresent(ParserAnnotation.class)) {
            field.set(obj, getInstanceByParserAnnotation(clas, jsonData));
        } else {

            Object arg = null;
            // With isInnerClas the field type may need obj as its outer instance; getInnerInstance
            // still uses the plain constructor when that type is static.
            if (isInnerClas) {
                arg = getClassInstance(obj, field);
            } else {
                arg = getClassInstance(null, field);
            }

            // The new instance is filled from its runtime class upward and only then stored, so
            // the field keeps its old value if any step above throws.
            parseJson(arg, arg.getClass(), jsonData);
            field.set(obj, arg);
        }
    }

    /**
     * 泛型字段处理(List/ArrayList或Map/HashMap)
     * 
     * @param obj
     * @param json
     * @param field
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws JSONException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void parseGenericTypeClass(Object obj, JSONObject json, Field field)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException {

        // 判断实际类型
        ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
        // actualTypes holds the declared type arguments, e.g. String for List<String>, or Integer
        // and Address for Map<Integer, Address>; index 0 is read for lists and indexes 0 and 1 for
        // maps.
        Type rawType = parameterizedType.getRawType();
        Type[] actualTypes = parameterizedType.getActualTypeArguments();

        // 容器类
        if (((Class) rawType).getName().equals(List.class.getName())
                || ((Class) rawType).getName().equals(ArrayList.class.getName())) {

            // The list is only assigned after the loop, so an absent key or a parse failure
            // partway through leaves the field as it was.
            List<Object> list = new ArrayList<Object>();

            if (!json.has(field.getName())) {
                return;
            }

            // The value is read as text and reparsed into a JSONArray with one entry per list
            // element.
            JSONArray jsonData = new JSONArray(json.getString(field.getName()));
            for (int i = 0; i < jsonData.length(); i++) {

                // actualTypes[0] is the element type; for a List<Integer> holding [1,2] it takes
                // the isPrimitiveType branch and adds 1 and 2 as Integers.
                Class clas = ((Class) actualTypes[0]);
                if (isPrimitiveType(clas)) {
                    list.add(getPrimitiveTypeValue(clas, jsonData, i));
                } else {

                    // Any other element must be a JSON object, otherwise getJSONObject throws and
                    // the whole field is abandoned by the catch in handleThisClass.
                    JSONObject object = jsonData.getJSONObject(i);
                    // If TypeUtils still counts the class as primitive or string, the JSONObject
                    // itself is added as the element.
                    if (TypeUtils.isPrimitiveOrString(clas)) {
                        list.add(object);
                    } else {
                        if (clas.isAnnotationPresent(ParserAnnotation.class)) {
                            list.add(getInstanceByParserAnnotation(clas, object));
                        } else {
                            // An element of a plain class is instantiated, with obj offered as its
                            // outer instance, and filled recursively from its object.
                            Object arg = getActualTypeInstance(obj, actualTypes[0]);
                            parseJson(arg, arg.getClass(), object);
                            list.add(arg);
                        }
                    }
                }
            }
            field.set(obj, list);

        } else if (((Class<?>) rawType).getName().equals(Map.class.getName())
                || ((Class<?>) rawType).getName().equals(HashMap.class.getName())) {
            // As with lists, the map is only assigned once every entry is parsed, so a failure or
            // missing key leaves the field as it was.
            Map<Object, Object> mMap = new HashMap<Object, Object>();

            if (!json.has(field.getName())) {
                return;
            }

            // Entries come as an array of one-key objects, the layout DbJsonWriter produces.
            JSONArray jsonData = new JSONArray(json.getString(field.getName()));
            for (int i = 0; i < jsonData.length(); i++) {

                JSONObject object = jsonData.getJSONObject(i);
                if (object == null) {
                    continue;
                }

                // 每个元素只包含一个key-value对
                Iterator<?> iterator = object.keys();
                // Only the first key of each object is read; any further keys in the same object
                // are ignored.
                if (iterator.hasNext()) {
                    String key = ((String) iterator.next());
                    Object mapKey = null;
                    // JSON keys are strings and only an Integer key type is converted back, so
                    // {"7":...} gives the key 7, while any other key type keeps the string "7".
                    if (actualTypes[0] == Integer.class) {
                        mapKey = Integer.parseInt(key);
                    } else {
                        mapKey = key;
                    }
                    Object rawValue = object.get(key);


                    Object value = rawValue;
                    Type type = actualTypes[1];
                    // Number and boolean values pass through their string form, so 5 and "5" both
                    // give 5 for Integer, and Boolean.parseBoolean gives false for anything but a
                    // case-insensitive true.
                    if (type == Integer.class) {
                        value = Integer.parseInt(String.valueOf(rawValue));
                    } else if (type == Long.class) {
                        value = Long.parseLong(String.valueOf(rawValue));
                    } else if (type == Double.class) {
                        value = Double.parseDouble(String.valueOf(rawValue));
                    } else if (type == Boolean.class) {
                        value = Boolean.parseBoolean(String.valueOf(rawValue));
                    } else if (type != String.class) {
                        // Any other value type except String is instantiated and filled
                        // from the value, which must then be a JSONObject or the cast fails.
                        value = getActualTypeInstance(obj, type);
                        parseJson(value, value.getClass(), (JSONObject) rawValue);
                    }

                    // When the same key appears in several entries, the last one wins, as
                    // HashMap.put replaces earlier values.
                    mMap.put(mapKey, value);

                }
            }
            field.set(obj, mMap);
        }
    }

    /**
     * 将json数据解析到java对象(本类及父类字段)
     * 
     * @param obj
     * @param clas
     * @param json
     */
    private void parseJson(Object obj, Class<?> clas, JSONObject json) {

        // Own declared fields are set first, then handleSuperClass repeats the walk for the
        // superclass, so every level of the hierarchy reads from the same JSONObject.
        handleThisClass(obj, clas, json);
        handleSuperClass(obj, clas.getSuperclass(), json);
    }

    /**
     * 从数据库中提取的Json数据转换为java对象
     * 
     * @param json
     * @param obj
     */
    public void fromJson(JSONObject json, Object obj) {

        // The nson parser fills obj from the top-level row first; the pass below then sets the
        // fields stored inside the json-data object.
        JsonParser.DEFAULT.fromJson(obj, json);

        // The nearest DBTableAnnotation in the hierarchy picks the key, the same lookup
        // DbJsonWriter.toJson uses, so both sides agree on the name.
        DBTableAnnotation dbTableAnn = getDBTableAnnotation(obj.getClass());
        String jsonDataKey = mJson_data;
        if (dbTableAnn != null) {
            jsonDataKey = dbTableAnn.jsonField();
        }

        // A row without this key gets only the first pass.
        if (json.has(jsonDataKey)) {
            try {
                // The stored value must be an object; if it is not, the error is printed and the
                // fields from this pass stay unset.
                JSONObject jsonData = json.getJSONObject(jsonDataKey);
                parseJson(obj, obj.getClass(), jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取出Table相关注解
     * @param cls
     * @return
     */
    public DBTableAnnotation getDBTableAnnotation(Class<?> cls) {
        // Climbs from cls toward Object and returns the first annotation found, so a subclass's
        // annotation wins over its parent's; null when no class in the chain has one.
        Class<?> tmpCls = cls;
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
     * 类实例化(obj不为空时按内部类实例化)
     * @param obj
     * @param clas
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("rawtypes")
    private Object getClassInstance(Object obj, Class clas) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Same split as the Field overload, but for a class taken from a generic type argument.
        if (obj == null) {
            return clas.newInstance();
        } else {
            return getInnerInstance(obj, clas);
        }
    }

    /**
     * 内部类实例化
     * @param obj
     * @param clas
     * @return
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("rawtypes")
    private Object getInnerInstance(Object obj, Class clas) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (Modifier.isStatic(clas.getModifiers())) {
            return clas.newInstance();
        } else {
            // The implicit outer-instance parameter is matched by obj's runtime class, as in the
            // Field overload.
            Constructor<?> constructor = clas.getDeclaredConstructor(new Class[] {obj.getClass()});
            constructor.setAccessible(true);
            return constructor.newInstance(new Object[] {obj});
        }
    }

}
