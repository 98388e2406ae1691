/* Stand-in for the device's PM QoS node gpu_minprofile; see Pmqos. */
package android.pmqos;

public class Gpu_minprofile extends Pmqos {
}
