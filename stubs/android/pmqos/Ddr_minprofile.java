/* Stand-in for the device's PM QoS node ddr_minprofile; see Pmqos. */
package android.pmqos;

public class Ddr_minprofile extends Pmqos {
}
