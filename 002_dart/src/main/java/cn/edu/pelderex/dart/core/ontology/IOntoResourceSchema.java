package cn.edu.pelderex.dart.core.ontology;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Collection;

/**
 * Schema lookups keyed by ontology class resources, without the wrapper model types.
 */
public interface IOntoResourceSchema {

  /** 
   * @description: 获取本体类的值的property
   */
  Collection<Resource> getValuePropsByOnto(Resource cls);

  /** 
   * @description: 获取本体类实例的property
   */
  Collection<Resource> getInstancePropsByOnto(Resource cls);

  /** 
   * @description: 获取本体类实例的property指向的实例节点
   */
  Resource getObjByInstanceProp(Resource cls, Resource prop);

  /** 
   * @description: 获取一个Onto类拥有的所有property，包含Value类型的和Instance类型的
   *               还有使用的是否是仅仅本身的属性还是与该类有关的属性（为了处理动态模型）
   * 
   */
  Collection<Resource> getPropsByOnto(Resource cls);
  
  /** 
   * @description: whether this resource is exists in ontology or not
   * 
   */
  boolean containsOntoClass(Resource cls);
  
  /** 
   * @description: 获取本体
   * 
   */
  Collection<Resource> getOntoClasses();

  /** 
   * @description: Test if onto property is key value property
   */
  boolean isKeyValueProp(Resource cls, Resource prop);

  /** 
   * @description: Test if onto property could have multiple value
   */
  boolean isMultipleProp(Resource cls, Resource prop);
  
}
