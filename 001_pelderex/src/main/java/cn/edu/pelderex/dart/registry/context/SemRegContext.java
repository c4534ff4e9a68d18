/*
 * Carries the state of one semantic registry load: the registry, the source file and its Jena
 * model, joins grouped by URI, and a list of extra joins. Joins added under the same URI
 * accumulate in one JoinInfoSet.
 */
package cn.edu.pelderex.dart.registry.context;

import cn.edu.pelderex.dart.registry.impl.SemRegistry;
import cn.edu.pelderex.dart.semregistry.datatype.JoinInfo;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SemRegContext {
	private SemRegistry semReg;
	private File file;
	private Model model;
	private Map<String, SemRegistry.JoinInfoSet> joinMap = new HashMap<String, SemRegistry.JoinInfoSet>();
	private List<JoinInfo> extraJoins;

	public void setSemRegistry(SemRegistry semReg) {
		this.semReg = semReg;
	}

	public SemRegistry getSemRegistry() {
		return this.semReg;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return this.model;
	}

	public String getModelUri() {
		// The model URI is the file's absolute path, so setFile must be called first.
		return file.getAbsolutePath();
	}

	public void addJoin(String joinUri, JoinInfo ji) {
		// A new set is made on every call but replaced by the stored one when the URI is already
		// present, so the JoinInfo is appended to earlier joins rather than overwriting them.
		SemRegistry.JoinInfoSet joinSet = SemRegistry.createJoinSet();
		if (joinMap.containsKey(joinUri)) {
			joinSet = joinMap.get(joinUri);
		}
		joinSet.addJoinInfo(ji);
		joinMap.put(joinUri, joinSet);
	}

	public Map<String, SemRegistry.JoinInfoSet> getJoinMap() {
		// Returns the field itself, so callers modify the same map.
		return this.joinMap;
	}

	public void setExtraJoins(List<JoinInfo> extraJoins) {
		this.extraJoins = extraJoins;
	}

	public List<JoinInfo> getExtraJoins() {
		return this.extraJoins;
	}
}
