package com.belvenix.datasource;

/**
 * The foreign key between two data sources that an included field follows: fromField of the
 * from data source holds the value of toField of the to data source. A chain of relations (a
 * field included through several data sources) goes on with nextRelation.
 */
public class Relation {

    private final DataSource fromDataSource;
    private final String fromField;
    private final DataSource toDataSource;
    private final String toField;
    private final String toAlias;
    /**
     * Not final, so a chain is linked after construction; a null nextRelation ends the chain.
     */
    private Relation nextRelation;

    public Relation(DataSource fromDataSource, String fromField, DataSource toDataSource, String toField, String toAlias) {
        this.fromDataSource = fromDataSource;
        this.fromField = fromField;
        this.toDataSource = toDataSource;
        this.toField = toField;
        this.toAlias = toAlias;
    }

    public DataSource getFromDataSource() {
        return fromDataSource;
    }

    public String getFromField() {
        return fromField;
    }

    public DataSource getToDataSource() {
        return toDataSource;
    }

    public String getToField() {
        return toField;
    }

    // the name the joined table goes by, when it needs one; null otherwise
    public String getToAlias() {
        return toAlias;
    }

    public Relation getNextRelation() {
        return nextRelation;
    }

    /**
     * Package-private, so only code in this package can link one relation to the next.
     */
    void setNextRelation(Relation nextRelation) {
        this.nextRelation = nextRelation;
    }
}
