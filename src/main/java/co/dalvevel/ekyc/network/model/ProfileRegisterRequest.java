/*
 * Request body for registering a profile, with mobile number, device id, OS and app versions,
 * caller and OS name.
 */
package co.dalvevel.ekyc.network.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileRegisterRequest extends BaseRequest {
    private final String mobile;
    private final String deviceId;
    private final String osVersion;
    private final String appVersion;
    private final String caller;
    private final String os;

    public ProfileRegisterRequest(String mobile, String deviceId,
                                  String osVersion, String appVersion,
                                  String caller, String os) {
        // mobile, caller and os must be non-null or construction throws; deviceId, osVersion and
        // appVersion may be null.
        Intrinsics.checkNotNullParameter(mobile, "mobile");
        Intrinsics.checkNotNullParameter(caller, "caller");
        Intrinsics.checkNotNullParameter(os, "os");
        this.mobile = mobile;
        this.deviceId = deviceId;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.caller = caller;
        this.os = os;
    }

    public /* synthetic */ ProfileRegisterRequest(String mobile, String deviceId,
                                  String osVersion, String appVersion,
                                  String caller, String os, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Only bit 0x20, the sixth parameter, has a default: os becomes "Android" and the other
        // arguments pass through; with mask 0 and a null os, the non-null check above throws
        // instead.
        this(mobile, deviceId, osVersion, appVersion, caller, (i & 0x20) != 0 ? "Android" : os);
    }

    public final String getMobile() {
        return mobile;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getOsVersion() {
        return osVersion;
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getCaller() {
        return caller;
    }

    public final String getOs() {
        return os;
    }
}
