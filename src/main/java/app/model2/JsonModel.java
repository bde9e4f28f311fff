/*
 * Base for models read from org.json objects: createFromJson builds a subclass through its
 * no-argument constructor and fills it with fromJsonObj, while copy duplicates it through clone.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class JsonModel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    
    public static <T extends JsonModel> T createFromJson(Class<T> clazz, JSONObject jsonObj) {
        
        // A null JSON object gives null, and so does a fill where fromJsonObj returns false.
        if (jsonObj != null) {
            T bean = null;
            try {
                bean = clazz.newInstance();
            } catch (Exception e) {
                // Any failure to instantiate, such as a missing or inaccessible no-argument
                // constructor, becomes an unchecked exception naming the class.
                throw new RuntimeException(clazz.getSimpleName() + "::newInstance() failed.");
            }
            
            if (bean != null && !bean.fromJsonObj(jsonObj)) {
                return null;
            }
            
            return bean;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public final <T extends JsonModel> T copy() {
        try {
            return (T) clone();
        } catch (CloneNotSupportedException e) {
            // If cloning is refused, the same instance is returned rather than a copy.
            return (T) this;
        }
    }

    public JSONObject toJsonObj() {
        // By default this writes an empty object, so subclasses must override it to emit their
        // fields.
        return new JSONObject();
    }

    public abstract boolean fromJsonObj(JSONObject jsonObj);
}
