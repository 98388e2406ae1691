/* Stand-in for the device's PM QoS node gpu_maxprofile; see Pmqos. */
package android.pmqos;

public class Gpu_maxprofile extends Pmqos {
}
