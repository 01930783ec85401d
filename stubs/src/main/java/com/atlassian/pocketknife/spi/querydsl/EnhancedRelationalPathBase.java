// Stand-in for the host's pocketknife querydsl API (Jira is not available here): querydsl table path whose columns are registered as they are created.
package com.atlassian.pocketknife.spi.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/**
 * The logical table name is both table and alias; the DatabaseAccessor stand-in maps it to the
 * physical name. Every column created here is returned by {@link #all()}.
 */
public abstract class EnhancedRelationalPathBase<T> extends RelationalPathBase<T> {

    protected EnhancedRelationalPathBase(Class<? extends T> type, String logicalTableName) {
        super(type, logicalTableName, "", logicalTableName);
    }

    protected <N extends Number & Comparable<?>> ColumnBuilder<NumberPath<N>> createNumberCol(String name, Class<? super N> type) {
        return new ColumnBuilder<>(createNumber(name, type), name);
    }

    protected ColumnBuilder<StringPath> createStringCol(String name) {
        return new ColumnBuilder<>(createString(name), name);
    }

    @Override
    protected BooleanPath createBoolean(String name) {
        return addMetadata(super.createBoolean(name), ColumnMetadata.named(name));
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected <A extends Comparable> DatePath<A> createDate(String name, Class<? super A> type) {
        return addMetadata(super.createDate(name, type), ColumnMetadata.named(name));
    }

    /** Collects column options; build() registers the column. */
    protected final class ColumnBuilder<P extends Path<?>> {
        private final P path;
        private ColumnMetadata metadata;
        private boolean primaryKey;

        private ColumnBuilder(P path, String name) {
            this.path = path;
            this.metadata = ColumnMetadata.named(name);
        }

        public ColumnBuilder<P> notNull() {
            metadata = metadata.notNull();
            return this;
        }

        public ColumnBuilder<P> asPrimaryKey() {
            primaryKey = true;
            return notNull();
        }

        public P build() {
            addMetadata(path, metadata);
            if (primaryKey) {
                createPrimaryKey(path);
            }
            return path;
        }
    }
}
