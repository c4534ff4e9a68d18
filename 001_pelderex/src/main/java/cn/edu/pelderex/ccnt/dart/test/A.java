/*
 * Holds a changeable int uri; equals(A) reports whether another A carries the same uri value.
 */
package cn.edu.pelderex.ccnt.dart.test;

class A {
	private int uri = 0;
	
	public A (int uri){
		this.uri = uri;
	}
	
	public void setUri(int uri){
		this.uri = uri;
	}

	public int getUri() {
		return uri;
	}
	
	public boolean equals(A a){	
		if (a.getUri() == uri){
			return true;
		}
		return false;
	}
}
