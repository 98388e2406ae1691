/* Stand-in for the device's PM QoS node cpu_minprofile; see Pmqos. */
package android.pmqos;

public class Cpu_minprofile extends Pmqos {
}
