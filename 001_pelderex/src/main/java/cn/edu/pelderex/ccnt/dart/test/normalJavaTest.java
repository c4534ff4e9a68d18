/*
 * main adds two A objects with uri 1 to a HashSet, and both are kept, because A defines only
 * equals(A), which HashSet never calls. run prints its string and then loops over arithmetic.
 */
package cn.edu.pelderex.ccnt.dart.test;

import java.util.HashSet;

/**
 * 只做一些小测试用
 *
 */
public class normalJavaTest extends Thread{
	private String str = null;
	
	public normalJavaTest(String str){
		this.str = str;
	}
	
public static void main(String[] args){
	HashSet<A> acts = new HashSet<A>();
	A obj_a = new A(1);
	acts.add(obj_a);
	A obj_b = new A(1);
	acts.add(obj_b);
	System.out.println(acts.toString());
}

	@Override
	public void run() {
		System.out.println(str);
		
		 for(int m=0;m<100000;m++){
			 float a = 0;
			 a = a + 1;
			 a = a * a;
			 a = a / 3;
		 }
	}
	
	public void change(String a) {
		a = "abc";
	}
}
