// The project's stand-in for the ActiveAndroid ORM library (not the library itself): a row of the table named after
// the subclass, with its @Column fields as columns.
package com.activeandroid;

public abstract class Model {
    /** Row id; null until the first save(). */
    Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row on the first call and updates it afterwards. */
    public final Long save() {
        if (mId == null) {
            mId = ActiveAndroid.insert(this);
        } else {
            ActiveAndroid.update(this);
        }
        return mId;
    }

    /** Deletes the row; the object keeps its id. */
    public final void delete() {
        ActiveAndroid.delete(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Model) || mId == null) {
            return false;
        }
        Model model = (Model) other;
        return mId.equals(model.mId)
                && ActiveAndroid.tableName(getClass()).equals(ActiveAndroid.tableName(model.getClass()));
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            return System.identityHashCode(this);
        }
        return 31 * ActiveAndroid.tableName(getClass()).hashCode() + mId.hashCode();
    }
}
