/*
 * Loads semantic registry files ending in .xml or .semreg from a directory into a Jena DataSource,
 * one named model per file. The directory is looked for on the file system first and then on the
 * classpath. The parser is handed this registry. A separate join pool, filled through addJoin,
 * maps a predicate URI to subject/object pairs, and getJoinInfo reads it back. init() is
 * synchronized and starts with clear(), which drops the models but leaves the join pool as it is.
 */
package cn.edu.pelderex.dart.core.semregistry.impl;

import cn.edu.pelderex.dart.core.semregistry.ISparqlSemRegistry;
import cn.edu.pelderex.dart.core.sparql.AliasKey;
import cn.edu.pelderex.dart.core.sparql.IJoinInfo;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SparqlSemRegistry implements ISparqlSemRegistry {
    private static final Log log = LogFactory.getLog(SparqlSemRegistry.class);
    
    /**
     * Set only at the end of init() and reset by clear(); a null or empty storePath leaves it
     * unchanged.
     */
    protected boolean inited = false;
    
    private String storePath;
    private String uri;
    DataSource dataSource;
    

    public SparqlSemRegistry(String uri, String storePath) {
        dataSource = DatasetFactory.create();
        
        this.storePath = storePath;
        this.uri = uri;
    }
    
    public boolean isInited() {
        return inited;
    }


    /**
     * Removes each named model the data source lists, then marks the registry as not initialised;
     * joinPool is not touched.
     */
    public void clear() {
        Iterator<String> iter = dataSource.listNames();
        while (iter.hasNext()) {
            dataSource.removeNamedModel(iter.next());
        }
        inited = false;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public synchronized void init() {
        // With no store path, init does nothing, not even clear(), so models loaded earlier stay
        // in place.
        if (storePath == null || storePath.length() == 0) {
            return;
        }
        clear();
        
        File dir = new File(storePath);
        // A path missing from the file system is looked up as a classpath resource relative to the
        // class loader root.
        if (!dir.exists()) {
            URL storeUrl = SparqlSemRegistry.class.getClassLoader().getResource(storePath);
            if (storeUrl == null) {
                log.info("Persistent Semantic Reg not found!");
                return;
            } else {
                try {
                    // If the URL cannot become a file, as inside a jar, dir keeps the missing path,
                    // the directory check below fails, and inited is still set to true with no
                    // models loaded.
                    dir = new File(storeUrl.toURI());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    log.error("Get Semantic Reg from classpath error.", e);
                }
            }
        }
        
        // A path that exists but is a plain file loads nothing, yet inited still becomes true
        // below.
        if (dir.exists() && dir.isDirectory()) {
            File[] inputs = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".xml") || pathname.getName().endsWith(".semreg");
                }
            });
            // listFiles returns null on an I/O error; the registry is already cleared, so it stays
            // empty with inited false.
            if (inputs == null) {
                log.info("Persistent Semantic Reg not found!");
                return;
            }
            
            // A file that fails with a caught parse error is skipped and the remaining files still
            // load.
            for(File f:inputs) {
                parseFile(f);
            }
        }
        
        inited = true;
    }

    /**
     * Registers the parsed model under uri + file name, e.g. uri "reg/" and file "a.semreg" give
     * "reg/a.semreg", then writes every statement to the debug log and standard output.
     */
    private void parseFile(File f) {
        Model model;
        try {
            model = SparqlSemRegParser.parseStore(this, f);
            dataSource.addNamedModel(uri + f.getName(), model);
            
            // list the statements in the graph
            StmtIterator iter = model.listStatements();
            while (iter.hasNext()) {
                Statement stmt = iter.nextStatement();
                Resource subject = stmt.getSubject();
                Property predicate = stmt.getPredicate();
                RDFNode object = stmt.getObject();
                
                log.debug("Subject: " + subject.toString() + "\n");
                log.debug("Predicate: " + predicate.toString() + "\n");

                System.out.print(subject.toString() + "\n");
                System.out.print(" " + predicate.toString() + " " + "\n");
                if (object instanceof Resource) {
                    log.debug(object.toString() + "\n");
                    System.out.print("Object: " + object.toString() + "\n");
                } else {
                    log.debug(" \"" + object.toString() + "\"");
                    System.out.print(" \"" + object.toString() + "\"");
                }
                System.out.println(" .");
            }
        } catch (ConfigurationException e) {
            // Only these two failures are caught; any unchecked exception from the parser
            // propagates out of init().
            log.warn("[File:" + f.getName() + "]Persistent Semantic Reg not found or parse error!", e);
        } catch (FileNotFoundException e) {
            log.warn("[File:" + f.getName() + "]Persistent Semantic Reg not found or parse error!", e);
        }        
    }
    

    private class S_O_Join {
        public String subject;
        public String object;
        public Join join;
        
        public S_O_Join(String subject, String object, Join join) {
            this.subject = subject;
            this.object = object;
            this.join = join;
        }
    }
    /**
     * Keyed by predicate URI; each list keeps insertion order and may hold the same subject/object
     * pair twice.
     */
    Map<String, List<S_O_Join>> joinPool = new HashMap<String, List<S_O_Join>>();

    public void addJoin(String sub_uri, String prop_uri, String obj_uri, Join join) {
        if (joinPool.containsKey(prop_uri)) {
            List<S_O_Join> joins4Aprop = joinPool.get(prop_uri);
            joins4Aprop.add(new S_O_Join(sub_uri, obj_uri, join));
        } else {
            List<S_O_Join> joins4Aprop = new ArrayList<S_O_Join>();
            joins4Aprop.add(new S_O_Join(sub_uri, obj_uri, join));
            joinPool.put(prop_uri, joins4Aprop);
        }
    }

    /**
     * Returns the IJoinInfo built by the first Join, in insertion order, whose subject and object
     * equal the unified IDs of the two keys' DbModels. Direction matters: a join stored as A to B
     * does not match B to A. Returns null for an unknown predicate or no matching pair. joinPred
     * must be a URI node.
     */
    public IJoinInfo getJoinInfo(AliasKey subAK, Node joinPred, AliasKey objAK, String varPrefix) {
        List<S_O_Join> joins4Aprop = joinPool.get(joinPred.getURI());
        if (joins4Aprop == null)
            return null;
        
        String suburi = subAK.getDbModel().getUnifiedID();
        String objuri = objAK.getDbModel().getUnifiedID();
        for(S_O_Join soJoin:joins4Aprop) {
            if (suburi.equals(soJoin.subject) && objuri.equals(soJoin.object)) {
                return soJoin.join.asJoinInfo(subAK, objAK, varPrefix);
            }
        }
        
        return null;
    }

}
