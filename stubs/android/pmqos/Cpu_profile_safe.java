/* Stand-in for the device's PM QoS node cpu_profile_safe; see Pmqos. */
package android.pmqos;

public class Cpu_profile_safe extends Pmqos {
}
