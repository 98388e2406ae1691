/* Stand-in for the device's PM QoS node browser_profile; see Pmqos. */
package android.pmqos;

public class Browser_profile extends Pmqos {
}
