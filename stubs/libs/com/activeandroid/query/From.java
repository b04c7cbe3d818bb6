// The project's stand-in for the ActiveAndroid ORM library (not the library itself): the table and clauses of a
// SELECT or DELETE, run with every value bound as a parameter.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<String>();
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /** A clause with ? placeholders; a second where() is joined with AND. */
    public From where(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From and(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /** The matching rows of a Select; a Delete removes the matching rows and gives null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ActiveAndroid.delete(mType, where(), args());
            return null;
        }
        return (List<T>) ActiveAndroid.select(mType, where(), args(), mOrderBy, null);
    }

    /** The first matching row of a Select, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        List<? extends Model> rows = ActiveAndroid.select(mType, where(), args(), mOrderBy, "1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private From append(String joiner, String clause, Object[] args) {
        if (mWhere.length() > 0) {
            mWhere.append(joiner);
        }
        mWhere.append(clause);
        for (Object arg : args) {
            mArgs.add(arg.toString());
        }
        return this;
    }

    private String where() {
        return mWhere.length() > 0 ? mWhere.toString() : null;
    }

    private String[] args() {
        return mArgs.toArray(new String[mArgs.size()]);
    }
}
