/* Stand-in for the device's PM QoS node cpu_number_min; see Pmqos. */
package android.pmqos;

public class Cpu_number_min extends Pmqos {
}
