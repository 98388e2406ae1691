/* Stand-in for the device's PM QoS node cpu_number_lock; see Pmqos. */
package android.pmqos;

public class Cpu_number_lock extends Pmqos {
}
