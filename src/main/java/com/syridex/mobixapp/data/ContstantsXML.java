/*
 * Collects XML element names shared by the data classes; because they are compile-time constants
 * they can be used inside annotation values, as AgentInfo does.
 */
package com.syridex.mobixapp.data;

public class ContstantsXML {
	
	/**
	 * Package-private, so only classes in this package can reference these names; AGENTINFO_GUID,
	 * TRADEPOINTS_GUID and ROUTESET_GUID all hold the same text.
	 */
	static final String AGENTINFO_OBJECT = "Агент";
	static final String AGENTINFO_GUID = "ГУИД";
	static final String AGENTINFO_NAME = "Наименование";
	
	
	static final String TRADEPOINTS_OBJECT = "Объект";
	static final String TRADEPOINTS_CODE = "Код";
	static final String TRADEPOINTS_NAME = "Наименование";
	static final String TRADEPOINTS_GUID = "ГУИД";

	static final String ROUTESET_OBJECT = "Маршрут";
	static final String ROUTESET_POINTS = "Точки";
	static final String ROUTESET_GUID = "ГУИД";
	static final String ROUTESET_COMMENT = "Комментарий";

	static final String GPS_OBJECT = "LocationElement";
	static final String GPS_ID = "Id";
	static final String GPS_LATITUDE = "Latitude";
	static final String GPS_LONGITUDE = "Longitude";
	static final String GPS_FIXTIME = "FixTime";
	static final String GPS_LOCATION = "Location";
	static final String GPS_COMMENT = "Comment";
}
