/*
 * Plain data holder pairing an Integer id with a site point identifier string, read and written
 * through getters and setters.
 */
package bean;

public class LatestInspectionLog {
	
	private Integer id;
	private String sitePointId;

	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getSitePointId() {
		return sitePointId;
	}
	
	public void setSitePointId(String sitePointId) {
		this.sitePointId = sitePointId;
	}
	
}
