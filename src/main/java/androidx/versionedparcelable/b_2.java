/*
 * Stores a VersionedParcel's fields in an Android Parcel. Each field is laid out as a size int, an
 * id int, then the value. The size is patched in by for_ when the next field starts or the writer
 * finishes. Reading walks forward over these headers in super_, using each size to jump to the
 * next field. Child instances from new_() share the same Parcel and the same lookup maps, and a
 * reading child is bounded by its enclosing field.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

class b_2 extends VersionedParcel {

    private final Parcel else_;
    /**
     * End position; super_ never reads a header at or beyond it.
     */
    private final int this_;
    /**
     * Start position, used by new_() to tell whether any header has been read yet.
     */
    private final int goto_;
    private final String break_;
    /**
     * Position of the next field header to read.
     */
    private int class_;
    /**
     * Maps each written field id to the position of its size slot, so for_ can patch it.
     */
    private final SparseIntArray case_ = new SparseIntArray();
    /**
     * Id of the field currently being written; -1 means none is open yet.
     */
    private int catch_ = -1;
    /**
     * Id of the last header read; -1 before any has been read.
     */
    private int const_ = -1;

    b_2(Parcel parcel) {
        // A root instance covers the parcel from its current position to its data size, with fresh
        // lookup maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new androidx.collection.a_2(),
                new androidx.collection.a_2(),
                new androidx.collection.a_2());
    }

    private b_2(
            Parcel parcel,
            int dataStart,
            int dataSize,
            String indent,
            androidx.collection.a_2 readCache,
            androidx.collection.a_2 writeCache,
            androidx.collection.a_2 parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.else_ = parcel;
        this.goto_ = dataStart;
        this.this_ = dataSize;
        this.class_ = dataStart;
        this.break_ = indent;
    }

    @Override
    public boolean this_() {
        return else_.readInt() != 0;
    }

    @Override
    public void finally_(boolean val) {
        // Booleans are stored as a full int, 1 or 0.
        else_.writeInt(val ? 1 : 0);
    }

    @Override
    public String return_() {
        return else_.readString();
    }

    @Override
    public void implements_(String val) {
        else_.writeString(val);
    }

    @Override
    public int while_() {
        return else_.readInt();
    }

    @Override
    public void volatile_(int i) {
        this.else_.writeInt(i);
    }

    @Override
    public byte[] catch_() {
        int len = else_.readInt();
        // A length of -1 is what private_ writes for null; a length of 0 yields an empty array.
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        else_.readByteArray(bytes);
        return bytes;
    }

    @Override
    public void private_(byte[] b) {
        if (b != null) {
            else_.writeInt(b.length);
            else_.writeByteArray(b);
        } else {
            else_.writeInt(-1);
        }
    }

    @Override
    protected CharSequence const_() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(else_);
    }

    @Override
    protected void continue_(CharSequence val) {
        TextUtils.writeToParcel(val, else_, 0);
    }

    @Override
    public Parcelable native_() {
        return else_.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void protected_(Parcelable val) {
        else_.writeParcelable(val, 0);
    }

    @Override
    protected VersionedParcel new_() {
        // Before any header is read, the child keeps this instance's end bound. After one is read,
        // class_ already points past the current field, so the child cannot read beyond it.
        return new androidx.versionedparcelable.b_2(
                else_, else_.dataPosition(),
                class_ == goto_ ? this_ : class_,
                break_ + "  ",
                for_, new_, try_);
    }

    @Override
    public boolean super_(int fieldId) {
        // Only moves forward, so a field passed by an earlier call cannot be found again.
        while (class_ < this_) {
            if (const_ == fieldId) {
                return true;
            }
            // stop once the current field id sorts after the requested one
            if (String.valueOf(const_).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Reading the header leaves the parcel positioned at the value, ready for the typed
            // read that follows a true result.
            else_.setDataPosition(class_);
            final int offset = else_.readInt();
            const_ = else_.readInt();
            class_ += offset;
        }
        return const_ == fieldId;
    }


    @Override
    public void default_(int fieldId) {
        // Closes the previous field before opening this one.
        for_();
        catch_ = fieldId;
        case_.put(fieldId, else_.dataPosition());
        // Example: field 3 starts at 100 and holds one int, so the next header begins at 112 and
        // for_ writes 12 into the slot at 100.
        volatile_(0); //preserve space
        volatile_(fieldId);
    }

    @Override
    public void for_() {
        if (catch_ >= 0) {
            int pos = case_.get(catch_);
            final int dataPosition = else_.dataPosition();
            else_.setDataPosition(pos);
            // The size counts from the slot itself, so it includes both header ints.
            else_.writeInt(dataPosition - pos);
            // Restores the write position, so the next write continues after the value.
            else_.setDataPosition(dataPosition);
        }
    }
}
