/*
 * Turns a stored SQL condition into text for one runtime use of a relation by replacing each
 * ###ref### marker with alias.column. With no condition set, or when any marker names a column the
 * relation lacks, the result is the always-true expression 1 = 1.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRuntimeDbModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Note: Vertical Split or column dependent condition should be supported.
 *
 */
public class ViewConstraint {

    private static final Log log = LogFactory.getLog(ViewConstraint.class);
    public static String REF_START = "###";
    public static String REF_END = "###";

    //ref name => column name
    private Map<String, String> ref2Rc = new HashMap<String, String>();
    private String condition = null;

    private static final String SPLITER = ".";
    private static final String TRUE_EXPR = " 1 = 1 ";

    public String asString(IRuntimeDbModel runtimeModel) {
        // The runtime model must wrap an IRelation; otherwise this cast throws.
        IRelation rel = (IRelation) runtimeModel.getDbModel();
        if (this.condition == null) return TRUE_EXPR;
        String cond = new String(this.condition);
        //replace all
        int start = cond.indexOf(REF_START);
        int end = cond.indexOf(REF_END, start + 1);

        while (start != -1 && end != -1) {
            // The reference is the text between the two markers. The replace below rewrites every
            // copy of this marker in one step.
            String ref = cond.substring(start + REF_START.length(), end);
            String columnName = ref2Rc.get(ref);
            // A reference with no registered mapping is used as the column name itself.
            if (columnName == null) columnName = ref;
            IRelationColumn rc = rel.getColumn(columnName);
            // Example: condition ###a### > 5, mapping a to age, alias t. getColumn(age) succeeds
            // and the text becomes t.age > 5. If age were missing, the whole condition would be
            // dropped in favour of 1 = 1.
            if (rc == null) return TRUE_EXPR;
            else
                cond = cond.replace(REF_START + ref + REF_END, runtimeModel.getAlias() + SPLITER + columnName);
            // The reference at start is replaced, so the next one is searched for from there,
            // whether the replacement is shorter or longer than the reference.
            start = cond.indexOf(REF_START, start);
            end = cond.indexOf(REF_END, start + 1);
        }
        if (log.isDebugEnabled()) {
            log.debug("vertical split with: " + cond);
        }
        return cond;
    }

    public void addColumnRef(String ref, String column) {
        ref2Rc.put(ref, column);
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
