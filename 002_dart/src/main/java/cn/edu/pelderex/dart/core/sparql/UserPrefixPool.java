/*
 * Keeps one lazily created instance holding two prefix sets, one for user ontology URIs and one
 * for result URIs, each seeded with one prefix by the constructor. Each check reports whether a
 * URI starts with any prefix of its set.
 */
package cn.edu.pelderex.dart.core.sparql;

import java.util.HashSet;
import java.util.Set;

public class UserPrefixPool {

	private static UserPrefixPool instance = null;

	private UserPrefixPool() {
		userOntoPrefixs.add("http://ontology.example/test#");
		resultUriPrefixs.add("http://ontology.example/test/result#");
	}

	private Set<String> userOntoPrefixs = new HashSet<String>();
	private Set<String> resultUriPrefixs = new HashSet<String>();

	public static UserPrefixPool getInstance() {
		if (instance == null)
			instance = new UserPrefixPool();
		return instance;
	}

	public boolean isUserOntoUri(String uri) {
		for (String prefix : userOntoPrefixs) {
			if (uri.startsWith(prefix))
				return true;
		}
		return false;
	}

	public boolean isResultUri(String uri) {
		for (String prefix : resultUriPrefixs) {
			if (uri.startsWith(prefix))
				return true;
		}
		return false;
	}

}
