// The project's stand-in for the ActiveAndroid ORM library (not the library itself): starts a SELECT.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
