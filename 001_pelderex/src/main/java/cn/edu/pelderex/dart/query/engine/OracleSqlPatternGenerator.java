/*
 * Holds one SQL string that getSql returns and resetSql sets to empty; the three generate methods
 * return null and generateSql does nothing.
 */
package cn.edu.pelderex.dart.query.engine;

public class OracleSqlPatternGenerator {

    private String sql;

    public String getSql() {
        return this.sql;
    }

    public void resetSql() {
        this.sql = "";
    }

    public void generateSql() {
    }

    public String generateSelect() {
        return null;
    }

    public String generateFrom() {
        return null;
    }

    public String generateWhere() {
        return null;
    }

}
