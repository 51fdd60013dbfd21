/*
 * Lets one facade call return two values at once; MPSLaunchImpl reads both and hands the service
 * to getLaunchRef and getTicket.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.core.mpssource.MPSService;

/**
 * An address answer and the service that gave it, so the rest of a launch goes to that service.
 */
class AddressInfoAndMPSService {
    private final AddressInfo addressInfo;
    private final MPSService service;

    AddressInfoAndMPSService(AddressInfo addressInfo, MPSService service) {
        this.addressInfo = addressInfo;
        this.service = service;
    }

    AddressInfo getAddressInfo() {
        return addressInfo;
    }

    MPSService getService() {
        return service;
    }
}
