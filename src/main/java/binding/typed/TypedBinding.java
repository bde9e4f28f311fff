/*
 * Base of named bindings: subclasses convert raw values in parse and push them onto a view in
 * apply.
 */
package binding.typed;

public abstract class TypedBinding {

    private final String name;

    private final Class valueType;

    public TypedBinding(Class valueType,String name){
        this.name=name;
        this.valueType=valueType;
    }

    public String getName(){
        return this.name;
    }

    public abstract Object parse(Object value);

    public abstract void apply(Object view,Object value);
}
