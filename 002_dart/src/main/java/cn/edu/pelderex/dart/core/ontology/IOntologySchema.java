package cn.edu.pelderex.dart.core.ontology;

import cn.edu.pelderex.dart.core.ontology.model.IOntoClass;
import cn.edu.pelderex.dart.core.ontology.model.IOntoProp;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;

/**
 * Adds loading, setup and wrapper model lookups on top of the resource lookups.
 */
public interface IOntologySchema extends IOntoResourceSchema{
  
  /** 
   * @description: 添加本体
   * 
   * @param ontoModel
   * @param ontoName
   */
  void addOnto(Model ontoModel, String ontoName);
  
  
  /** 
   * @description: 模型初始化
   * 
   */
  void init();
  
  /** 
   * @description: 是否已经初始化完毕
   * 
   */
  boolean isInited();
  
  /** 
   * @description: 清除一切
   * 
   */
  void clear();
  
  /** 
   * @description: 获取本体类
   * 
   * @param type
   * @return
   */
  IOntoClass getOntoClass(Resource type);
  
  /** 
   * @description: 获得所有的本体类
   * 
   */
  Collection<IOntoClass> getAllOntoClasses();
  
  /** 
   * @description: whether this resource is exists in ontology or not
   * 
   */
  boolean containsOntoClass(IOntoClass cls);
    
  /**
   * Same value properties as getValuePropsByOnto, returned as property models.
   */
  Collection<IOntoProp> getValuePropsModelByOnto(Resource cls);
  
  /** 
   * @description: 获取本体类实例的property
   */
  Collection<IOntoProp> getInstancePropsModelByOnto(Resource cls);

  /** 
   * @description: 获取一个Onto类拥有的所有property，包含Value类型的和Instance类型的
   *               还有使用的是否是仅仅本身的属性还是与该类有关的属性（为了处理动态模型）
   * 
   */
  Collection<IOntoProp> getPropsModelByOnto(Resource cls);
  
  /**
   * 打印信息
   */
  void logSchema();
}
