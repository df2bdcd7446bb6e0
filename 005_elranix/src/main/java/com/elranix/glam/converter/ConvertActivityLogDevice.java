/*
 * Maps a stored activity log entry to its API form by copying the id and the time.
 */
package com.elranix.glam.converter;

import com.elranix.glam.dao.iot.dto.ActivityLogDevice;
import com.elranix.glam.dbo.iot.GlamActivityLogDevice;

public class ConvertActivityLogDevice {

	public static ActivityLogDevice toApi(GlamActivityLogDevice data) {

		ActivityLogDevice res = new ActivityLogDevice();
		res.setId(data.getId());
		// Integer division by 1000 truncates, so 1999 becomes 1; a null time throws
		// NullPointerException.
		res.setTime((int)(data.getTime().getTime()/1000));
		return res;
	}
}
