/*
 * Binding for float values: apply casts the value to Float and passes it, unboxed, to the
 * subclass's onFloatValue.
 */
package binding.typed;

public abstract class FloatBinding extends TypedBinding{

    public FloatBinding(String name) {
        super(Float.class, name);
    }

    public final void dispatchFloat(Object view, Float value){
        onFloatValue(view,value);
    }

    @Override
    public void apply(Object view, Object value) {
        dispatchFloat(view,(Float) value);
    }

    public abstract void onFloatValue(Object view,float value);

}
