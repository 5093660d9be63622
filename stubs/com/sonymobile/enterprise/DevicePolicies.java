// Stand-in for the Sony enterprise SDK (device firmware): DevicePolicies. The app only looks the
// class up (and reads its method names to tell the SDK version): a first-version SDK.
package com.sonymobile.enterprise;

public class DevicePolicies {
}
