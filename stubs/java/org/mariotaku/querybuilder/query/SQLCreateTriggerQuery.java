/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

import org.mariotaku.querybuilder.Table;

/**
 * "CREATE [TEMP] TRIGGER [IF NOT EXISTS] name type event ON table [FOR EACH ROW] BEGIN action;
 * ... END".
 */
public class SQLCreateTriggerQuery implements SQLQuery {

    private final String sql;

    private SQLCreateTriggerQuery(final String sql) {
        this.sql = sql;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    /**
     * This stub defines only AFTER and INSERT, while SQLite triggers can also run BEFORE or
     * INSTEAD OF, and fire on DELETE or UPDATE, which the library's enums cover.
     */
    public enum Type {
        AFTER
    }

    public enum Event {
        INSERT
    }

    public static class Builder {

        private final boolean temporary;
        private final boolean ifNotExists;
        private final String trigger;
        private Type type;
        private Event event;
        private Table table;
        private boolean forEachRow;
        private SQLQuery[] actions;

        public Builder(final boolean temporary, final boolean ifNotExists, final String trigger) {
            this.temporary = temporary;
            this.ifNotExists = ifNotExists;
            this.trigger = trigger;
        }

        public Builder type(final Type type) {
            this.type = type;
            return this;
        }

        public Builder event(final Event event) {
            this.event = event;
            return this;
        }

        public Builder on(final Table table) {
            this.table = table;
            return this;
        }

        public Builder forEachRow(final boolean forEachRow) {
            this.forEachRow = forEachRow;
            return this;
        }

        public Builder actions(final SQLQuery... actions) {
            this.actions = actions;
            return this;
        }

        public SQLCreateTriggerQuery build() {
            final StringBuilder sb = new StringBuilder("CREATE ");
            if (temporary) sb.append("TEMP ");
            sb.append("TRIGGER ");
            if (ifNotExists) sb.append("IF NOT EXISTS ");
            sb.append(trigger).append(" ").append(type.name()).append(" ").append(event.name());
            sb.append(" ON ").append(table.getSQL());
            if (forEachRow) sb.append(" FOR EACH ROW");
            sb.append(" BEGIN ");
            for (final SQLQuery action : actions) {
                sb.append(action.getSQL()).append("; ");
            }
            return new SQLCreateTriggerQuery(sb.append("END").toString());
        }
    }
}
