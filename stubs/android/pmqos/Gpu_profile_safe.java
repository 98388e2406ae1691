/* Stand-in for the device's PM QoS node gpu_profile_safe; see Pmqos. */
package android.pmqos;

public class Gpu_profile_safe extends Pmqos {
}
