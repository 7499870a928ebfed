// Stand-in for the Baidu map SDK's forward-geocode result (the stand-in geocoder does only reverse lookups).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
