/* Stand-in for the device's PM QoS node ddr_maxprofile; see Pmqos. */
package android.pmqos;

public class Ddr_maxprofile extends Pmqos {
}
