/*
 * Contract for building either a list or a map of data from submitted form values.
 */
package com.renreria.system.service.paper;

import java.util.List;
import java.util.Map;

public interface PaperDataInterface {
	public List generalData(Map<String, String> fromData, List data)
			throws Exception;

	public Map generalData(Map<String, String> fromData, Map map)
			throws Exception;
}
