/*
 * Collects the state of one SQL translation step: an output buffer, aliases split into mapped and
 * unmapped sets, variables still to resolve, aliases that need join conditions, and view
 * constraint strings. Alias lookups match by identity or by AliasKey.isDuplicate, so two distinct
 * keys can count as the same alias. copyAlias starts a child context with copies of both alias
 * sets, and addAllAliasAsUnmapped folds all of another context's aliases in as unmapped. The
 * getters hand out the live sets, so callers that change them change this context.
 */
package cn.edu.pelderex.dart.core.sparql;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SqlContext {

	StringBuilder stringBuiler = new StringBuilder();

	Set<AliasKey> mappedAliases = new HashSet<AliasKey>();
	Set<AliasKey> unMappedAliases = new HashSet<AliasKey>();

	Set<String> varToResolve = new HashSet<String>();
	Set<AliasKey> joinConditionNeeded = new HashSet<AliasKey>();
	Set<String> viewConstraint = new HashSet<String>();

	public SqlContext() {
	}

	/**
	 * Used only by copyAlias; the elements are added into this context's own set, so later changes
	 * to the argument do not reach it.
	 */
	private SqlContext(Set<AliasKey> aliases) {
		mappedAliases.addAll(aliases);
	}

	public void addJoinConditionNeeded(AliasKey rc) {
		joinConditionNeeded.add(rc);
	}

	public void addJoinConditionNeeded(
			Collection<AliasKey> rcs) {
		joinConditionNeeded.addAll(rcs);
	}

	public Iterator<AliasKey> joinConditionNeeded() {
		return joinConditionNeeded.iterator();
	}

	public void addVarToResolve(String varName) {
		varToResolve.add(varName);
	}

	public Iterator<String> varToResolve() {
		return varToResolve.iterator();
	}

	/**
	 * A null alias gives false before the loop; only mapped aliases are checked here, while
	 * isAliasUsed also looks at the unmapped ones.
	 */
	public boolean isAliasMapped(AliasKey alias) {
		if (alias == null)
			return false;
		for (AliasKey ak : this.getMappedAliases()) {
			if (ak == alias || ak.isDuplicate(alias))
				return true;
		}
		return false;
	}

	public void addAllAliasAsUnmapped(SqlContext sc) {
		this.addUnmappedAlias(sc.getMappedAliases());
		this.addUnmappedAlias(sc.getUnmappedAliases());
	}

	public void addAlias(AliasKey ak) {
		mappedAliases.add(ak);
	}

	public void addAlias(Set<AliasKey> aks) {
		mappedAliases.addAll(aks);
	}

	public void addUnmappedAlias(Set<AliasKey> aks) {
		unMappedAliases.addAll(aks);
	}

	public void addUnmappedAlias(AliasKey ak) {
		unMappedAliases.add(ak);
	}

	public boolean isAliasUsed(AliasKey alias) {
		for (AliasKey ak : this.getMappedAliases()) {
			if (ak == alias || ak.isDuplicate(alias))
				return true;
		}
		for (AliasKey ak : unMappedAliases) {
			if (ak == alias || ak.isDuplicate(alias))
				return true;
		}
		return false;
	}

	public Set<AliasKey> getMappedAliases() {
		return mappedAliases;
	}

	public Set<AliasKey> getUnmappedAliases() {
		return unMappedAliases;
	}

	/**
	 * Both alias sets end up as new sets in the copy, so adding aliases to the copy leaves this
	 * context alone; the buffer, pending variables, join needs and view constraints start empty in
	 * the copy.
	 */
	public SqlContext copyAlias() {
		Set<AliasKey> aliascopy = null;
		if (mappedAliases != null) {
			aliascopy = new HashSet<AliasKey>();
			aliascopy.addAll(mappedAliases);
		}
		SqlContext sc = new SqlContext(aliascopy);
		sc.addUnmappedAlias(unMappedAliases);
		return sc;
	}

	public StringBuilder getStringBuilder() {
		return stringBuiler;
	}

	public void setStringBuilder(StringBuilder sb) {
		this.stringBuiler = sb;
	}

	public void addViewConstraint(String c) {
		viewConstraint.add(c);
	}

	/**
	 * Adds into this context's set, so strings already present are kept and duplicates collapse.
	 */
	public void copyViewConstraint(SqlContext sc) {
		for (String c : sc.getViewConstraint())
			viewConstraint.add(c);
	}

	public Set<String> getViewConstraint() {
		return viewConstraint;
	}

}
