/*
 * Declares a main method with an empty body, so running it does nothing.
 */
package cn.edu.pelderex.ccnt.dart.test;

public class resRegistryTest {

	public static void main(String[] args) {
	}

}
