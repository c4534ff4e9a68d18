/*
 * Holds semantic mappings: a Jena DataSource of named RDF models and, for each model URI, a map
 * from join URI to the set of JoinInfo objects registered under it. SemRegistryFactory fills both
 * halves by calling addJoinMap and addModel with the same model URI. removeModel and remove clear
 * both. The read methods print failures instead of throwing them.
 */
package cn.edu.pelderex.dart.registry.impl;

import cn.edu.pelderex.dart.semregistry.datatype.JoinInfo;
import cn.edu.pelderex.dart.util.GlobalTool;

import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Model;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;

public class SemRegistry {

    /**
     * Named RDF models, one per model URI.
     */
    private DataSource datasource;
    /**
     * Outer key is the model URI and inner key the join URI; each value collects every JoinInfo
     * registered under that join URI.
     */
    private Map<String, Map<String, JoinInfoSet>> namedJoinMap;

    public SemRegistry() {
        datasource = DatasetFactory.create();
        namedJoinMap = new HashMap<String, Map<String, JoinInfoSet>>();
    }

    public void addModel(String modelUri, Model model) {
        // Replacing rather than adding keeps exactly one model per URI.
        if (datasource.containsNamedModel(modelUri)) {
            datasource.replaceNamedModel(modelUri, model);
        } else {
            datasource.addNamedModel(modelUri, model);
        }
    }

    public Set<String> getImportedModels() {
        // Lists the keys of the join maps, not the DataSource's model names, so a model added only
        // through addModel is not listed; the returned set is a live view.
        return namedJoinMap.keySet();
    }

    public void removeModel(String modelUri) {
        datasource.removeNamedModel(modelUri);
        namedJoinMap.remove(modelUri);
    }

    public void read(String file) {
        try {
            SemRegistryFactory.parseSingleFile(file, this);
        } catch (FileNotFoundException ex) {
            GlobalTool.PrintMessage("SemRegistry init failed");
            GlobalTool.PrintMessage(file + " not found");
        } catch (ConfigurationException ex) {
            GlobalTool.PrintMessage("SemRegistry init failed");
            GlobalTool.PrintMessage(ex.getMessage());
        }
    }

    public void readDir(String directory) {
        try {
            SemRegistryFactory.parseStore(directory, this);
        } catch (FileNotFoundException ex) {
            GlobalTool.PrintMessage("SemRegistry init failed");
            GlobalTool.PrintMessage(directory + " not found");
        } catch (ConfigurationException ex) {
            GlobalTool.PrintMessage("SemRegistry init failed");
            GlobalTool.PrintMessage(ex.getMessage());
        }
    }

    public void addJoinMap(String modelUri, Map<String, JoinInfoSet> jiMap) {
        // The whole join map for the model is replaced, not merged with the earlier one.
        if (namedJoinMap.containsKey(modelUri)) {
            namedJoinMap.remove(modelUri);
        }
        namedJoinMap.put(modelUri, jiMap);
    }

    public void addJoin(String modelUri, String joinUri, JoinInfo ji) {
        // Creates the inner map the first time a model URI is used. Joins added under the same
        // join URI build up in one set, and a JoinInfo equal to one already present is not added
        // twice.
        if (!namedJoinMap.containsKey(modelUri)) {
            namedJoinMap.put(modelUri, new HashMap<String, JoinInfoSet>());
        }
        Map<String, JoinInfoSet> JoinMap = namedJoinMap.get(modelUri);
        JoinInfoSet joinSet = new JoinInfoSet();
        if (JoinMap.containsKey(joinUri)) {
            joinSet = JoinMap.get(joinUri);
        }
        joinSet.addJoinInfo(ji);
        JoinMap.put(joinUri, joinSet);
    }

    public JoinInfoSet getJoinSet(String modelUri, String joinUri) {
        // The model URI must have a join map, since getJoinMap returns null for an unknown one; an
        // unknown join URI yields null.
        return getJoinMap(modelUri).get(joinUri);
    }

    public Map<String, JoinInfoSet> getJoinMap(String modelUri) {
        return namedJoinMap.get(modelUri);
    }

    public DataSource getDataSource() {
        return datasource;
    }

    public void remove(String uri) {
        datasource.removeNamedModel(uri);
        namedJoinMap.remove(uri);
    }

    public static JoinInfoSet createJoinSet() {
        return new JoinInfoSet();
    }

    /**
     * Wraps a HashSet of JoinInfo, so membership follows JoinInfo's equals and hashCode.
     */
    public static class JoinInfoSet {

        private Set<JoinInfo> joinSet;

        public JoinInfoSet() {
            joinSet = new HashSet<JoinInfo>();
        }

        public void addJoinInfo(JoinInfo ji) {
            joinSet.add(ji);
        }

        /**
         * Returns the backing Set itself, so changes to it affect this join set.
         */
        public Set<JoinInfo> asSet() {
            return joinSet;
        }

        public int size() {
            return joinSet.size();
        }
    }
}
