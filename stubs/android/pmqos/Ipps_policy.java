/* Stand-in for the device's PM QoS node ipps_policy; see Pmqos. */
package android.pmqos;

public class Ipps_policy extends Pmqos {
}
