package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;

/**
 * Helpers of the SQL clause builders.
 */
public class SQLUtils {

    /** One of two kinds of result: a Left value or a Right value. */
    public static abstract class Either<L, R> {

        /**
         * The value may be null. Right(null) still counts as a Right, and getFieldInfo uses that
         * to mean "no clause".
         */
        public static class Left<L, R> extends Either<L, R> {
            final L value;

            public Left(L value) {
                this.value = value;
            }
        }

        public static class Right<L, R> extends Either<L, R> {
            final R value;

            public Right(R value) {
                this.value = value;
            }
        }

        /**
         * A null either is neither a Left nor a Right, so this returns false, and fromLeft and
         * fromRight return their fallback.
         */
        public static <L, R> boolean isRight(Either<L, R> either) {
            return either instanceof Right;
        }

        // the Left value, or otherValue when either is a Right
        public static <L, R> L fromLeft(Either<L, R> either, L otherValue) {
            return either instanceof Left ? ((Left<L, R>)either).value : otherValue;
        }

        // the Right value, or otherValue when either is a Left
        public static <L, R> R fromRight(Either<L, R> either, R otherValue) {
            return either instanceof Right ? ((Right<L, R>)either).value : otherValue;
        }
    }

    /** What a criteria clause needs to know of a field: its column or expression and type. */
    public static class FieldInfo {
        public final BasicDataSource ds;
        public final DSField field;
        public final String columnName;
        public final String columnType;
        public final String escapedColumnName;
        public final String columnOrExpression;
        public final String functionName;

        /**
         * columnName is the bare column and escapedColumnName the escaped, possibly
         * table-qualified one. columnOrExpression is what the SQL actually compares, and may be a
         * custom expression. functionName is null without a summary function.
         */
        public FieldInfo(BasicDataSource ds, DSField field, String columnName, String columnType,
                         String escapedColumnName, String columnOrExpression, String functionName) {
            this.ds = ds;
            this.field = field;
            this.columnName = columnName;
            this.columnType = columnType;
            this.escapedColumnName = escapedColumnName;
            this.columnOrExpression = columnOrExpression;
            this.functionName = functionName;
        }
    }
}
