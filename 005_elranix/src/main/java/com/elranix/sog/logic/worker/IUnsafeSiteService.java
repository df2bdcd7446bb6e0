/*
 * Declares a single monitor call that takes a site check request, plus the immutable request value
 * holding access point, keyholder and key ids and the time it was added. Equality and hashing use
 * only the access point id, so two requests for the same access point count as one in collections.
 */
package com.elranix.sog.logic.worker;

public interface IUnsafeSiteService {
	void monitor(CheckUnsafeSite item);
	
    public static class CheckUnsafeSite {
        private final String accessPointId;
        private final String keyholderId;
        private final String keyId;
        /**
         * Seconds since the Unix epoch, compared with the current time in seconds by the worker.
         */
        private final int    unixAddedOn;
        
        public CheckUnsafeSite(String accessPointId, String keyholderId, String keyId, int addedOn) {
            this.accessPointId = accessPointId;
            this.keyholderId = keyholderId;
            this.keyId = keyId;
            this.unixAddedOn = addedOn;
        }

		public String getAccessPointId() {
			return accessPointId;
		}

		public String getKeyholderId() {
			return keyholderId;
		}

		public String getKeyId() {
			return keyId;
		}

		public int getUnixAddedOn() {
			return unixAddedOn;
		}
		
        @Override
        public int hashCode() {
            int hash = 7;
            // Only the access point id feeds the hash, matching equals; a null id gives 17 * 7 + 0
            // = 119.
            hash = 17 * hash + (null == accessPointId ? 0 : accessPointId.hashCode());
            return hash;
        }
        
        @Override
        public boolean equals(Object obj) {
        	if (this == obj) return true;
        	if (null == obj) return false;
        	if (getClass() != obj.getClass()) return false;
        	CheckUnsafeSite other = (CheckUnsafeSite)obj;
        	if (accessPointId == null? other.accessPointId != null : !accessPointId.equals(other.accessPointId)) return false;
        	return true;
        }
    }
}
