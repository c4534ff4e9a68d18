package cn.edu.pelderex.dart.semregistry.datatype;

import cn.edu.pelderex.dart.util.StaticGlobalPara;

/**
 * Note that leftObj and rightObj are either JoinInfo or String (a table uri
 * or a placeholder such as StaticGlobalPara.SUBJECT / OBJECT).
 *
 */
public class JoinInfo {
	Object leftObj; // string or joinInfo
	Object rightObj;    //string or joinInfo
	JoinCondition joinCon;
	
	String joinId;
	
	public JoinInfo(Object leftObj, Object rightObj, JoinCondition joinCon) {
		this.leftObj = leftObj;
		this.rightObj = rightObj;
		this.joinCon = joinCon;
	}
	
	/**
	 * Null until setId is called; the constructor does not assign it.
	 */
	public String getId() {
		return this.joinId;
	}
	
	public void setId(String id) {
		this.joinId = id;
	}
	
	/**
	 * Replaces, in place and recursively through nested JoinInfo nodes,
	 * a left placeholder equal to SUBJECT with the subject value and a
	 * right placeholder equal to OBJECT with the object value.
	 * @param sub_value
	 * @param pred_value
	 * @param ob_value
	 */
	public void update(String sub_value, String pred_value, String ob_value) {
		// Recursion descends both branches, so every placeholder in the whole tree is replaced; a
		// null string leaf throws on equals.
		if ( leftObj instanceof JoinInfo) {
			((JoinInfo)leftObj).update(sub_value, pred_value, ob_value);
		} else {  // string
			// for leftObj, only allow subject, not object
			if (leftObj.equals(
					StaticGlobalPara.SUBJECT) ) {
				// Replacement is in place and one-shot: after it the leaf no longer equals
				// SUBJECT, so a second update changes nothing.
				leftObj = sub_value;
			}
		}
		
		if ( rightObj instanceof JoinInfo) {
			((JoinInfo)rightObj).update(sub_value, pred_value, ob_value);
		} else {  // string
			// for rightObj, only allow object, not subject
			if (rightObj.equals(
					StaticGlobalPara.OBJECT) ) {
				// A right leaf equal to SUBJECT, or a left leaf equal to OBJECT, is left
				// untouched; pred_value is never used.
				rightObj = ob_value;
			}
		}
		
	}
	
	
	public Object  getLeftObj() {
		return this.leftObj;
	}
	
	public Object getRightObj() {
		return this.rightObj;
	}
	
	public JoinCondition getJoinCondition() {
		return this.joinCon;
	}
	
}
