package cn.edu.pelderex.dart.core.resregistry.model;

/**
 * <p/>
 * This interface is used to define basic behavior of
 * runtime DbModel.
 * 
 */
public interface IRuntimeDbModel {
    /**
     * Get Db Model associated
     * 
     * 
     * @return a db model
     */
    IDbModel getDbModel();

    /**
     * Get variable name of this runtime db model
     * 
     * 
     * @return a string
     */
    String getVarName();

    /**
     * Get alias name of this runtime db model
     * 
     * 
     * @return a alias string
     */
    String getAlias();
}
