package com.eg;

import java.util.Comparator;
import java.util.Map;

/* Orders descriptor entries by the Others_Descriptor_Aggregation_Sort_Rule: the first Max_allowed_Descriptors stay, the rest fold into "Others". */
public class MapComparator implements Comparator<Map.Entry<String, RUMAggregateStats>> {
	public MapComparator(ServiceStatistics serviceStatistics) {
	}

	/**
	 * With the pageViews criterion, larger view counts sort first. Any other criterion leaves the
	 * order to RUMAggregateStats.compareTo. The constructor argument is not kept.
	 */
	public int compare(Map.Entry<String, RUMAggregateStats> first, Map.Entry<String, RUMAggregateStats> second) {
		if ("pageViews".equals(RumPropsManager.getHashMapSortByCriteria())) {
			return Long.compare(second.getValue().getPageViews(), first.getValue().getPageViews());
		}
		return first.getValue().compareTo(second.getValue());
	}
}
