/*
 * Holds the settings for one mapped field, keyed by field name and canonical type name: whether it
 * is unique, not-null or a fake field.
 */
package com.evdavel.ndao.internal;

public class FieldConfig {

    public String fieldName;

    public String typeCanonicalName;

    public boolean isUnique = false;
    
    public boolean isNotNull = false;
    
    /**
     * 标记虚字段
     */
    public boolean isFakeField = false;

    public FieldConfig() {
    }

    /**
     * Leaves isNotNull at its default of false.
     */
    public FieldConfig(String fieldName, String typeCanonicalName, boolean isUnique, boolean isFakeField) {
        this.fieldName = fieldName;
        this.typeCanonicalName = typeCanonicalName;
        this.isUnique = isUnique;
        this.isFakeField = isFakeField;
    }

}
