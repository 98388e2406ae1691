/* Stand-in for the device's PM QoS node ddr_profile_block; see Pmqos. */
package android.pmqos;

public class Ddr_profile_block extends Pmqos {
}
