/*
 * Placeholder strings replaced by JoinInfo.update, a default page size, and asOperType's operator
 * codes.
 */
package cn.edu.pelderex.dart.util;

public class StaticGlobalPara {
	public static String SUBJECT = "subject";
	public static String OBJECT = "object";
	public static int DEFAULT_PAGE_SIZE = 500;
	public static int EQUAL = 1;
	public static int REGEX = 2;
	public static int AND = 3;
	public static int OR = 4;
}
