package com.brivolor.hierarchy;

import com.brivolor.data.GUIDId;

/**
 * Ids of the icons shown beside hierarchy objects.
 */
public final class HierarchyIcon
{
	/** ID of ADMIN_ICON_REPORT: the icon of a report. */
	public final static GUIDId ID_ADMIN_ICON_REPORT = new GUIDId("fc419f4f-7431-4693-bc02-772352afd59f");

	private HierarchyIcon()
	{
	}
}
