package cn.edu.pelderex.dart.core.query;

import cn.edu.pelderex.dart.core.query.util.ISemregSelector;
import cn.edu.pelderex.dart.core.query.util.SemanticQueryPreDeal;

import com.hp.hpl.jena.rdf.model.Model;

/**
 ********************************************************
 *
 * A factory to create {@link SemanticQuery} instance
 *
 ********************************************************
 *
 */
public class SemanticQueryFactory
{

    /**
     * 生成查询预处理后的SemanticQuery实例
     * 
     * @param query 语义查询
     * @param keyPropUrl 关键属性URL
     * @param semregSelector 选择器,用于选择关键映射
     * 
     * @return 语义查询
     */

    public static SemanticQuery createQuery(Model query, String keyPropUrl, ISemregSelector semregSelector)
    {
        // A new preprocessor is built on every call, so nothing held by one instance carries over
        // between queries.
        SemanticQueryPreDeal sqpd = new SemanticQueryPreDeal();
        // The result comes straight from preDeal; this factory neither checks the arguments nor
        // alters the returned query.
        return sqpd.preDeal(query, keyPropUrl, semregSelector);
    }
}
