/* Stand-in for the device's PM QoS node cpu_profile_block; see Pmqos. */
package android.pmqos;

public class Cpu_profile_block extends Pmqos {
}
