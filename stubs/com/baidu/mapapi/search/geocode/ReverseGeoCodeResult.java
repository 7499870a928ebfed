// Stand-in for the Baidu map SDK's reverse-geocode result.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String province = "";
        public String city = "";
        public String district = "";
        public String street = "";
        public String streetNumber = "";
    }

    private final String address;
    private final LatLng location;
    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(String address, LatLng location, AddressComponent addressDetail) {
        this.address = address;
        this.location = location;
        this.addressDetail = addressDetail;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** The stand-in holds no points of interest. */
    public List<PoiInfo> getPoiList() {
        return null;
    }
}
