/*
 * Reports a failed resource release that can carry several causes. getMessage and toString list
 * each cause's text on its own line, ahead of this exception's own text.
 */
package cn.edu.pelderex.dart.core.exceptions;

import java.util.ArrayList;
import java.util.List;

public class DartCoreResourceReleaseException extends DartCoreException{
	public DartCoreResourceReleaseException(String message){
		super(message);
	}
	
	public DartCoreResourceReleaseException(String message, Throwable t){
		super(message, t);
		causes = new ArrayList<Throwable>();
		causes.add(t);
	}
	
	public DartCoreResourceReleaseException(String message, List<Throwable> causes){
		super(message);
		this.causes = causes;
	}
	
	public String getMessage(){
		StringBuilder sb = new StringBuilder();
		// Two causes with messages A and B and an own message M produce "\nA\nB\nM".
		for(Throwable t: causes){
			sb.append("\n").append(t.getMessage());
		}
		sb.append("\n").append(super.getMessage());
		return sb.toString();
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(Throwable t: causes){
			sb.append("\n").append(t.toString());
		}
		sb.append("\n").append(super.toString());
		return sb.toString();
	}
}
