package cn.edu.pelderex.dart.query.engine;

/**
 * Holds one SQL string; resetSql sets it to empty, and no method shown assigns any other value.
 */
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

    /**
     * Each generate method here returns null as written.
     */
    public String generateSelect() {
        String select_part = null;
        return select_part;
    }

    public String generateFrom() {
        String from_part = null;
        return from_part;
    }

    public String generateWhere() {
        String where_part = null;
        return where_part;
    }

}
