/*
 * Holds the acting user's id and answers role questions by delegating each call to the supplied
 * retriever, so each answer reflects the retriever's current response.
 */
package com.elranix.glam.flow;

public class UserInfo {
	
	private final String userId;
	private final IRoleRetriever roleRetriever;
	
	public interface IRoleRetriever  {
		boolean hasRole(String checkRole);
	}
	
	public UserInfo(String userId, IRoleRetriever roleRetriever) {
		this.userId = userId;
		this.roleRetriever = roleRetriever;
	}
	
	public boolean hasRole(String checkRole) {
		return roleRetriever.hasRole(checkRole);
	}
	
	public String getUserId() {
		return this.userId;
	}
}
