/* Stand-in for the device's PM QoS node ddr_profile_safe; see Pmqos. */
package android.pmqos;

public class Ddr_profile_safe extends Pmqos {
}
