/*
 * Plain data holder for a schedule entry: a key id string, an apId string and an Integer
 * maxEndTime, each with a getter and setter and no validation or defaults.
 */
package bean;

public class UserScheduleBean {
	
	private String keyId;
	private Integer maxEndTime;
	private String apId;
	
	public String getKeyId() {
		return keyId;
	}
	
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	
	public Integer getMaxEndTime() {
		return maxEndTime;
	}
	
	public void setMaxEndTime(Integer maxEndTime) {
		this.maxEndTime = maxEndTime;
	}
	
	public String getApId() {
		return apId;
	}
	
	public void setApId(String apId) {
		this.apId = apId;
	}
	
}
