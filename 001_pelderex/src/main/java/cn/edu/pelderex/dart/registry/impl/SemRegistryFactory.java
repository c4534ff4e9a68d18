/*
 * Parses semreg XML files into an RDF model and join definitions and registers both on a
 * SemRegistry. Each file gets a fresh Jena model and a SemRegContext, which carries the model,
 * file and registry together with the joins gathered so far. Join elements are parsed first into
 * JoinInfo objects indexed by id. Tables are then walked, and each ontoProp adds a triple from the
 * table resource, either to a column resource or, through a joinref, to another table, in which
 * case the join is recorded in the context under two join URIs. The context's join map and the
 * model are then stored under the context's model URI.
 */
package cn.edu.pelderex.dart.registry.impl;

import cn.edu.pelderex.dart.registry.context.SemRegContext;
import cn.edu.pelderex.dart.semregistry.datatype.JColumnInfo;
import cn.edu.pelderex.dart.semregistry.datatype.JoinCondition;
import cn.edu.pelderex.dart.semregistry.datatype.JoinInfo;
import cn.edu.pelderex.dart.util.GlobalTool;
import cn.edu.pelderex.dart.util.StaticGlobalPara;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class SemRegistryFactory {

    public static void parseStore(String directory, SemRegistry semReg) throws ConfigurationException, FileNotFoundException {
        // An exception from one file stops the loop, so the remaining files are not parsed.
        String regex = ".*[.]semreg";
        File dir = new File(directory);
        for (File file : dir.listFiles()) {
            if (file.getName().matches(regex)) {
                parseSingleFile(file, semReg);
            }
        }
    }

    public static void parseSingleFile(String file, SemRegistry semReg) throws ConfigurationException, FileNotFoundException {
        File f = new File(file);
        parseSingleFile(f, semReg);
    }

    public static void parseSingleFile(File file, SemRegistry semReg) throws ConfigurationException, FileNotFoundException {
        Model model = ModelFactory.createDefaultModel();
        SemRegContext semContext = new SemRegContext();
        semContext.setModel(model);
        semContext.setFile(file);
        semContext.setSemRegistry(semReg);
        parseSingleFile(semContext);
    }

    public static void parseSingleFile(SemRegContext semContext) throws ConfigurationException, FileNotFoundException {
        File file = semContext.getFile();
        XMLConfiguration store = new XMLConfiguration();
        store.load(new FileInputStream(file), "UTF-8");
        Model model = semContext.getModel();
        SemRegistry semReg = semContext.getSemRegistry();
        Map<String, JoinInfo> joins = new HashMap<String, JoinInfo>();

        int joinCount = store.getMaxIndex("join") + 1;
        for (int i = 0; i < joinCount; i++) {
            // A fresh list for each join element: the recursive parser appends every JoinInfo that
            // has an id, nested ones included, so nested joins can also be referenced by id. A
            // later join with the same id replaces the earlier one.
            List<JoinInfo> extraJoins = new ArrayList<JoinInfo>();
            semContext.setExtraJoins(extraJoins);
            extractJoinInfo(store, "join(" + i + ")", semContext);
            for (JoinInfo extraJoin : extraJoins) {
                joins.put(extraJoin.getId(), extraJoin);
            }
        }
        // Tables are parsed after every join, so a joinref can name a join defined anywhere in the
        // file.
        int tableCount = store.getMaxIndex("table") + 1;
        for (int i = 0; i < tableCount; i++) {
            extractTableInfo(store, i, joins, semContext);
        }
        semReg.addJoinMap(semContext.getModelUri(), semContext.getJoinMap());
        semReg.addModel(semContext.getModelUri(), model);
    }

    private static JoinInfo extractJoinInfo(XMLConfiguration store, String prefix, SemRegContext semContext) {
        // The same relation-id map is shared by every level of a nested join, so a column in an
        // outer constraint can name a table that was declared inside an inner join.
        Map<String, String> tableSet = new HashMap<String, String>();
        return extractJoinInfo(store, prefix, tableSet, semContext);
    }

    private static JoinInfo extractJoinInfo(XMLConfiguration store, String prefix, Map<String, String> tableSet, SemRegContext semContext) {
        String id = store.getString(prefix + "[@id]");
        Object leftObj = null;
        Object rightObj = null;
        // A side counts as a nested join only when it carries a constraint condition. Otherwise
        // its text is the keyword subject or object (case-insensitive) or a table URI.
        if (store.containsKey(prefix + ".left.join.constraint.condition")) {
            leftObj = extractJoinInfo(store, prefix + ".left.join", tableSet, semContext);
        } else {
            String left_uri = store.getString(prefix + ".left");
            String relid = store.getString(prefix + ".left[@id]");
            if ("subject".equalsIgnoreCase(left_uri)) {
                leftObj = StaticGlobalPara.SUBJECT;
            } else if ("object".equalsIgnoreCase(left_uri)) {
                leftObj = StaticGlobalPara.OBJECT;
            } else {
                leftObj = left_uri;
            }
            // Stored in string form, so the SUBJECT and OBJECT markers are stored as their string
            // values.
            tableSet.put(relid, leftObj + "");
        }

        if (store.containsKey(prefix + ".right.join.constraint.condition")) {
            rightObj = extractJoinInfo(store, prefix + ".right.join", tableSet, semContext);
        } else {
            String right_uri = store.getString(prefix + ".right");
            String relid = store.getString(prefix + ".right[@id]");
            if ("subject".equalsIgnoreCase(right_uri)) {
                rightObj = StaticGlobalPara.SUBJECT;
            } else if ("object".equalsIgnoreCase(right_uri)) {
                rightObj = StaticGlobalPara.OBJECT;
            } else {
                rightObj = right_uri;
            }
            tableSet.put(relid, rightObj + "");
        }
        // Each constraint column is parsed into a JColumnInfo keyed by its refid, and the
        // condition string refers to columns by these refids.
        int refCount = store.getMaxIndex(prefix + ".constraint.column") + 1;
        Map<String, JColumnInfo> refSet = new HashMap<String, JColumnInfo>();
        for (int i = 0; i < refCount; i++) {
            String refid = store.getString(prefix + ".constraint.column(" + i + ")[@refid]");
            String belongedTableID = store.getString(prefix + ".constraint.column(" + i + ")[@father]");
            String belongedTableName = tableSet.get(belongedTableID);
            String columnUri = store.getString(prefix + ".constraint.column(" + i + ")");
            JColumnInfo colInfo = new JColumnInfo();
            colInfo.parse(columnUri);
            refSet.put(refid, colInfo);
        }
        String condition = store.getString(prefix + ".constraint.condition");
        JoinCondition jcon = parseCondition(condition, refSet);

        JoinInfo ji = new JoinInfo(leftObj, rightObj, jcon);
        ji.setId(id);
        // Only joins with an id are collected for joinref lookup. Every join is still returned, so
        // a parent can embed it as one side.
        if (id != null) {
            semContext.getExtraJoins().add(ji);
        }
        return ji;
    }

    private static void extractTableInfo(XMLConfiguration store, int tableIndex, Map<String, JoinInfo> joins, SemRegContext semContext) {
        String prefix = "table(" + tableIndex + ")";
        Model model = semContext.getModel();
        String uri = store.getString(prefix + ".uri");
        Resource table = model.createResource(uri);
        // Ontologies and their ontoProps are visited in document order, and all of them hang their
        // triples on this one table resource.
        int ontologyCount = store.getMaxIndex(prefix + ".ontologies.ontology") + 1;
        for (int j = 0; j < ontologyCount; j++) {
            extractOntologyInfo(store, prefix + ".ontologies.ontology(" + j + ")", table, joins, semContext);
        }
    }

    private static void extractOntologyInfo(XMLConfiguration store, String prefix, Resource table, Map<String, JoinInfo> joins, SemRegContext semContext) {
        int ontoPropCount = store.getMaxIndex(prefix + ".ontoProps.ontoProp") + 1;
        for (int i = 0; i < ontoPropCount; i++) {
            extractOntoPropInfo(store, prefix + ".ontoProps.ontoProp(" + i + ")", table, joins, semContext);
        }
    }

    private static void extractOntoPropInfo(XMLConfiguration store, String prefix, Resource table, Map<String, JoinInfo> joins, SemRegContext semContext) {
        String prop_uri = store.getString(prefix + ".ontologyURI");
        Property prop = ResourceFactory.createProperty(prop_uri);
        semContext.getSemRegistry();
        String obj_uri = null;
        // For a column the object URI is the table URI, a dot and the column name: table
        // "db:orders" with column "id" gives "db:orders.id".
        if (store.containsKey(prefix + ".column")) {
            String column = store.getString(prefix + ".column");
            obj_uri = table.getURI() + "." + column;
        } else {
            obj_uri = store.getString(prefix + ".table");
            String joinref = store.getString(prefix + ".joinref");
            // joinref must match the id of a join in the same file, because the looked-up JoinInfo
            // is used without a check; update receives the subject table, the property and the
            // object table.
            JoinInfo join = joins.get(joinref);
            join.update(table.getURI(), prop.getURI(), obj_uri);
            // register the join in both directions
            String joinUri1 = GlobalTool.genericJoinUri(table.getURI(), prop_uri, obj_uri);
            String joinUri2 = GlobalTool.genericJoinUri(obj_uri, prop_uri, table.getURI());
            semContext.addJoin(joinUri1,join);
            semContext.addJoin(joinUri2,join);
        }
        // The triple is added in both cases, linking the table to a column or to the other table.
        table.addProperty(prop, ResourceFactory.createResource(obj_uri));
    }

    private static JoinCondition parseCondition(String condition, Map<String, JColumnInfo> refSet) {
        // All spaces are removed and the text is split on "###": "### a ### = ### b" becomes ["",
        // "a", "=", "b"], giving left refid a, operator = and right refid b. At least four parts
        // are needed.
        condition = condition.replace(" ", "");
        String divideStr = "###";
        String[] parts = condition.split(divideStr);
        JColumnInfo leftCol = refSet.get(parts[1]);
        JColumnInfo rightCol = refSet.get(parts[3]);
        String operType = parts[2];
        return new JoinCondition(leftCol, rightCol, operType);
    }
}
