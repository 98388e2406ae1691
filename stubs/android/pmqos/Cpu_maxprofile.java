/* Stand-in for the device's PM QoS node cpu_maxprofile; see Pmqos. */
package android.pmqos;

public class Cpu_maxprofile extends Pmqos {
}
