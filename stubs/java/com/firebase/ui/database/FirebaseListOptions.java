// Stand-in for FirebaseUI for Realtime Database, used because that library is not available here.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public final class FirebaseListOptions<T> {
    final Query query;
    final Class<T> modelClass;
    final int layout;

    private FirebaseListOptions(Query query, Class<T> modelClass, int layout) {
        this.query = query;
        this.modelClass = modelClass;
        this.layout = layout;
    }

    public static final class Builder<T> {
        private Query query;
        private Class<T> modelClass;
        private int layout;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public Builder<T> setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        /** Throws IllegalStateException without a query or a layout. */
        public FirebaseListOptions<T> build() {
            if (query == null || layout == 0) throw new IllegalStateException("setQuery and setLayout are required");
            return new FirebaseListOptions<>(query, modelClass, layout);
        }
    }
}
