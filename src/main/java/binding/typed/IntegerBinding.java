/*
 * Binding for int values: apply casts the value to Integer and passes it, unboxed, to the
 * subclass's onIntValue.
 */
package binding.typed;

public abstract class IntegerBinding extends TypedBinding{

    public IntegerBinding(String name){
        super(Integer.class,name);
    }

    public final void dispatchInt(Object view,Integer value){
        onIntValue(view,value);
    }

    @Override
    public void apply(Object view, Object value) {
        dispatchInt(view,(Integer) value);
    }

    public abstract void onIntValue(Object view,int value);
}
