// Stand-in for the littlefluffy location library's LocationInfo: the location it broadcasts.
package com.littlefluffytoys.littlefluffylocationlibrary;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public float lastLat;
    public float lastLong;
}
