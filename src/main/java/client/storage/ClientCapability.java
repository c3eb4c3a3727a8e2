/*
 * Describes the client OS family, OS version, app package and optional app version. It is built
 * through create and the chainable setAppVersion, and toJson serializes it under the keys family,
 * version, appid and appversion.
 */
package client.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK Client details
 */
public final class ClientCapability {

  private String osFamily;
  private String osVersion;
  private String appPackage;
  private String appVersion;

  /**
   * Private so that instances come only from create.
   */
  private ClientCapability() {}

  public static ClientCapability create(
      final String osFamily, final String osVersion, final String appPackage) {
    final ClientCapability capability = new ClientCapability();
    capability.osFamily = osFamily;
    capability.osVersion = osVersion;
    capability.appPackage = appPackage;
    return capability;
  }

  public ClientCapability setAppVersion(final String appVersion) {
    this.appVersion = appVersion;
    return this;
  }

  public JSONObject toJson() {
    final JSONObject json = new JSONObject();
    // org.json removes a key when put is given null, so an unset appVersion leaves "appversion"
    // out of the result.
    try {
      json.put("family", osFamily);
      json.put("version", osVersion);
      json.put("appid", appPackage);
      json.put("appversion", appVersion);
    } catch (JSONException e) {
      // Not going to happen;
    }
    return json;
  }

  @Override
  public String toString() {
    return "ClientCapability{" +
        "osFamily='" + osFamily + '\'' +
        ", osVersion='" + osVersion + '\'' +
        ", appPackage='" + appPackage + '\'' +
        ", appVersion='" + appVersion + '\'' +
        '}';
  }
}
