package unnamed;

import java.util.Hashtable;

/**
 * Fields of a profile card: each name holds parameters and their values, such as PHOTO with TYPE
 * and BINVAL.
 */
public final class ContactFields {
    public Hashtable fields = new Hashtable();

    /** Sets a parameter of the field; the second argument names a sub-field and may be null. */
    public final void setProperty(String name, String subName, String parameter, String value) {
        String key = null == subName ? name : name + "/" + subName;
        Hashtable field = (Hashtable) this.fields.get(key);
        if (null == field) {
            field = new Hashtable();
            this.fields.put(key, field);
        }
        field.put(parameter, value);
    }

    public final String getProperty(String name, String parameter) {
        Hashtable field = (Hashtable) this.fields.get(name);
        return null == field ? null : (String) field.get(parameter);
    }

    public final void remove(String name) {
        this.fields.remove(name);
    }
}
