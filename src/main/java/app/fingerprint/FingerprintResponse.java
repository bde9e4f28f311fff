/*
 * Serializable response holding a result string and a list of fingerprint entries, each with a
 * creation time, id and name. The fixed serialVersionUIDs keep Java-serialized forms readable
 * after compatible class changes.
 */
package app.fingerprint;

import java.io.Serializable;
import java.util.List;

public class FingerprintResponse implements Serializable {

    private static final long serialVersionUID = -1152573879944391025L;

    private String result;

    /**
     * Stays null until setData or a deserializer fills it; getData returns the stored list itself,
     * not a copy.
     */
    private List<Fingerprint> data;

    public List<Fingerprint> getData() {
        return data;
    }

    public String getResult() {
        return result;
    }

    public void setData(List<Fingerprint> data) {
        this.data = data;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public static class Fingerprint implements Serializable {

        private static final long serialVersionUID = 3098398157434834877L;

        /**
         * Field names use underscores, so accessors read getCreate_time and similar; renaming the
         * fields changes the Java-serialized form.
         */
        private long create_time;

        private String finger_id;

        private String finger_name;

        public long getCreate_time() {
            return create_time;
        }

        public String getFinger_id() {
            return finger_id;
        }

        public String getFinger_name() {
            return finger_name;
        }

        public void setCreate_time(long create_time) {
            this.create_time = create_time;
        }

        public void setFinger_id(String finger_id) {
            this.finger_id = finger_id;
        }

        public void setFinger_name(String finger_name) {
            this.finger_name = finger_name;
        }
    }
}
