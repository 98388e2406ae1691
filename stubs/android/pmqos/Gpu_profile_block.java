/* Stand-in for the device's PM QoS node gpu_profile_block; see Pmqos. */
package android.pmqos;

public class Gpu_profile_block extends Pmqos {
}
