/*
 * Holds one row of a form or list: a label, a Type that says how the row is shown and edited, and
 * a value of any type. The Type helpers group the edit kinds, the date kinds and the custom kinds,
 * so callers can branch on a group instead of checking each constant.
 */
package com.tallavan.efm.widget;

/**
 * One row of a form or list: a label, the kind of row, and the value it shows or edits.
 */
public class ListRow
{
    public enum Type
    {
        HEADER, BOOLEAN, COMBO, MORE_INPUT, INPUT_DATE, INPUT_DATE_TIME,
        EDIT, EDIT_PROPER, EDIT_INT, EDIT_FLOAT, EDIT_PHONE,
        TEXT, TEXT_LONG, CUSTOM1, CUSTOM2, CUSTOM3;

        public boolean isEdit()
        {
            // HEADER, BOOLEAN, COMBO, MORE_INPUT, the date kinds and the TEXT kinds all return
            // false here.
            return this == EDIT || this == EDIT_PROPER || this == EDIT_INT || this == EDIT_FLOAT || this == EDIT_PHONE;
        }

        public boolean isDateType()
        {
            return this == INPUT_DATE || this == INPUT_DATE_TIME;
        }

        public boolean isCustom()
        {
            return this == CUSTOM1 || this == CUSTOM2 || this == CUSTOM3;
        }
    }

    private String label;
    private Type type;
    private Object value;

    public ListRow(String label, Type type, Object value)
    {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public String getLabel()
    {
        return label;
    }

    public Type getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * The value as saved in an instance state: a date gives its milliseconds, a combo its
     * selected index, and no value gives null.
     */
    public String getValueAsString()
    {
        // Only toString is applied, so the text depends on which object the caller stored; a Long
        // of 0 comes back as "0", not null.
        return value == null ? null : value.toString();
    }
}
