/*
 * Server reply parsed from a ServerResponse XML node, with a required code and an optional
 * comment. toString prints both on two lines, showing null when the comment is missing.
 */
package com.syridex.mobixapp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

//Server response: a code and an optional comment
@Root(name = "ServerResponse")
public class Response {
	@Element(name = "responseCode")
	public String responseCode;

	@Element( name = "responseComment", required=false )
	public String responseComment;
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("responseCode = ");
		builder.append(responseCode);
		builder.append("\n responseComment = ");
		builder.append(responseComment);
		
		return builder.toString();
	}
}
