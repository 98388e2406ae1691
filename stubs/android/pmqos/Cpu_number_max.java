/* Stand-in for the device's PM QoS node cpu_number_max; see Pmqos. */
package android.pmqos;

public class Cpu_number_max extends Pmqos {
}
