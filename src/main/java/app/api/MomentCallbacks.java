/*
 * Generic result callbacks that turn a reply's "data" into a list or a single object of a
 * caller-given class and pass it to a listener along with the code. parseItems chooses the parser
 * by class: JsonModel subclasses go through JsonUtil.parseItemList, ParcelableItem subclasses
 * through JsonUtil.parseParcelableList, and anything else is built element by element through
 * SerializeItem.createFromJson. Each callback parses only when ErrorCodes.isSuccess(code) holds
 * and notifies its listener in a finally block, so a parse failure still arrives with null data.
 * ListCallback, ListWithExtraCallback and SimpleCallback clear their listener after calling it, so
 * a repeated onHttpResult reaches no one.
 */
package app.api;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.model2.JsonModel;
import app.util2.JsonUtil;

import com.cydedex.data.SerializeItem;
import com.cydedex.data.base.ParcelableItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MomentCallbacks {

    /** The items of the array under key, each built by its class's own createFromJson. */
    static ArrayList parseItems(JSONObject json, String key, Class itemClass) throws Exception {
        // JsonModel is checked first, so a class that is both a JsonModel and a ParcelableItem is
        // parsed by parseItemList.
        if (JsonModel.class.isAssignableFrom(itemClass)) {
            return JsonUtil.parseItemList(json, key, itemClass);
        }
        if (ParcelableItem.class.isAssignableFrom(itemClass)) {
            return JsonUtil.parseParcelableList(json, key, itemClass);
        }
        // The key must hold an array of objects. A missing key or a non-object element throws,
        // discarding items already parsed, while null results from createFromJson are skipped.
        ArrayList list = new ArrayList();
        JSONArray array = json.getJSONArray(key);
        for (int i = 0; i < array.length(); i++) {
            Object item = SerializeItem.createFromJson(itemClass, array.getJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Delivers the parsed "data" list, or null on failure, exactly once.
     */
    public static class ListCallback implements HttpRequestManager.OnHttpResultListener {
        private Class itemClass;
        private ListListener listener;

        public ListCallback(Class itemClass, ListListener listener) {
            this.itemClass = itemClass;
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            List list = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    list = parseItems(json, "data", this.itemClass);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.listener != null) {
                    this.listener.onResult(code, list);
                    // Clearing the listener makes this callback one-shot.
                    this.listener = null;
                }

            }

        }
    }


    /**
     * Exactly one of the three listeners is set by whichever constructor is used, and it decides
     * how "addition" is read. For example, a reply with no "addition" gives an int listener -1 and
     * a string listener "0".
     */
    protected static class ListWithExtraCallback implements HttpRequestManager.OnHttpResultListener {
        private final Class itemClass;
        private ListResultListener listener;
        private ListIntListener intListener;
        private ListStringListener stringListener;

        public ListWithExtraCallback(Class itemClass, ListResultListener listener) {
            this.itemClass = itemClass;
            this.listener = listener;
            this.intListener = null;
            this.stringListener = null;
        }

        public ListWithExtraCallback(Class itemClass, ListIntListener listener) {
            this.itemClass = itemClass;
            this.listener = null;
            this.intListener = listener;
            this.stringListener = null;
        }

        public ListWithExtraCallback(Class itemClass, ListStringListener listener) {
            this.itemClass = itemClass;
            this.listener = null;
            this.intListener = null;
            this.stringListener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            ArrayList data = null;
            int addition = -1;
            String strAddition = "0";

            try {
                if (ErrorCodes.isSuccess(code)) {
                    // If parsing throws, "addition" is never read, so the listener gets null
                    // data with the default extra value.
                    data = parseItems(json, "data", this.itemClass);
                    // "addition" is read as int or as string, depending on which listener is set
                    if (this.intListener != null && json.has("addition")) {
                        // If getInt throws, data is already parsed, so the int listener gets the
                        // list with -1.
                        addition = json.getInt("addition");
                    }

                    if (this.stringListener != null && json.has("addition")) {
                        strAddition = json.getString("addition");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.listener != null) {
                    this.listener.onResult(code, data);
                    this.listener = null;
                }

                if (this.intListener != null) {
                    this.intListener.onResultWithInt(code, data, addition);
                    this.intListener = null;
                }

                if (this.stringListener != null) {
                    this.stringListener.onResultWithString(code, data, strAddition);
                    this.stringListener = null;
                }

            }

        }
    }


    /**
     * Parses the "data" object into one item of itemClass. Because the listener is final and never
     * cleared, every call notifies it again.
     */
    protected static class ObjectCallback implements HttpRequestManager.OnHttpResultListener {
        private final Class itemClass;
        private final ObjectListener listener;

        public ObjectCallback(Class itemClass, ObjectListener listener) {
            this.itemClass = itemClass;
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            JsonModel item = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    item = JsonModel.createFromJson(this.itemClass, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.listener != null) {
                    this.listener.onObject(code, item);
                }

            }

        }
    }


    /**
     * Ignores the body and passes on only the code, once.
     */
    protected static class SimpleCallback implements HttpRequestManager.OnHttpResultListener {
        ResultListener listener;

        public SimpleCallback(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            if (this.listener != null) {
                this.listener.onResult(code);
                this.listener = null;
            }
        }
    }


    public interface ListStringListener {
        /**
         * addition is "0" when the reply fails or has no "addition".
         */
        void onResultWithString(int code, List data, String addition);
    }

    public interface ListIntListener<T> {
        /**
         * addition is -1 when the reply fails or has no "addition".
         */
        void onResultWithInt(int code, List<T> data, int addition);
    }

    public interface ListResultListener {
        void onResult(int code, List data);
    }

    public interface ItemListener {
        void onItem(int code, ParcelableItem item);
    }

    /** T: the kind of item the call hands back (the group screens name DeviceItem). */
    public interface ObjectListener<T extends JsonModel> {
        void onObject(int code, T item);
    }

    public interface ListListener {
        /**
         * Used by ListCallback; data is null on failure.
         */
        void onResult(int code, List data);
    }

    public interface ResultListener {
        /**
         * Used by SimpleCallback, which passes on only the result code.
         */
        void onResult(int code);
    }
}
